/*
 * Holds one user account as a plain serializable record with no logic: each getter returns its
 * field and each setter replaces it, with no check or conversion. A user points to its manager,
 * the single link that builds the user tree, and holds references to its personal status, mailing
 * type and default project task. The five-argument constructor fills only id, login, name, status
 * and manager.
 */
package gran.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * User account; users form a tree through their managers.
 */
public class User implements Serializable {

    /** Identifier. */
    private String id;

    /** Login. */
    private String login;

    /** MD5 hex of the password. */
    private String password;

    /** Real name. */
    private String name;

    /** Status. */
    private Prstatus prstatus;

    /** Manager, null for the root user. */
    private User manager;

    /** Company. */
    private String company;

    /** Language of the interface. */
    private String locale;

    /** Time zone. */
    private String timezone;

    /** Mailing type. */
    private EmailType emailType;

    /** 1 active, 0 locked. */
    private Integer active;

    /** How many child users the user may create. */
    private Integer childAllowed;

    /** Phone. */
    private String tel;

    /** E-mail address. */
    private String email;

    /** SMS e-mail address. */
    private String smsmail;

    /** Project filled in automatically. */
    private Task defaultProject;

    /** End of validity of the account. */
    private Timestamp expireDate;

    /** Time of the last logon. */
    private Timestamp lastVisited;

    /**
     * Empty constructor for Hibernate.
     */
    public User() {
    }

    /**
     * Makes a new row with the given fields.
     */
    public User(String id, String login, String name, Prstatus prstatus, User manager) {
        // Password, active, childAllowed, contact fields, dates and the other references stay null
        // until their setters run.
        this.id = id;
        this.login = login;
        this.name = name;
        this.prstatus = prstatus;
        this.manager = manager;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Stores the given string as is; no hashing happens here, so callers pass the value already in
     * its stored form.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Prstatus getPrstatus() {
        return prstatus;
    }

    public void setPrstatus(Prstatus prstatus) {
        this.prstatus = prstatus;
    }

    public User getManager() {
        return manager;
    }

    /**
     * This is the only link between users: a user keeps no list of its children, so subordinates
     * are found through their own manager references.
     */
    public void setManager(User manager) {
        this.manager = manager;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public EmailType getEmailType() {
        return emailType;
    }

    public void setEmailType(EmailType emailType) {
        this.emailType = emailType;
    }

    /**
     * Null when never set, as after the five-argument constructor, so unboxing the result needs a
     * null check first.
     */
    public Integer getActive() {
        return active;
    }

    public void setActive(Integer active) {
        this.active = active;
    }

    public Integer getChildAllowed() {
        return childAllowed;
    }

    /**
     * Stores the count as given; nothing here compares it with the number of existing children.
     */
    public void setChildAllowed(Integer childAllowed) {
        this.childAllowed = childAllowed;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSmsmail() {
        return smsmail;
    }

    public void setSmsmail(String smsmail) {
        this.smsmail = smsmail;
    }

    public Task getDefaultProject() {
        return defaultProject;
    }

    public void setDefaultProject(Task defaultProject) {
        this.defaultProject = defaultProject;
    }

    public Timestamp getExpireDate() {
        return expireDate;
    }

    /**
     * Null means no end date is stored for the account.
     */
    public void setExpireDate(Timestamp expireDate) {
        this.expireDate = expireDate;
    }

    public Timestamp getLastVisited() {
        return lastVisited;
    }

    /**
     * Holds whatever time the caller passes; nothing here sets it on logon.
     */
    public void setLastVisited(Timestamp lastVisited) {
        this.lastVisited = lastVisited;
    }
}
