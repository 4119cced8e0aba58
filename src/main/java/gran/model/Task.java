package gran.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Task, a node of the task tree; task "1" is the root. A description over 2000 characters is kept in a Longtext.
 */
public class Task implements Serializable {

    /** Identifier. */
    private String id;

    /** Name. */
    private String name;

    /** Alias. */
    private String shortname;

    /** Description. */
    private String description;

    /** Long description. */
    private Longtext longtext;

    /** Budget, null for none. */
    private Double budget;

    /** Actual budget, the sum of the hours of the messages. */
    private Double abudget;

    /** Deadline. */
    private Timestamp deadline;

    /** Date of closing. */
    private Timestamp closedate;

    /** Date of creation. */
    private Timestamp submitdate;

    /** Date of the last change. */
    private Timestamp updatedate;

    /** Task number. */
    private String number;

    /** Category. */
    private Category category;

    /** State. */
    private Status status;

    /** Resolution. */
    private Resolution resolution;

    /** Priority. */
    private Priority priority;

    /** Parent task, null for the root. */
    private Task parent;

    /** Creator. */
    private User submitter;

    /** Handler. */
    private User handler;

    /**
     * Empty constructor for Hibernate.
     */
    public Task() {
    }

    /**
     * Makes a new row with the given fields.
     */
    public Task(String id, String name, Category category, Status status, Resolution resolution, User submitter, User handler, Task parent) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.status = status;
        this.resolution = resolution;
        this.submitter = submitter;
        this.handler = handler;
        this.parent = parent;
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

    public String getShortname() {
        return shortname;
    }

    public void setShortname(String shortname) {
        this.shortname = shortname;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Longtext getLongtext() {
        return longtext;
    }

    public void setLongtext(Longtext longtext) {
        this.longtext = longtext;
    }

    public Double getBudget() {
        return budget;
    }

    public void setBudget(Double budget) {
        this.budget = budget;
    }

    public Double getAbudget() {
        return abudget;
    }

    public void setAbudget(Double abudget) {
        this.abudget = abudget;
    }

    public Timestamp getDeadline() {
        return deadline;
    }

    public void setDeadline(Timestamp deadline) {
        this.deadline = deadline;
    }

    public Timestamp getClosedate() {
        return closedate;
    }

    public void setClosedate(Timestamp closedate) {
        this.closedate = closedate;
    }

    public Timestamp getSubmitdate() {
        return submitdate;
    }

    public void setSubmitdate(Timestamp submitdate) {
        this.submitdate = submitdate;
    }

    public Timestamp getUpdatedate() {
        return updatedate;
    }

    public void setUpdatedate(Timestamp updatedate) {
        this.updatedate = updatedate;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public void setResolution(Resolution resolution) {
        this.resolution = resolution;
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public Task getParent() {
        return parent;
    }

    public void setParent(Task parent) {
        this.parent = parent;
    }

    public User getSubmitter() {
        return submitter;
    }

    public void setSubmitter(User submitter) {
        this.submitter = submitter;
    }

    public User getHandler() {
        return handler;
    }

    public void setHandler(User handler) {
        this.handler = handler;
    }

    /**
     * Length over which getTaskNameCutted cuts the name.
     */
    private static final int CUT_LENGTH = 40;

    /**
     * Returns the name cut to CUT_LENGTH characters, with "..." appended when it was cut.
     */
    public String getTaskNameCutted() {
        if (name == null || name.length() <= CUT_LENGTH) return name;
        return name.substring(0, CUT_LENGTH) + "...";
    }

    /**
     * Tasks are equal when their ids are.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Task) || id == null) return false;
        return id.equals(((Task) o).getId());
    }

    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
