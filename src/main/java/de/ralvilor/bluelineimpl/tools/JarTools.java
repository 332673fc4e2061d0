package de.ralvilor.bluelineimpl.tools;

import de.ralvalix.tools.BluelineUtils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;

/**
 * Loads plug-in classes named in the configuration.
 */
public final class JarTools {

    private static final Log log = BluelineUtils.getLog(JarTools.class);

    private JarTools() {
    }

    /**
     * Loads className from the jars and folders of the ';'-separated classPath (null or empty: the
     * library's own class loader) and makes it with its no-argument constructor. Gives null when
     * the class can't be loaded or made, or does not implement iface.
     */
    public static Object getInstance(String classPath, String className, Class<?> iface) {
        try {
            ClassLoader parent = JarTools.class.getClassLoader();
            ClassLoader loader = parent;
            if (classPath != null && classPath.trim().length() > 0) {
                List<URL> urls = new ArrayList<URL>();
                StringTokenizer tokens = new StringTokenizer(classPath, ";");
                while (tokens.hasMoreTokens()) {
                    String entry = tokens.nextToken().trim();
                    if (entry.length() > 0) {
                        urls.add(new File(entry).toURI().toURL());
                    }
                }
                loader = new URLClassLoader(urls.toArray(new URL[0]), parent);
            }
            Class<?> clazz = Class.forName(className, true, loader);
            if (iface != null && !iface.isAssignableFrom(clazz)) {
                log.error("Class " + className + " does not implement " + iface.getName());
                return null;
            }
            return clazz.getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            log.error("Can't load class " + className + " from >" + classPath + "<", e);
            return null;
        }
    }
}
