/*
 * Carries one task across the SOAP boundary as a plain bean: the public no-argument constructor
 * and the get/set pairs make each of the twenty fields a property a bean serializer can read and
 * write. Every getter returns its field as stored and every setter overwrites it, with no check or
 * derived value, so the meaning of each value rests entirely on the code that fills the bean.
 */
package com.vallalio.soap.bean;

import java.io.Serializable;

/**
 * A task as the SOAP service sends it, filled by SecuredTaskBean.getSOAP. Dates are milliseconds,
 * -1 when absent or hidden; hidden ids and texts are null.
 */
public class TaskBean implements Serializable {

    /**
     * Both amounts are boxed Double, so either can be null, while the dates are primitive long and
     * always hold a number.
     */
    private Double abudget;
    private Double budget;
    private String categoryId;
    /**
     * A new bean holds 0 in each of the four dates until set, not -1, so code filling it must
     * write -1 itself where a date is absent or hidden.
     */
    private long closedate;
    private long deadline;
    private String description;
    /**
     * Related objects such as the handler, parent, priority or workflow are held only as id
     * strings, so a receiver looks each one up on its own; the bean keeps no link to them.
     */
    private String handlerId;
    private String id;
    private String name;
    /**
     * Stored apart from name: setting name leaves this field as it was, so the two change only
     * when each setter is called.
     */
    private String nameCutted;
    private String number;
    private String parentId;
    private String priorityId;
    private String resolutionId;
    private String shortname;
    private String statusId;
    private long submitdate;
    private String submitterId;
    private long updatedate;
    private String workflowId;

    public TaskBean() {
    }

    public Double getAbudget() {
        return abudget;
    }

    public void setAbudget(Double abudget) {
        this.abudget = abudget;
    }

    public Double getBudget() {
        return budget;
    }

    public void setBudget(Double budget) {
        this.budget = budget;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public long getClosedate() {
        return closedate;
    }

    public void setClosedate(long closedate) {
        this.closedate = closedate;
    }

    public long getDeadline() {
        return deadline;
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHandlerId() {
        return handlerId;
    }

    public void setHandlerId(String handlerId) {
        this.handlerId = handlerId;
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

    public String getNameCutted() {
        return nameCutted;
    }

    public void setNameCutted(String nameCutted) {
        this.nameCutted = nameCutted;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getPriorityId() {
        return priorityId;
    }

    public void setPriorityId(String priorityId) {
        this.priorityId = priorityId;
    }

    public String getResolutionId() {
        return resolutionId;
    }

    public void setResolutionId(String resolutionId) {
        this.resolutionId = resolutionId;
    }

    public String getShortname() {
        return shortname;
    }

    public void setShortname(String shortname) {
        this.shortname = shortname;
    }

    public String getStatusId() {
        return statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public long getSubmitdate() {
        return submitdate;
    }

    public void setSubmitdate(long submitdate) {
        this.submitdate = submitdate;
    }

    public String getSubmitterId() {
        return submitterId;
    }

    public void setSubmitterId(String submitterId) {
        this.submitterId = submitterId;
    }

    public long getUpdatedate() {
        return updatedate;
    }

    public void setUpdatedate(long updatedate) {
        this.updatedate = updatedate;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }
}
