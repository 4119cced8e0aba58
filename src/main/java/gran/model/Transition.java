package gran.model;

import java.io.Serializable;

/**
 * Transition of a workflow: a message of type mstatus on a task in status start moves the task to status finish.
 */
public class Transition implements Serializable {

    /** Identifier. */
    private String id;

    /** Message type. */
    private Mstatus mstatus;

    /** State before. */
    private Status start;

    /** State after. */
    private Status finish;

    /**
     * Empty constructor for Hibernate.
     */
    public Transition() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Mstatus getMstatus() {
        return mstatus;
    }

    public void setMstatus(Mstatus mstatus) {
        this.mstatus = mstatus;
    }

    public Status getStart() {
        return start;
    }

    public void setStart(Status start) {
        this.start = start;
    }

    public Status getFinish() {
        return finish;
    }

    public void setFinish(Status finish) {
        this.finish = finish;
    }
}
