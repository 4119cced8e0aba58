package gran.model;

import java.io.Serializable;

/**
 * One role (an action name) of a prstatus.
 */
public class Rolestatus implements Serializable {

    /** Identifier. */
    private String id;

    /** Prstatus. */
    private Prstatus prstatus;

    /** Action name. */
    private String role;

    /**
     * Empty constructor for Hibernate.
     */
    public Rolestatus() {
    }

    /**
     * Makes a new row with the given fields.
     */
    public Rolestatus(String id, Prstatus prstatus, String role) {
        this.id = id;
        this.prstatus = prstatus;
        this.role = role;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Prstatus getPrstatus() {
        return prstatus;
    }

    public void setPrstatus(Prstatus prstatus) {
        this.prstatus = prstatus;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
