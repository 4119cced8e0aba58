package gran.model;

import java.io.Serializable;

/**
 * User-defined field, defined on a task, a user or a workflow (its Udfsource).
 */
public class Udf implements Serializable {

    /** Identifier. */
    private String id;

    /** Caption. */
    private String caption;

    /** Position among the fields. */
    private Integer order;

    /** Default value; for a list field the id of a Udflist entry. */
    private String def;

    /** 1 when a value is required. */
    private Integer required;

    /** 0, 5 text, 1, 4 number, 2 date, 3 list. */
    private Integer type;

    /** 1 when visible. */
    private Integer visible;

    /** 1 when sent in mails. */
    private Integer mail;

    /** Script computing the value. */
    private Script script;

    /** Owner of the field. */
    private Udfsource udfsource;

    /**
     * Empty constructor for Hibernate.
     */
    public Udf() {
    }

    /**
     * Makes a new row with the given fields.
     */
    public Udf(String id, String caption, Integer order, String def, Integer required, Integer type, Integer visible, Integer mail, Script script, Udfsource udfsource) {
        this.id = id;
        this.caption = caption;
        this.order = order;
        this.def = def;
        this.required = required;
        this.type = type;
        this.visible = visible;
        this.mail = mail;
        this.script = script;
        this.udfsource = udfsource;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public String getDef() {
        return def;
    }

    public void setDef(String def) {
        this.def = def;
    }

    public Integer getRequired() {
        return required;
    }

    public void setRequired(Integer required) {
        this.required = required;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getVisible() {
        return visible;
    }

    public void setVisible(Integer visible) {
        this.visible = visible;
    }

    public Integer getMail() {
        return mail;
    }

    public void setMail(Integer mail) {
        this.mail = mail;
    }

    public Script getScript() {
        return script;
    }

    public void setScript(Script script) {
        this.script = script;
    }

    public Udfsource getUdfsource() {
        return udfsource;
    }

    public void setUdfsource(Udfsource udfsource) {
        this.udfsource = udfsource;
    }
}
