/*
 * Carries one user across the SOAP boundary as a plain bean: the public no-argument constructor
 * and the get/set pairs make each of the sixteen fields a property a bean serializer can read and
 * write, and no method checks, converts or derives a value.
 */
package com.vallalio.soap.bean;

import java.io.Serializable;

/**
 * A user as the SOAP service sends it, filled by SecuredUserBean.getSOAP. Dates are milliseconds,
 * -1 when absent or hidden; hidden fields are null.
 */
public class UserBean implements Serializable {

    /**
     * Boxed, so it can be null, unlike the two long dates; no range is checked here.
     */
    private Integer active;
    private String company;
    private String defaultProjectId;
    private String email;
    private String emailTypeId;
    /**
     * A new bean holds 0 in this and lastVisited until set, not -1, so code filling it must write
     * -1 itself where a date is absent or hidden.
     */
    private long expireDate;
    private String id;
    private long lastVisited;
    /**
     * Locale and timezone are kept as plain strings; nothing here parses or checks them, so any
     * value passes through unchanged.
     */
    private String locale;
    private String login;
    /**
     * The manager, default project and e-mail type are held only as id strings, with no link to
     * the objects themselves.
     */
    private String managerId;
    private String name;
    private String prstatusId;
    private String smsmail;
    private String tel;
    private String timezone;

    public UserBean() {
    }

    public Integer getActive() {
        return active;
    }

    public void setActive(Integer active) {
        this.active = active;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getDefaultProjectId() {
        return defaultProjectId;
    }

    public void setDefaultProjectId(String defaultProjectId) {
        this.defaultProjectId = defaultProjectId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmailTypeId() {
        return emailTypeId;
    }

    public void setEmailTypeId(String emailTypeId) {
        this.emailTypeId = emailTypeId;
    }

    public long getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(long expireDate) {
        this.expireDate = expireDate;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getLastVisited() {
        return lastVisited;
    }

    public void setLastVisited(long lastVisited) {
        this.lastVisited = lastVisited;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrstatusId() {
        return prstatusId;
    }

    public void setPrstatusId(String prstatusId) {
        this.prstatusId = prstatusId;
    }

    public String getSmsmail() {
        return smsmail;
    }

    public void setSmsmail(String smsmail) {
        this.smsmail = smsmail;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }
}
