package gran.app.task;

import java.io.File;
import java.io.Serializable;
import java.sql.Timestamp;

/**
 * One uploaded file of a task, as found in the task's upload folder.
 * Holds the file name, size and modification date read when the object is built;
 * it is cached with the task, so it keeps no open handle on the file.
 */
public class Attachment implements Serializable {

    private String name;
    private long size;
    private Timestamp date;

    /**
     * Reads name, length and last modification time of the file.
     * @param file the uploaded file
     */
    public Attachment(File file) {
        this.name = file.getName();
        this.size = file.length();
        this.date = new Timestamp(file.lastModified());
    }

    /**
     * @return the file name without folder, as DownloadAction expects it in DFILENAME
     */
    public String getName() {
        return name;
    }

    /**
     * @return the file length in bytes
     */
    public long getSize() {
        return size;
    }

    /**
     * @return the time the file was last modified
     */
    public Timestamp getDate() {
        return date;
    }
}
