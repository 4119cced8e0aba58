/*
 * Sends each ACL request to every adapter in the list it was built with, in list order. createAcl
 * keeps only the last adapter's id. getDirectAccessList hands each adapter the previous adapter's
 * list, so the last adapter decides what is returned. With an empty adapter list, both methods
 * return null.
 */
package gran.app.adapter.kernel.acl;

import gran.app.adapter.kernel.AclAdapter;
import gran.exception.GranException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Passes ACL requests through the chain of configured ACL adapters
 */
public class AclAdapterManager{

	/**
	 * This is the caller's list, held by reference. Elements that are not AclAdapter fail at the
	 * casts below.
	 */
	private ArrayList adapterList = null;

	public AclAdapterManager(ArrayList adapters) {
        adapterList = adapters;
	}

    public String createAcl(String taskId, String userId, String ownerId) throws GranException {
    	String result = null;

		Iterator it = adapterList.iterator();
		while (it.hasNext()) {
        	AclAdapter adapter = (AclAdapter)it.next();
			result = adapter.createAclImpl(taskId, userId, ownerId);
		}

        return result;
    }

    public ArrayList getDirectAccessList(String userid) throws GranException{
    	ArrayList result = null;

		Iterator it = adapterList.iterator();
		while (it.hasNext()) {
        	AclAdapter adapter = (AclAdapter)it.next();
			result = adapter.getDirectAccessListImpl(userid, result);
		}

        return result;
    }

}
