package gran.app.adapter.kernel;

import gran.exception.GranException;

import java.util.ArrayList;

/**
 * Kernel adapter that keeps the attachments of tasks.
 * Driven by {@link gran.app.adapter.kernel.attachment.AttachmentAdapterManager}.
 */
public interface AttachmentAdapter {

    /**
     * Prepares the adapter for use.
     * @return true if the adapter is ready
     */
    public boolean init();

    /**
     * @return a short description of the adapter
     */
    public String getDescription();

    /**
     * Lists the attachments of a task.
     * @param taskid task id
     * @param result result of the previous adapter
     * @return list of gran.app.task.Attachment
     */
    public ArrayList getAttachmentsImpl(String taskid, ArrayList result) throws GranException;

    /**
     * Removes every attachment of a task.
     * @param taskId task id
     */
    public void deleteAllAttachmentsImpl(String taskId) throws GranException;
}
