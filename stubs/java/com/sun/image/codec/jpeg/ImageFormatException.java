/* Stands in for com.sun.image.codec.jpeg.ImageFormatException of the old JDK: unchecked, thrown on data that is not JPEG. */
package com.sun.image.codec.jpeg;

public class ImageFormatException extends RuntimeException {
    public ImageFormatException(String message) {
        super(message);
    }
}
