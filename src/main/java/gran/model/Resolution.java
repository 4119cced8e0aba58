package gran.model;

import java.io.Serializable;

/**
 * Resolution of a message type.
 */
public class Resolution implements Serializable {

    /** Identifier. */
    private String id;

    /** Name. */
    private String name;

    /** Message type. */
    private Mstatus mstatus;

    /** 1 for the default resolution of the message type. */
    private Integer def;

    /**
     * Empty constructor for Hibernate.
     */
    public Resolution() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Mstatus getMstatus() {
        return mstatus;
    }

    public void setMstatus(Mstatus mstatus) {
        this.mstatus = mstatus;
    }

    public Integer getDef() {
        return def;
    }

    public void setDef(Integer def) {
        this.def = def;
    }
}
