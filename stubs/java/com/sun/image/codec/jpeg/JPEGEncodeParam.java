/* Stands in for com.sun.image.codec.jpeg.JPEGEncodeParam of the old JDK: holds the quality JPEGImageEncoder writes at. */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {
    float quality = 0.75f;

    /** quality from 0 (smallest) to 1 (best); the baseline flag is moot, javax.imageio writes baseline JPEG. */
    public void setQuality(float quality, boolean forceBaseline) {
        this.quality = Math.max(0f, Math.min(quality, 1f));
    }
}
