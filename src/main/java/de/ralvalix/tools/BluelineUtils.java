package de.ralvalix.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Small helpers shared by the whole library: logging, locale-stable upper case, float comparison
 * and stream copying.
 */
public final class BluelineUtils {

    /** Two floats closer than this are equal. */
    private static final float FLOAT_EPSILON = 1e-6f;

    /** Two doubles closer than this are equal. */
    private static final double DOUBLE_EPSILON = 1e-9;

    private BluelineUtils() {
    }

    public static Log getLog(String name) {
        return LogFactory.getLog(name);
    }

    public static Log getLog(Class<?> clazz) {
        return LogFactory.getLog(clazz);
    }

    /**
     * Upper case that does not depend on the default locale (a Turkish "i" stays "I"); null stays
     * null.
     */
    public static String toUpper(String str) {
        return str == null ? null : str.toUpperCase(Locale.ROOT);
    }

    public static boolean isEqual(float a, float b) {
        return Math.abs(a - b) < FLOAT_EPSILON;
    }

    public static boolean isDoubleEqual(double a, double b) {
        return Math.abs(a - b) < DOUBLE_EPSILON;
    }

    /**
     * Copies the input to its end into the output; neither stream is closed.
     */
    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
            total += len;
        }
        return total;
    }
}
