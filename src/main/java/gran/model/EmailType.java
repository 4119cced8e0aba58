package gran.model;

import java.io.Serializable;

/**
 * Mailing type: a FreeMarker template (kept as a Longtext) with its content type.
 */
public class EmailType implements Serializable {

    /** Identifier. */
    private String id;

    /** Name. */
    private String name;

    /** Owner. */
    private User user;

    /** Content type of the mails. */
    private ContentType type;

    /** Template text. */
    private Longtext template;

    /**
     * Empty constructor for Hibernate.
     */
    public EmailType() {
    }

    /**
     * Makes a new row with the given fields.
     */
    public EmailType(String id, String name, User user) {
        this.id = id;
        this.name = name;
        this.user = user;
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

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ContentType getType() {
        return type;
    }

    public void setType(ContentType type) {
        this.type = type;
    }

    public Longtext getTemplate() {
        return template;
    }

    public void setTemplate(Longtext template) {
        this.template = template;
    }
}
