package de.ralvilor.shared.archiv.filter;

import java.io.File;

/**
 * A File whose delete() can be made to skip removal while still reporting success.
 */
public class File4Delete extends File {

	private static final long serialVersionUID = 5097241444027074499L;
	/**
	 * False by default, so delete() removes the file until setDelete(true) is called.
	 */
	private boolean delete;

    public File4Delete (String pathname) {
        super (pathname);
    }

    public File4Delete (String parent, String child) {
        super (parent, child);
    }

    public File4Delete (File parent, String child) {
        super (parent, child);
    }
    
    /**
     * Skips the actual deletion and reports success while the delete flag is set.
     */
    public boolean delete () {
        if (delete) {
            return true;
        }

        return super.delete();
    }

    /**
     * @param delete The delete to set.
     */
    public void setDelete (boolean delete) {
        this.delete = delete;
    }
    
    /**
     * @return Returns the delete.
     */
    public boolean isDelete () {
        return delete;
    }
    
}
