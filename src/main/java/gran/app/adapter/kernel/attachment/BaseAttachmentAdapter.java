/*
 * Keeps a task's attachments as files in a directory named by the task id under the configured
 * upload directory. getAttachmentsImpl lists that directory sorted by path and ignores the result
 * from earlier adapters. deleteAllAttachmentsImpl removes the directory's plain files and then the
 * directory itself, and invalidates the task's cached attachments.
 */
package gran.app.adapter.kernel.attachment;

import gran.app.Config;
import gran.app.adapter.kernel.AttachmentAdapter;
import gran.app.task.Attachment;
import gran.cache.TaskCacheManager;
import gran.exception.CantDeleteAttachmentsException;
import gran.exception.GranException;
import gran.exception.UserException;
import gran.tools.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Default attachment adapter storing files in the upload directory
 */
public class BaseAttachmentAdapter implements AttachmentAdapter{

	private static transient Logger log = new Logger("gran.app.adapter.kernel.attachment."+
	            "BaseAttachmentAdapter");

    public boolean init(){
	    return true;
	}

    public String getDescription(){
        return "Base Attachment Kernel Adapter";
    }

    public ArrayList getAttachmentsImpl(String taskid, ArrayList result) throws GranException{

		log.call("getAttachmentsImpl");
		File path=new File(Config.getInstance().getUploadDir()+"/"+taskid);
		ArrayList fileList=new ArrayList();
		// A missing task directory gives an empty list rather than null.
		if (path.isDirectory()){
			File[] list=path.listFiles();
			// File compares by abstract path, and all entries share one parent, so the order is by
			// file name.
			Arrays.sort(list);
			for (int i=0;i<list.length;i++) fileList.add(new Attachment(list[i]));
		}
        return fileList;
    }

    public void deleteAllAttachmentsImpl(String taskId) throws GranException{

    	try{
			// delete attachments
			File dir=new File(Config.getInstance().getUploadDir()+"/"+taskId);
			if (dir.exists() && dir.isDirectory()){
				try{
					File[] files=dir.listFiles();
					for (int i=0;i<files.length;i++){
						File file=files[i];
						// Only plain files are removed. File.delete signals failure by returning
						// false rather than throwing, so a failed delete is thrown here.
						if (file.isFile() && !file.delete()) throw new IOException("Can't delete " + file);
					}
					if (!dir.delete()) throw new IOException("Can't delete " + dir);
				} catch (Exception e){
					throw new CantDeleteAttachmentsException(e);
				}

				// Invalidation happens only when the directory existed, so a task without
				// attachments leaves the cache alone.
				TaskCacheManager.getInstance().invalidateAttachments(taskId);
			}
    	} catch (UserException de){
    		throw de;
    	} catch (Exception e){
    		throw new GranException(e);
    	}
    }

}
