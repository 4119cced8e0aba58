package gran.app.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A message type that a session may post on a task, with the users that may become the task's
 * handler and the resolutions of that message type. Built by SecuredStepAdapterManager.
 */
public class MstatusHandlerResolutionListItem implements Serializable {

    private String id;
    private String name;
    private boolean def;
    private ArrayList handlerList;
    private Collection resolutionList;

    /**
     * @param id message type id
     * @param name message type name
     * @param def whether this is the workflow's default message type
     * @param handlerList user id Strings of possible handlers (never null)
     * @param resolutionList SecuredResolutionBean objects of this message type (never null)
     */
    public MstatusHandlerResolutionListItem(String id, String name, boolean def, ArrayList handlerList, Collection resolutionList) {
        this.id = id;
        this.name = name;
        this.def = def;
        this.handlerList = handlerList != null ? handlerList : new ArrayList();
        this.resolutionList = resolutionList != null ? resolutionList : new ArrayList();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return def;
    }

    /**
     * @return user id Strings; empty when nobody may handle the task
     */
    public ArrayList getHandlerList() {
        return handlerList;
    }

    /**
     * @return SecuredResolutionBean objects
     */
    public Collection getResolutionList() {
        return resolutionList;
    }
}
