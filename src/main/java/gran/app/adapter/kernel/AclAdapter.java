package gran.app.adapter.kernel;

import gran.exception.GranException;

import java.util.ArrayList;

/**
 * Kernel adapter that stores access control entries (a user's direct access to a task).
 * Driven by {@link gran.app.adapter.kernel.acl.AclAdapterManager}.
 */
public interface AclAdapter {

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
     * Creates an ACL entry giving the user access to the task.
     * @param taskId task id
     * @param userId user id
     * @param ownerId id of the user who grants the access
     * @return id of the new entry
     */
    public String createAclImpl(String taskId, String userId, String ownerId) throws GranException;

    /**
     * Lists the ids of the tasks the user can reach directly.
     * @param userid user id
     * @param l result of the previous adapter
     * @return task ids
     */
    public ArrayList getDirectAccessListImpl(String userid, ArrayList l) throws GranException;
}
