/*
 * Stand-in for the JAI image codec (com.sun.media.jai.codec), which no registry serves. It keeps
 * the members this library calls and does the work with the JDK's javax.imageio (TIFF, JPEG, PNG,
 * GIF, BMP) and iText's TIFF tag reader; see README, "Stand-ins".
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes one image as a single-strip TIFF with the JDK's TIFF writer.
 */
class TIFFImageEncoder implements ImageEncoder {

    private final OutputStream out;
    private final TIFFEncodeParam param;

    TIFFImageEncoder(OutputStream out, TIFFEncodeParam param) {
        this.out = out;
        this.param = param;
    }

    @Override
    public void encode(RenderedImage image) throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("tif");
        if (!writers.hasNext()) {
            throw new IOException("No TIFF writer");
        }
        ImageWriter writer = writers.next();
        ImageWriteParam wp = writer.getDefaultWriteParam();
        String type = compressionType(param.getCompression());
        if (type != null) {
            wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            wp.setCompressionType(type);
        }
        IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), wp);
        javax.imageio.plugins.tiff.TIFFDirectory dir = javax.imageio.plugins.tiff.TIFFDirectory.createFromMetadata(meta);
        BaselineTIFFTagSet base = BaselineTIFFTagSet.getInstance();
        dir.addTIFFField(new javax.imageio.plugins.tiff.TIFFField(base.getTag(BaselineTIFFTagSet.TAG_ROWS_PER_STRIP),
                TIFFTag.TIFF_LONG, 1, new long[] { image.getHeight() }));
        // Only RATIONAL extra fields are written here; fields of any other type, such as the SHORT
        // fields built with TIFFField.TIFF_SHORT, are silently dropped, whereas JAI's encoder
        // writes every field passed to setExtraFields.
        for (TIFFField f : param.getExtraFields()) {
            if (f != null && f.getType() == TIFFTag.TIFF_RATIONAL) {
                long[][] values = new long[f.getCount()][];
                for (int i = 0; i < values.length; i++) {
                    values[i] = f.getAsRational(i);
                }
                TIFFTag tag = base.getTag(f.getTag());
                if (tag == null) {
                    tag = new TIFFTag("Tag" + f.getTag(), f.getTag(), 1 << TIFFTag.TIFF_RATIONAL);
                }
                dir.addTIFFField(new javax.imageio.plugins.tiff.TIFFField(tag, TIFFTag.TIFF_RATIONAL, values.length, values));
            }
        }
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(image, null, dir.getAsMetadata()), wp);
        } finally {
            writer.dispose();
        }
    }

    private static String compressionType(int compression) {
        switch (compression) {
            case TIFFEncodeParam.COMPRESSION_GROUP4:
                return "CCITT T.6";
            case TIFFEncodeParam.COMPRESSION_JPEG_TTN2:
                return "JPEG";
            case TIFFEncodeParam.COMPRESSION_PACKBITS:
                return "PackBits";
            default:
                return null;
        }
    }
}
