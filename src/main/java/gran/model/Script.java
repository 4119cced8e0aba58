/*
 * Script row with a name, a description, a free-form type string, an owner and a formula. The
 * six-argument constructor sets every field; the no-argument one leaves them all null for later
 * setters. The script text is not held as a String but reached through a Longtext head row.
 */
package gran.model;

import java.io.Serializable;

/**
 * Script that a user-defined field can run.
 */
public class Script implements Serializable {

    /** Identifier. */
    private String id;

    /** Name. */
    private String name;

    /** Description. */
    private String description;

    /** Script type. */
    private String type;

    /** Script text. */
    private Longtext formula;

    /** Owner. */
    private User owner;

    /**
     * Empty constructor for Hibernate.
     */
    public Script() {
    }

    /**
     * Makes a new row with the given fields.
     */
    public Script(String id, String name, String description, String type, Longtext formula, User owner) {
        this.id = id;
        this.name = name;
        this.description = description;
        // type is a plain String, so any value is accepted; nothing here limits it to a set of
        // script types.
        this.type = type;
        this.formula = formula;
        this.owner = owner;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns only the head Longtext row; later chunks of a longer text point back to it through
     * their reference field, so they cannot be reached from this row alone.
     */
    public Longtext getFormula() {
        return formula;
    }

    public void setFormula(Longtext formula) {
        this.formula = formula;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }
}
