package gran.model;

import java.io.Serializable;

/**
 * Content type of the mails of an e-mail type.
 */
public class ContentType implements Serializable {

    /** Identifier. */
    private String id;

    /** Name shown to users. */
    private String name;

    /** MIME type given to the mail writer, e.g. text/plain. */
    private String string;

    /**
     * Empty constructor for Hibernate.
     */
    public ContentType() {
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

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }
}
