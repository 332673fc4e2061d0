package de.ralvalix.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Removes temporary files that could not be deleted at once (a stream may still hold them open).
 * Each addFile tries the pending files again; whatever is left is removed when the JVM ends.
 */
public final class TmpFileCleanupTask {

    private static final Log log = BluelineUtils.getLog(TmpFileCleanupTask.class);

    private static final TmpFileCleanupTask INSTANCE = new TmpFileCleanupTask();

    private final List<File> pending = new ArrayList<File>();

    private TmpFileCleanupTask() {
        Runtime.getRuntime().addShutdownHook(new Thread(this::cleanup, "TmpFileCleanupTask"));
    }

    public static TmpFileCleanupTask getInstance() {
        return INSTANCE;
    }

    public synchronized void addFile(String fileName) {
        if (fileName != null) {
            pending.add(new File(fileName));
        }
        cleanup();
    }

    /**
     * Deletes every pending file that can be deleted now.
     */
    public synchronized void cleanup() {
        Iterator<File> it = pending.iterator();
        while (it.hasNext()) {
            File f = it.next();
            if (!f.exists() || f.delete()) {
                it.remove();
            } else {
                log.debug("Temporary file still in use: " + f.getAbsolutePath());
            }
        }
    }
}
