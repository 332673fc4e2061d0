package de.ralvilor.shared.util;

import de.ralvalix.tools.BluelineUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Byte, stream and file helpers of the filters.
 */
public final class Tools {

    private Tools() {
    }

    /**
     * Reads exactly n bytes; a stream that ends before throws EOFException.
     */
    public static byte[] readBlock(InputStream in, int n) throws IOException {
        byte[] block = new byte[n];
        int off = 0;
        while (off < n) {
            int len = in.read(block, off, n - off);
            if (len == -1) {
                throw new EOFException("Stream ended after " + off + " of " + n + " bytes");
            }
            off += len;
        }
        return block;
    }

    /**
     * len bytes from pos as an unsigned big-endian number (Motorola byte order).
     */
    public static int motorolaArray2Int(byte[] data, int pos, int len) {
        int result = 0;
        for (int i = 0; i < len; i++) {
            result = (result << 8) | (data[pos + i] & 0xff);
        }
        return result;
    }

    /**
     * len bytes from pos as an unsigned little-endian number (Intel byte order).
     */
    public static int intelArray2Int(byte[] data, int pos, int len) {
        int result = 0;
        for (int i = len - 1; i >= 0; i--) {
            result = (result << 8) | (data[pos + i] & 0xff);
        }
        return result;
    }

    /**
     * The low 16 bits as 2 bytes, little-endian.
     */
    public static byte[] getBytes4IntIF(int value) {
        return new byte[] { (byte) (value & 0xff), (byte) ((value >> 8) & 0xff) };
    }

    /**
     * The low 32 bits as 4 bytes, little-endian.
     */
    public static byte[] getBytes4LongIF(long value) {
        return new byte[] { (byte) (value & 0xff), (byte) ((value >> 8) & 0xff), (byte) ((value >> 16) & 0xff),
                (byte) ((value >> 24) & 0xff) };
    }

    /**
     * Creates a new empty temporary file in dir (made when missing); id marks the caller in its
     * name.
     */
    public static File createTempFile(File dir, String suffix, String id) throws IOException {
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        return File.createTempFile("bl" + id + "_", suffix, dir);
    }

    /**
     * Creates a temporary file as createTempFile(dir, suffix, id) does and writes data into it.
     */
    public static File createTempFile(File dir, String suffix, byte[] data, String id) throws IOException {
        File f = createTempFile(dir, suffix, id);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    public static byte[] readFile(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    /**
     * The part of the file's name after its last dot, without the dot; "" when it has none.
     */
    public static String getExtension4File(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] getData4Stream(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BluelineUtils.copyStream(input, out);
            return out.toByteArray();
        }
    }

    /**
     * Reverses the bit order inside each byte (0x01 becomes 0x80): fax data stores its first pixel
     * in the lowest bit.
     */
    public static byte[] mirrorImage(byte[] buffer) {
        byte[] result = new byte[buffer.length];
        for (int i = 0; i < buffer.length; i++) {
            result[i] = (byte) (Integer.reverse(buffer[i] & 0xff) >>> 24);
        }
        return result;
    }
}
