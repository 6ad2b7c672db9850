/*
 * Lets the user enter the date and time shown on a GPS device in the currently displayed photo,
 * and turns the gap between that entry and the photo's own timestamp into a time offset on the
 * owning TracklogPanel. Six combo boxes hold the entry, and their selected indices are restored
 * from and saved to JCap.prop. getPhotoDate reads the photo's EXIF timestamps, using the pattern
 * the tracklog panel supplies, and falls back to the file's modification time. calculateTimeShift
 * sets the sign and size of the offset on the tracklog panel. It then applies addOffset to the
 * photo date and reports success, an exact one-hour gap or another mismatch. Both the entered date
 * and the photo date carry 500 milliseconds, so the two compare as whole seconds.
 */
package com.lorleria.jcap;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifDirectory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/** A very basic panel to automatically calculate time 
 *  offsets between camera and GPS device
 */
public class TimeSyncPanel extends JDialog implements Closable
{
    /**
     * Column headings; each label sits above the combo box for the same field in the second
     * RiverLayout row.
     */
    private JLabel lbTimeShiftYear      = new JLabel        ("Year");
    private JLabel lbTimeShiftMonth     = new JLabel        ("Month");
    private JLabel lbTimeShiftDay       = new JLabel        ("Day");
    private JLabel lbTimeShiftHour      = new JLabel        ("Hour");
    private JLabel lbTimeShiftMin       = new JLabel        ("Minute");
    private JLabel lbTimeShiftSec       = new JLabel        ("Second");
    /**
     * Each box holds plain decimal strings with no leading zeros, ascending from its lowest value
     * at index 0. A saved index therefore equals the value minus the first item, e.g. year index i
     * selects 1900 + i.
     */
    private JComboBox timeShiftYear     = new JComboBox ();
    private JComboBox timeShiftMonth    = new JComboBox ();
    private JComboBox timeShiftDay      = new JComboBox ();
    private JComboBox timeShiftHour     = new JComboBox ();
    private JComboBox timeShiftMin      = new JComboBox ();
    private JComboBox timeShiftSec      = new JComboBox ();
        
    /**
     * Opens the current photo at full size, so the user can read the GPS display while entering
     * values.
     */
    private JButton btnZoomPanel       = new MenuButton ( "/images/zoomSmall.png", 
                                                          "Show photo." );

    /**
     * Copies the current photo's timestamp into the six boxes as a starting point for the user's
     * entry.
     */
    private JButton btnFillTime        = new MenuButton( "/images/imgUp.png", 
                                                          "Preset fields with camera date & time." );

    /* Help texts */
        StringBuffer helpTextGeneral;


	/** Manager of tracklog panel */
	public TracklogPanel tracklogPanel = null;


    /**
     * Constructor: Constructs the modal TimeSyncPanel frame as child of TracklogPanel,
     * consisting of a River layout panel and a button panel.
     * (Labels and time input fields on the time panel are tabbed lined up)
     * <BR/>  
     */
    public TimeSyncPanel ( TracklogPanel tlp ) 
    {
    	// Makes the dialog modal, with the tracklog panel as its owner.
    	super (tlp, true);
		tracklogPanel = tlp;

        /* auto fill timeShift boxes */
        for (int x=1900; x<=2050; x++) {
            // Years 1900 through 2050 give 151 items. A photo year outside this range cannot be
            // selected by presetFieldsWithCameraDate.
            timeShiftYear.addItem ( new StringBuffer()
                                    .append(x)
                                    .toString() );
        }
        // Months are shown as 1 to 12; getGPSDate subtracts 1 because Calendar months start at 0.
        for (int x=1; x<=12; x++) {
            timeShiftMonth.addItem ( new StringBuffer()
                                    .append(x)
                                    .toString() );
        }
        // Offers 31 days for every month. A day past the month's end is not rejected here;
        // GregorianCalendar's default leniency carries it into the next month in getGPSDate.
        for (int x=1; x<=31; x++) {
            timeShiftDay.addItem ( new StringBuffer()
                                    .append(x)
                                    .toString() );
        }
        // Hours run 0 to 23 to match Calendar.HOUR_OF_DAY, so no AM/PM choice is needed.
        for (int x=+0; x<=23; x++) {
            timeShiftHour.addItem ( new StringBuffer()
                                    .append(x)
                                    .toString() );
        }
        // Minutes run 0 to 59.
        for (int x=+0; x<=59; x++) {
            timeShiftMin.addItem ( new StringBuffer()
                                    .append(x)
                                    .toString() );
        }
        // Seconds run 0 to 59; sub-second precision is not entered and is fixed at 500 ms later.
        for (int x=+0; x<=59; x++) {
            timeShiftSec.addItem ( new StringBuffer()
                                    .append(x)
                                    .toString() );
        }

        // Labels and boxes use the same constraint sequence, "br" followed by five "tab", so each
        // label lines up with its box in the row below.
        JPanel timingBlock = new JPanel();
        timingBlock.setLayout (new RiverLayout());
        timingBlock.add ("left", new JLabel( "Choose the date & time you see on the photo of your GPS device" ));
		timingBlock.add (btnZoomPanel);
        timingBlock.add ("br",      lbTimeShiftYear);
        timingBlock.add ("tab",     lbTimeShiftMonth);
        timingBlock.add ("tab",     lbTimeShiftDay);
        timingBlock.add ("tab",     lbTimeShiftHour);
        timingBlock.add ("tab",     lbTimeShiftMin);
        timingBlock.add ("tab",     lbTimeShiftSec);
        timingBlock.add ("br",      timeShiftYear);
        timingBlock.add ("tab",     timeShiftMonth);
        timingBlock.add ("tab",     timeShiftDay);
        timingBlock.add ("tab",     timeShiftHour);
        timingBlock.add ("tab",     timeShiftMin);
        timingBlock.add ("tab",     timeShiftSec);
		timingBlock.add ("tab",     btnFillTime);
        
        // Ok computes and applies the offset. It closes the dialog only when a photo is shown and
        // its timestamp pattern is accepted.
        JButton btnSave   = new JButton("Ok");
        btnSave.addActionListener (new ActionListener()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                calculateTimeShift();
            }
        });

        // Cancel only saves the window position; the entered values are not stored, because
        // saveFields runs only from calculateTimeShift.
        JButton btnCancel = new JButton("Cancel");
        btnCancel.addActionListener (new ActionListener()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                closeWindow();
            }
        });

        JButton btnHelp = new JButton("Help");
        btnHelp.addActionListener (new ActionListener()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
            	// helpTextGeneral is built further down in the constructor; this listener runs
            	// only on a click, after construction, so the buffer is filled by then.
            	new MessageDialog( tracklogPanel.pm, helpTextGeneral,
                                   new Dimension(380, 220) );
            }
        });

        // create button panel for self defined buttons with FlowLayout
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add (btnHelp); 
        buttonPanel.add (btnSave);
        buttonPanel.add (btnCancel);

		btnZoomPanel.addActionListener (new ActionListener() {
          public void actionPerformed( ActionEvent evt ) {
			  // Uses the static jcap reference on PositionMap instead of anything held by this
			  // dialog.
			  PositionMap.jcap.showFullSize();
		  } 
		}
	    );
		// Each icon button's minimum, preferred and maximum sizes differ by one pixel, which keeps
		// it icon-sized whatever room the layout offers.
		btnZoomPanel.setPreferredSize (new Dimension(18, 18));
		btnZoomPanel.setMinimumSize (new Dimension(17, 17));
		btnZoomPanel.setMaximumSize (new Dimension(19, 19));

		btnFillTime.addActionListener (new ActionListener() {
          public void actionPerformed( ActionEvent evt ) {
			  // Fills the boxes from the photo, but leaves them untouched when no photo is shown
			  // or the pattern is invalid.
			  presetFieldsWithCameraDate();
		  } 
		}
	    );
		btnFillTime.setPreferredSize (new Dimension(26, 26));
		btnFillTime.setMinimumSize (new Dimension(25, 25)); 
		btnFillTime.setMaximumSize (new Dimension(27, 27)); 

        /* ---------- Help texts for buttons ---------- */
        helpTextGeneral = new StringBuffer();
        // The text uses btnSave.getText(), so step 4 names the Ok button by its actual label.
        helpTextGeneral
        .append ( "JCapPM helps to calculate the time offset between your camera and GPS device as follows:" ).append( Util.LINE_SEPARATOR )
        .append ( Util.LINE_SEPARATOR )
        .append ( "1) make a photo of your GPS device showing date and time" ).append( Util.LINE_SEPARATOR )
        .append ( "    (don't edit it to avoid changing its file timestamp)" ).append( Util.LINE_SEPARATOR )
        .append ( "2) let JCapPM display this photo" ).append( Util.LINE_SEPARATOR )
        .append ( "3) open this panel and enter the date and time you see on the photo" ).append( Util.LINE_SEPARATOR )
        .append ( "4) click '" ).append( btnSave.getText() ).append( "' in order to let JCapPM calculate the time offset" );
        
        // The time entry block takes the center and the button row the bottom edge.
        getContentPane().setLayout (new BorderLayout() );
        setTitle ( "Auto time sync" );
        getContentPane().add (timingBlock, "Center");
        getContentPane().add (buttonPanel, "South");

		// Must run after the fill loops above, so the stored indices select items in populated
		// boxes.
		presetFields();

        validate();
        setResizable(false);
        // The Escape key closes the dialog.
        WindowCloser.registerForClosingOnEscapeKey ( this, getRootPane() );
    }

    /**
     * Preset time entry fields according to time stamps entered in properties
     */
    private void presetFields() {
        // Each key matches the one written by saveFields, and its value is a list index, not a
        // displayed value. The third argument is 0.
        Util.setSelectedIndex (timeShiftYear,  "PosMapTSAYear",  0);
        Util.setSelectedIndex (timeShiftMonth, "PosMapTSAMonth", 0);
        Util.setSelectedIndex (timeShiftDay,   "PosMapTSADay",   0);
        Util.setSelectedIndex (timeShiftHour,  "PosMapTSAHour",  0);
        Util.setSelectedIndex (timeShiftMin,   "PosMapTSAMin",   0);
        Util.setSelectedIndex (timeShiftSec,   "PosMapTSASec",   0);
    }

    /**
     * Save time entry fields to properties
     */
    private void saveFields() {
        // Stores the selected index as a decimal string; e.g. selecting month "3" stores index 2
        // as "2".
        JCap.prop.setProperty( "PosMapTSAYear",  
                               (new StringBuffer())
                               .append(timeShiftYear.getSelectedIndex())
                               .toString() );

        JCap.prop.setProperty( "PosMapTSAMonth",  
                               (new StringBuffer())
                               .append(timeShiftMonth.getSelectedIndex())
                               .toString() );

        JCap.prop.setProperty( "PosMapTSADay",  
                               (new StringBuffer())
                               .append(timeShiftDay.getSelectedIndex())
                               .toString() );

        JCap.prop.setProperty( "PosMapTSAHour",  
                               (new StringBuffer())
                               .append(timeShiftHour.getSelectedIndex())
                               .toString() );

        JCap.prop.setProperty( "PosMapTSAMin",  
                               (new StringBuffer())
                               .append(timeShiftMin.getSelectedIndex())
                               .toString() );

        JCap.prop.setProperty( "PosMapTSASec",  
                               (new StringBuffer())
                               .append(timeShiftSec.getSelectedIndex())
                               .toString() );
    }

    /**
     * Preset time entry fields with timestamp of currently displayed photo
     */
    private void presetFieldsWithCameraDate() {
		// Needs both the image array and the entry at the current index to be non-null before
		// reading a photo.
		if ( JCap.images != null && JCap.images[JCap.imageIndex] != null ) {
			File photo = JCap.images[JCap.imageIndex];
            GregorianCalendar photoDate;
            try {
                // An IllegalArgumentException here is reported as an invalid pattern in the
                // tracklog panel's time import field, and the boxes keep their current values.
                photoDate = getPhotoDate (photo, tracklogPanel);
            } catch (IllegalArgumentException e) {
                JOptionPane.showMessageDialog( this, "Invalid timestamp pattern in the '" + tracklogPanel.getTimeImportLabelText() + "' field.",
                                              "Invalid timestamp pattern", JOptionPane.ERROR_MESSAGE );
                return;
            }
			// Items are unpadded decimal strings, so the calendar values are formatted the same
			// way to match. A string that is not in a non-editable box leaves its selection
			// unchanged.
			timeShiftYear.setSelectedItem   ( (new StringBuffer()).append(photoDate.get(Calendar.YEAR)).toString() );
			// Calendar.MONTH is zero-based; adding 1 gives the 1 to 12 values shown in the box.
			timeShiftMonth.setSelectedItem  ( (new StringBuffer()).append(photoDate.get(Calendar.MONTH) + 1).toString() );
			timeShiftDay.setSelectedItem    ( (new StringBuffer()).append(photoDate.get(Calendar.DAY_OF_MONTH)).toString() );
			timeShiftHour.setSelectedItem   ( (new StringBuffer()).append(photoDate.get(Calendar.HOUR_OF_DAY)).toString() );
			timeShiftMin.setSelectedItem    ( (new StringBuffer()).append(photoDate.get(Calendar.MINUTE)).toString() );
			timeShiftSec.setSelectedItem    ( (new StringBuffer()).append(photoDate.get(Calendar.SECOND)).toString() );
        } else {
            // Same message as in calculateTimeShift when no photo is available.
            JOptionPane.showMessageDialog( this,
                      (new StringBuffer())
					 .append( "No photo is shown actually." ).append("\n")
					 .append( "Please point " ).append( JCap.getAppName() ).append( " to the photo which shows the date &" )
					 .append ( " time of your GPS device." )
                     .toString(),
                 "No photo",
                 JOptionPane.ERROR_MESSAGE );
        }
    }

    /** 
     * Determine EXIF timestamp (or as last solution last modified date) of photo
     */
     static GregorianCalendar getPhotoDate( File photo, TracklogPanel tracklogPanel ) {
        // Starts at the current time, but every field is replaced by setTimeInMillis below.
        GregorianCalendar result = new GregorianCalendar ();
        // The same pattern parses all three EXIF date tags.
        SimpleDateFormat sdf = tracklogPanel.checkTimeStamp( tracklogPanel.getExifTimestamp() );
        Date timestamp = null;
        
        // Only files that Util.supportsEXIF accepts are read for EXIF; all other files go straight
        // to the file-time fallback.
        if (Util.supportsEXIF(photo.getAbsolutePath()))
            try {
              Metadata metadata = JpegMetadataReader.readMetadata (photo);
              Directory directory = metadata.getDirectory (ExifDirectory.class);

              // Tags are tried in order: digitized, then original, then plain date/time. A later
              // tag is read only while timestamp is still null, that is, when earlier tags were
              // absent or failed to parse. A parse failure is logged to stderr and the next tag is
              // tried.
              if (directory.containsTag (ExifDirectory.TAG_DATETIME_DIGITIZED)) {
                try {
                    timestamp = sdf.parse 
                                ( (String) directory.getObject(ExifDirectory.TAG_DATETIME_DIGITIZED) );
                } catch (ParseException e) {
                    System.err.println( (new StringBuffer())
                                       .append("Exif TAG_DATETIME_DIGITIZED of photo '")
                                       .append( photo.getName() )
                                       .append( "' couldn't be parsed: " )
                                       .append( (String) directory.getObject (ExifDirectory.TAG_DATETIME_DIGITIZED) )
                                       .toString() );
                }
              }
              if (timestamp == null && directory.containsTag (ExifDirectory.TAG_DATETIME_ORIGINAL)) {
                try {
                    timestamp = sdf.parse 
                                ( (String) directory.getObject (ExifDirectory.TAG_DATETIME_ORIGINAL) );
                } catch (ParseException e) {
                    System.err.println( (new StringBuffer())
                                       .append("Exif TAG_DATETIME_ORIGINAL of photo '")
                                       .append( photo.getName() )
                                       .append( "' couldn't be parsed: " )
                                       .append( (String) directory.getObject (ExifDirectory.TAG_DATETIME_ORIGINAL) )
                                       .toString() );
                }
              }

              if (timestamp == null && directory.containsTag (ExifDirectory.TAG_DATETIME)) {
                try {
                    timestamp = 
                        sdf.parse ( (String) directory.getObject (ExifDirectory.TAG_DATETIME) );
                } catch (ParseException e) {
                    System.err.println( (new StringBuffer())
                                       .append("Exif TAG_DATETIME of photo '")
                                       .append( photo.getName() )
                                       .append( "' couldn't be parsed: " )
                                       .append( (String) directory.getObject (ExifDirectory.TAG_DATETIME) )
                                       .toString() );
                }
              }
          } catch (JpegProcessingException x) {
              // unreadable EXIF data: fall back to file date below
          }

        // if no date was determined from exif info, set it to file lastModified val
        if ( timestamp == null ) {
            // File.lastModified returns 0 for a missing file or an I/O error, which would give the
            // epoch as the photo date.
            timestamp = new Date( photo.lastModified() );
        }

        result.setTimeInMillis ( timestamp.getTime() );
        // Forces 500 ms, the same value getGPSDate uses, so file times with a fractional second
        // still compare as whole seconds. E.g. a time ending in .123 becomes .500.
        result.set(Calendar.MILLISECOND, 500);

        return result;
    }

    /** 
     * Calculate time offset between currently displayed photo and user entry
     */
    private void calculateTimeShift(){
        // One hour is 60 × 60 × 1000 ms, the gap reported as a winter/summer time shift.
        final int  MILLIS_PER_HOUR = 3600000;
        // Reads the boxes before saveFields. The entry is saved even when no photo is shown and
        // nothing is calculated.
        GregorianCalendar gpsDate = getGPSDate();

        saveFields();

		if ( JCap.images != null && JCap.images[JCap.imageIndex] != null ) {
			File photo   = JCap.images[JCap.imageIndex];
            try {
                GregorianCalendar photoDate = getPhotoDate( photo, tracklogPanel );
                // Positive when the GPS reading is later than the photo. E.g. photo 10:00:00.500
                // and GPS 10:02:30.500 give 150000, so box 2 is selected and the shift is 150000
                // ms.
                long diffMillis = gpsDate.getTimeInMillis() - photoDate.getTimeInMillis();
                // time shift box: 2 = positive, 1 = negative, 0 = none
                if (diffMillis > 0) {
                    tracklogPanel.setBoxTimeShift(2);
                    tracklogPanel.setTimeShift (diffMillis);
                } else if (diffMillis < 0) {
                    // The photo is later than the GPS time: box 1 marks a negative offset, and the
                    // shift is passed as a positive magnitude.
                    tracklogPanel.setBoxTimeShift(1);
                    tracklogPanel.setTimeShift (Math.abs(diffMillis));
                } else {
                    // With no difference, only the box is set to 0; setTimeShift is not called, so
                    // the panel keeps its earlier shift value.
                    tracklogPanel.setBoxTimeShift(0);
                }

                // Test whether time offset was successfully set
                GregorianCalendar testDate = tracklogPanel.addOffset( (GregorianCalendar) photoDate.clone() );
                testDate.set(Calendar.MILLISECOND, 500);
                diffMillis = testDate.getTimeInMillis() - gpsDate.getTimeInMillis();
                // A zero gap means addOffset maps the photo date exactly onto the entered GPS
                // time.
                if (diffMillis == 0) {
                    JOptionPane.showMessageDialog( this,
                                              "Time offset was successfully calculated and set.",
                                              "Time offset set",
                                              JOptionPane.INFORMATION_MESSAGE );
                } else if ( Math.abs(diffMillis) == MILLIS_PER_HOUR ) {
                    String s = "subtract";
                    if (diffMillis < 0) s = "add"; // e.g. test 8:30 PM, base 9:30 PM
                    JOptionPane.showMessageDialog( this,
                                              (new StringBuffer())
                                              .append( "The calculated time offset differs exactly by 1 hour due to winter/summer time." )
                                              .append( "\n" )
                                              .append( "You may want to " ).append( s ).append(" one hour manually." )
                                              .toString(),
                                              "Time offset set",
                                              JOptionPane.WARNING_MESSAGE );
                } else {
                    // Any other gap is shown in milliseconds and truncated seconds; e.g. -1500 ms
                    // is shown as -1 second.
                    JOptionPane.showMessageDialog( this,
                                              (new StringBuffer())
                                              .append( "Time offset was not successfully calculated." )
                                              .append( "\n" )
                                              .append( "It seems that the calculated value has a difference of " )
                                              .append(diffMillis ).append(" milli seconds (")
                                              .append( (int)(diffMillis/1000) ).append(" seconds).")
                                              .toString(),
                                              "Time offset set",
                                              JOptionPane.ERROR_MESSAGE );
                }
                // Closes after any of the three outcomes above. After a pattern error or when no
                // photo is shown, the dialog stays open.
                closeWindow();
            } catch (IllegalArgumentException e) {
                JOptionPane.showMessageDialog( this,
                                              (new StringBuffer())
                                              .append( "Invalid timestamp pattern!" )
                                              .append( "\n" )
                                              .append( "Please enter a valid timestamp pattern into the '" )
                                              .append( tracklogPanel.getTimeImportLabelText() ).append("' field of the ")
                                              .append( "'" ).append( tracklogPanel.getTitle() ).append("' panel.")
                                              .toString(),
                                              "Invalid timestamp pattern",
                                              JOptionPane.ERROR_MESSAGE );
            }
        } else {
            JOptionPane.showMessageDialog( this,
                      (new StringBuffer())
					 .append( "No photo is shown actually." ).append("\n")
					 .append( "Please point " ).append( JCap.getAppName() ).append( " to the photo which shows the date &" )
					 .append ( " time of your GPS device." )
                     .toString(),
                 "No photo",
                 JOptionPane.ERROR_MESSAGE );
        }
    }

    /** 
     * Parse GPS combo box values into GregorianCalendar
     */
    private GregorianCalendar getGPSDate() {
        // Starts from the current time, but year through millisecond are all replaced below; the
        // time zone stays the default.
        GregorianCalendar gpsDate = new GregorianCalendar ();

        gpsDate.set( Calendar.YEAR,  
                    Math.abs( Integer.parseInt( (String) timeShiftYear.getSelectedItem() ) ) );
        // Subtracting 1 maps box value "1" to Calendar's month 0. The list values are never
        // negative, so Math.abs leaves them unchanged.
        gpsDate.set( Calendar.MONTH, 
                    Math.abs( Integer.parseInt( (String) timeShiftMonth.getSelectedItem() ) - 1 ) );
        gpsDate.set( Calendar.DATE,  
                    Math.abs( Integer.parseInt( (String) timeShiftDay.getSelectedItem() ) ) );
        gpsDate.set( Calendar.HOUR_OF_DAY,  
                    Math.abs( Integer.parseInt( (String) timeShiftHour.getSelectedItem() ) ) );
        gpsDate.set( Calendar.MINUTE,  
                    Math.abs( Integer.parseInt( (String) timeShiftMin.getSelectedItem() ) ) );
        gpsDate.set( Calendar.SECOND,  
                    Math.abs( Integer.parseInt( (String) timeShiftSec.getSelectedItem() ) ) );
        // Fixed at 500 ms, the same value getPhotoDate uses, so the difference in
        // calculateTimeShift is whole seconds.
        gpsDate.set( Calendar.MILLISECOND, 500 );

        return gpsDate;
    }

    /** Close timing panel */
    public void closeWindow() {
        // Stores the dialog's bounds under its own keys before the dialog is disposed.
        Util.saveWindowPosition( "PosMapTimeSyncX", "PosMapTimeSyncY", 
                                 getBounds() );
        dispose();
    }
}
