/*
 * Sends attachment requests to every configured adapter, in list order. getAttachments feeds each
 * adapter the previous adapter's result and returns the last one, or null when the list is empty.
 * deleteAllAttachments calls every adapter in turn, and an exception from one stops the adapters
 * after it.
 */
package gran.app.adapter.kernel.attachment;

import gran.app.adapter.kernel.AttachmentAdapter;
import gran.exception.GranException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Passes attachment requests through the chain of configured attachment adapters
 */
public class AttachmentAdapterManager{
    /**
     * This is the caller's list, held by reference and never changed here.
     */
    private ArrayList attachmentAdapters = null;

	public AttachmentAdapterManager(ArrayList adapters) {
        attachmentAdapters = adapters;
	}

    public ArrayList getAttachments(String taskid) throws GranException{
    	ArrayList result = null;

		Iterator iter = attachmentAdapters.iterator();
		while (iter.hasNext()){
			AttachmentAdapter adp = (AttachmentAdapter)iter.next();
			result = adp.getAttachmentsImpl(taskid, result);
		}

    	return result;
    }

    public void deleteAllAttachments(String taskId) throws GranException{
		Iterator iter = attachmentAdapters.iterator();
		while (iter.hasNext()){
			AttachmentAdapter adp = (AttachmentAdapter)iter.next();
			adp.deleteAllAttachmentsImpl(taskId);
		}
    }

}
