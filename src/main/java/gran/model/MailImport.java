package gran.model;

import java.io.Serializable;

/**
 * Rule importing incoming mails into a task.
 */
public class MailImport implements Serializable {

    /** Identifier. */
    private String id;

    /** Keywords looked for. */
    private String keywords;

    /** Where the keywords are looked for. */
    private Integer searchIn;

    /** Category of the created tasks. */
    private Category category;

    /** Task the rule belongs to. */
    private Task task;

    /**
     * Empty constructor for Hibernate.
     */
    public MailImport() {
    }

    /**
     * Makes a new row with the given fields.
     */
    public MailImport(String id, String keywords, Integer searchIn, Category category, Task task) {
        this.id = id;
        this.keywords = keywords;
        this.searchIn = searchIn;
        this.category = category;
        this.task = task;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public Integer getSearchIn() {
        return searchIn;
    }

    public void setSearchIn(Integer searchIn) {
        this.searchIn = searchIn;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }
}
