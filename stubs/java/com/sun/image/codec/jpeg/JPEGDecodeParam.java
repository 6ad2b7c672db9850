/* Stands in for com.sun.image.codec.jpeg.JPEGDecodeParam of the old JDK. Nothing here uses it: metadata-extractor
   names it in one JpegMetadataReader.readMetadata overload, and javac needs the type to resolve readMetadata(File). */
package com.sun.image.codec.jpeg;

public interface JPEGDecodeParam {
}
