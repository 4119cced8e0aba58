package gran.app.task;

import java.io.File;
import java.io.Serializable;

/**
 * One uploaded file of a task, as found in the task's upload folder.
 * Holds the file name read when the object is built;
 * it is cached with the task, so it keeps no open handle on the file.
 */
public class Attachment implements Serializable {

    private String name;

    /**
     * Reads the name of the file.
     * @param file the uploaded file
     */
    public Attachment(File file) {
        this.name = file.getName();
    }

    /**
     * @return the file name without folder, as DownloadAction expects it in DFILENAME
     */
    public String getName() {
        return name;
    }
}
