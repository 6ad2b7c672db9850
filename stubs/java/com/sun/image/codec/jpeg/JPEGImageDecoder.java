/* Stands in for com.sun.image.codec.jpeg.JPEGImageDecoder of the old JDK; reads with the javax.imageio JPEG reader. */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class JPEGImageDecoder {
    private final InputStream in;

    JPEGImageDecoder(InputStream in) {
        this.in = in;
    }

    /** Decodes the stream as JPEG; any other format gives an ImageFormatException. */
    public BufferedImage decodeAsBufferedImage() throws IOException, ImageFormatException {
        ImageInputStream iis = ImageIO.createImageInputStream(in);
        ImageReader reader = (ImageReader) ImageIO.getImageReadersByFormatName("jpeg").next();
        try {
            if (!reader.getOriginatingProvider().canDecodeInput(iis)) {
                throw new ImageFormatException("Not a JPEG stream");
            }
            reader.setInput(iis);
            return reader.read(0);
        } finally {
            reader.dispose();
            iis.close();
        }
    }
}
