/*
 * Holds a fixed catalogue of charset names, each paired with a readable description, and answers
 * tooltip lookups against it either by list position or by exact name. The array is built per
 * instance from StringPair objects, whose toString yields the bare name so entries can be shown
 * directly in a list widget, while getPair joins name and description into tooltip text. The first
 * entry comes from the JVM's file.encoding property, so the list always opens with the running
 * platform's default. Index lookups and name lookups read the same array, so an index passed to
 * getTooltip(int) must be a position in getCharsets().
 */
package com.lorleria.jcap;

/**
 * Each instance builds its own array with the same entries in the same order, so positions agree
 * across instances.
 */
public class Encoding {
    /**
     * Read from the standard file.encoding system property when the class loads; it is public,
     * static and not final, so a later assignment changes what EncodingPanel falls back to on an
     * empty choice, and the first entry of any Encoding built afterwards.
     */
    public static String defaultEncoding = System.getProperty("file.encoding");
    
    /**
     * This has to be an instance field: StringPair is a non-static inner class, so each new
     * StringPair needs an enclosing Encoding. Order matters because getTooltip(String) returns the
     * first name match; if file.encoding is "Cp1252", a lookup of "Cp1252" yields "Cp1252 -
     * (System default)" rather than the Windows Latin-1 text. The asterisk-named entry is a
     * divider row, not a charset, and its name keeps a trailing space that a name lookup must
     * match exactly.
     */
    private StringPair[] charsets = {
                     new StringPair(defaultEncoding,"(System default)"),
                     new StringPair("ASCII","American Standard Code for Information Interchange"),
                     new StringPair("Cp1250","Windows Eastern European"),
                     new StringPair("Cp1251","Windows Cyrillic"),
                     new StringPair("Cp1252","Windows Latin-1"),
                     new StringPair("Cp1253","Windows Greek"),
                     new StringPair("Cp1254","Windows Turkish"),
                     new StringPair("Cp1257","Windows Baltic"),
                     new StringPair("ISO8859_1","ISO 8859-1, Latin Alphabet No. 1"),
                     new StringPair("ISO8859_2","Latin Alphabet No. 2"),
                     new StringPair("ISO8859_4","Latin Alphabet No. 4"),
                     new StringPair("ISO8859_5","Latin/Cyrillic Alphabet"),
                     new StringPair("ISO8859_7","Latin/Greek Alphabet"),
                     new StringPair("ISO8859_9","Latin Alphabet No. 5"),
                     new StringPair("ISO8859_13","Latin Alphabet No. 7"),
                     new StringPair("ISO8859_15","Latin Alphabet No. 9"),
                     new StringPair("KOI8_R","KOI8-R, Russian"),
                     new StringPair("UTF8","Eight-bit UCS Transformation Format"),
                     new StringPair("UTF-16","Sixteen-bit UCS Transformation Format, byte order identified by an optional byte-order mark"),
                     new StringPair("UnicodeBigUnmarked","Sixteen-bit Unicode Transformation Format, big-endian byte order"),
                     new StringPair("UnicodeLittleUnmarked","Sixteen-bit Unicode Transformation Format, little-endian byte order"),
                     new StringPair("UnicodeBig","Sixteen-bit Unicode Transformation Format, big-endian byte order, with byte-order mark"), 
                     new StringPair("UnicodeLittle","Sixteen-bit Unicode Transformation Format, little-endian byte order, with byte-order mark"),
                     new StringPair("**EXTENDED ENCODING SETS FOLLOW** ", "Requires international Java (contained in lib/charsets.jar)"),
                     new StringPair("Cp1255","Windows Hebrew"),
                     new StringPair("Cp1256","Windows Arabic"),
                     new StringPair("Cp1258","Windows Vietnamese"),
                     new StringPair("ISO8859_3","Latin Alphabet No. 3"),
                     new StringPair("ISO8859_6","Latin/Arabic Alphabet"),
                     new StringPair("ISO8859_8","Latin/Hebrew Alphabet"),                     
                     new StringPair("MS932","Windows Japanese"),
                     new StringPair("EUC_JP","JISX 0201, 0208 and 0212, EUC encoding Japanese"),
                     new StringPair("EUC_JP_LINUX","JISX 0201, 0208 , EUC encoding Japanese"),
                     new StringPair("SJIS","Shift-JIS, Japanese"),
                     new StringPair("ISO2022JP","JIS X 0201, 0208, in ISO 2022 form, Japanese"),
                     new StringPair("MS936","Windows Simplified Chinese"),
                     new StringPair("GB18030","Simplified Chinese, PRC standard"),
                     new StringPair("EUC_CN","GB2312, EUC encoding, Simplified Chinese"),
                     new StringPair("GBK","GBK, Simplified Chinese"),
                     new StringPair("ISCII91","ISCII91 encoding of Indic scripts"),
                     new StringPair("MS949","Windows Korean"),
                     new StringPair("EUC_KR","KS C 5601, EUC encoding, Korean"),
                     new StringPair("ISO2022KR","ISO 2022 KR, Korean"),
                     new StringPair("MS950","Windows Traditional Chinese"),
                     new StringPair("MS950_HKSCS","Windows Traditional Chinese with Hong Kong extensions"),
                     new StringPair("EUC_TW","CNS11643 (Plane 1-3), EUC encoding, Traditional Chinese"),
                     new StringPair("Big5","Big5, Traditional Chinese"),
                     new StringPair("Big5_HKSCS","Big5 with Hong Kong extensions, Traditional Chinese"),
                     new StringPair("TIS620","TIS620, Thai"),
                     new StringPair("Big5_Solaris","Big5 with seven additional Hanzi ideograph character mappings for the Solaris zh_TW.BIG5 locale"),
                     new StringPair("Cp037","USA, Canada (Bilingual, French), Netherlands, Portugal, Brazil, Australia"),
                     new StringPair("Cp273","IBM Austria, Germany"),
                     new StringPair("Cp277","IBM Denmark, Norway"),
                     new StringPair("Cp278","IBM Finland, Sweden"),
                     new StringPair("Cp280","IBM Italy"),
                     new StringPair("Cp284","IBM Catalan/Spain, Spanish Latin America"),
                     new StringPair("Cp285","IBM United Kingdom, Ireland"),
                     new StringPair("Cp297","IBM France"),
                     new StringPair("Cp420","IBM Arabic"),
                     new StringPair("Cp424","IBM Hebrew"),
                     new StringPair("Cp437","MS-DOS United States, Australia, New Zealand, South Africa"),
                     new StringPair("Cp500","EBCDIC 500V1"),
                     new StringPair("Cp737","PC Greek"),
                     new StringPair("Cp775","PC Baltic"),
                     new StringPair("Cp838","IBM Thailand extended SBCS"),
                     new StringPair("Cp850","MS-DOS Latin-1"),
                     new StringPair("Cp852","MS-DOS Latin-2"),
                     new StringPair("Cp855","IBM Cyrillic"),
                     new StringPair("Cp856","IBM Hebrew"),
                     new StringPair("Cp857","IBM Turkish"),
                     new StringPair("Cp858","Variant of Cp850 with Euro character"),
                     new StringPair("Cp860","MS-DOS Portuguese"),
                     new StringPair("Cp861","MS-DOS Icelandic"),
                     new StringPair("Cp862","PC Hebrew"),
                     new StringPair("Cp863","MS-DOS Canadian French"),
                     new StringPair("Cp864","PC Arabic"),
                     new StringPair("Cp865","MS-DOS Nordic"),
                     new StringPair("Cp866","MS-DOS Russian"),
                     new StringPair("Cp868","MS-DOS Pakistan"),
                     new StringPair("Cp869","IBM Modern Greek"),
                     new StringPair("Cp870","IBM Multilingual Latin-2"),
                     new StringPair("Cp871","IBM Iceland"),
                     new StringPair("Cp874","IBM Thai"),
                     new StringPair("Cp875","IBM Greek"),
                     new StringPair("Cp918","IBM Pakistan (Urdu)"),
                     new StringPair("Cp921","IBM Latvia, Lithuania (AIX, DOS)"),
                     new StringPair("Cp922","IBM Estonia (AIX, DOS)"),
                     new StringPair("Cp930","Japanese Katakana-Kanji mixed with 4370 UDC, superset of 5026"),
                     new StringPair("Cp933","Korean Mixed with 1880 UDC, superset of 5029"),
                     new StringPair("Cp935","Simplified Chinese Host mixed with 1880 UDC, superset of 5031"),
                     new StringPair("Cp937","Traditional Chinese Host miexed with 6204 UDC, superset of 5033"),
                     new StringPair("Cp939","Japanese Latin Kanji mixed with 4370 UDC, superset of 5035"),
                     new StringPair("Cp942","IBM OS/2 Japanese, superset of Cp932"),
                     new StringPair("Cp942C","Variant of Cp942"),
                     new StringPair("Cp943","IBM OS/2 Japanese, superset of Cp932 and Shift-JIS"),
                     new StringPair("Cp943C","Variant of Cp943"),
                     new StringPair("Cp948","OS/2 Chinese (Taiwan) superset of 938"),
                     new StringPair("Cp949","PC Korean"),
                     new StringPair("Cp949C","Variant of Cp949"),
                     new StringPair("Cp950","PC Chinese (Hong Kong, Taiwan)"),
                     new StringPair("Cp964","AIX Chinese (Taiwan)"),
                     new StringPair("Cp970","AIX Korean"),
                     new StringPair("Cp1006","IBM AIX Pakistan (Urdu)"),
                     new StringPair("Cp1025","IBM Multilingual Cyrillic: Bulgaria, Bosnia, Herzegovinia, Macedonia (FYR)"),
                     new StringPair("Cp1026","IBM Latin-5, Turkey"),
                     new StringPair("Cp1046","IBM Arabic - Windows"),
                     new StringPair("Cp1047","Latin-1 character set for EBCDIC hosts"),
                     new StringPair("Cp1097","IBM Iran (Farsi)/Persian"),
                     new StringPair("Cp1098","IBM Iran (Farsi)/Persian (PC)"),
                     new StringPair("Cp1112","IBM Latvia, Lithuania"),
                     new StringPair("Cp1122","IBM Estonia"),
                     new StringPair("Cp1123","IBM Ukraine"),
                     new StringPair("Cp1124","IBM AIX Ukraine"),
                     new StringPair("Cp1140","Variant of Cp037 with Euro character"),
                     new StringPair("Cp1141","Variant of Cp273 with Euro character"),
                     new StringPair("Cp1142","Variant of Cp277 with Euro character"),
                     new StringPair("Cp1143","Variant of Cp278 with Euro character"),
                     new StringPair("Cp1144","Variant of Cp280 with Euro character"),
                     new StringPair("Cp1145","Variant of Cp284 with Euro character"),
                     new StringPair("Cp1146","Variant of Cp285 with Euro character"),
                     new StringPair("Cp1147","Variant of Cp297 with Euro character"),
                     new StringPair("Cp1148","Variant of Cp500 with Euro character"),
                     new StringPair("Cp1149","Variant of Cp871 with Euro character"),
                     new StringPair("Cp1381","IBM OS/2, DOS People's Republic of China (PRC)"),
                     new StringPair("Cp1383","IBM AIX People's Republic of China (PRC)"),
                     new StringPair("Cp33722","IBM-eucJP - Japanese (superset of 5050)"),                    
                     new StringPair("ISO2022_CN_CNS","CNS11643 in ISO 2022 CN form, Traditional Chinese (conversion from Unicode only)"),
                     new StringPair("ISO2022_CN_GB","GB2312 in ISO 2022 CN form, Simplified Chinese (conversion from Unicode only)"),
                     new StringPair("JISAutoDetect","Detects and converts from Shift-JIS, EUC-JP, ISO 2022 JP (conversion to Unicode only)"),
                     new StringPair("MS874","Windows Thai"),
                     new StringPair("MacArabic","Macintosh Arabic"),
                     new StringPair("MacCentralEurope","Macintosh Latin-2"),
                     new StringPair("MacCroatian","Macintosh Croatian"),
                     new StringPair("MacCyrillic","Macintosh Cyrillic"),
                     new StringPair("MacDingbat","Macintosh Dingbat"),
                     new StringPair("MacGreek","Macintosh Greek"),
                     new StringPair("MacHebrew","Macintosh Hebrew"),
                     new StringPair("MacIceland","Macintosh Iceland"),
                     new StringPair("MacRoman","Macintosh Roman"),
                     new StringPair("MacRomania","Macintosh Romania"),
                     new StringPair("MacSymbol","Macintosh Symbol"),
                     new StringPair("MacThai","Macintosh Thai"),
                     new StringPair("MacTurkish","Macintosh Turkish"),
                     new StringPair("MacUkraine","Macintosh Ukraine")
                     };    
    
    /**
     * Returns the live array, not a copy, so writing into it changes what later getTooltip calls
     * see; EncodingPanel builds its combo box from it, which keeps combo indexes equal to array
     * indexes.
     */
    public StringPair[] getCharsets() {
        return charsets;
    }
    
    public String getTooltip(int index) {
        // Result is "name - description", e.g. index 2 gives "Cp1250 - Windows Eastern European".
        // There is no range check: a negative index, such as the -1 a combo reports for typed
        // text, or one past the end throws ArrayIndexOutOfBoundsException, which is why
        // EncodingPanel sends negative indexes to the name lookup instead.
        return charsets[index].getPair();
    }
    /**
     * Linear scan comparing each entry's bare name with equals, so matching is exact and
     * case-sensitive: "utf8" or "UTF8 " finds nothing. The first match's index is handed to
     * getTooltip(int), so the result has the same "name - description" form.
     */
    public String getTooltip(String name) {
        for(int i=0; i<charsets.length; i++) {
            if(charsets[i].toString().equals(name)) return getTooltip(i);
        }
        // Reached when no entry matches, for example a charset typed into the editable combo or a
        // stored setting absent from the list; callers show this text as the tooltip as it stands.
        return "no description found";
    }
            
    /**
     * Name and description pair; toString gives only the name, so a combo box renders the bare
     * charset name, while getPair builds the longer tooltip form.
     */
    public class StringPair {
      private String name = null;
      private String description = null;
      
      public StringPair(String _name, String _description) {
          name = _name;
          description = _description;
      }
      public String getPair() {
          // String.valueOf turns a null name into the text "null" instead of throwing, so an entry
          // built from an absent file.encoding yields "null - (System default)"; a null
          // description is likewise appended as "null".
          return new StringBuffer(String.valueOf(name)).append(" - ").append(description).toString();
      }
      /**
       * Description alone, without the name prefix that getPair adds.
       */
      public String getDescription() {
          return description;
      }
      /**
       * The bare name is what the combo box displays, what EncodingPanel.save reads back as the
       * chosen charset, and what getTooltip(String) compares against, so changing this output
       * affects all three.
       */
      public String toString() {
          return name;
      }
    }
}
