package de.ralvalix.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Input stream over a temporary file: the file is deleted when the stream is closed.
 */
public class TmpFileInputStream extends FileInputStream {

    private final File file;

    public TmpFileInputStream(File file) throws FileNotFoundException {
        super(file);
        this.file = file;
    }

    @Override
    public void close() throws IOException {
        super.close();
        if (file.exists() && !file.delete()) {
            TmpFileCleanupTask.getInstance().addFile(file.getAbsolutePath());
        }
    }
}
