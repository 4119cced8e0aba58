/*
 * Carries one filter subscription across the SOAP boundary as a plain bean: the public no-argument
 * constructor and the get/set pairs make each field a property a bean serializer can read and
 * write, and no method checks, converts or derives any value.
 */
package com.vallalio.soap.bean;

import java.io.Serializable;

/**
 * A filter subscription as the SOAP service sends it, filled by SecuredSubscriberBean.getSOAP.
 * Dates are milliseconds: -1 when not set, 0 when the session may not see them.
 */
public class SubscriberBean implements Serializable {

    private String filterId;
    private String id;
    /**
     * Boxed, so unlike the long dates it can hold null; the setter stores whatever it is given.
     */
    private Integer interval;
    /**
     * A new bean holds 0 here and in the other two dates until a setter runs, which under the
     * class rule reads as hidden, so code filling the bean must set -1 itself for an unset date.
     */
    private long nextrun;
    private long startdate;
    private long stopdate;
    private String taskId;
    private String userId;

    public SubscriberBean() {
    }

    public String getFilterId() {
        return filterId;
    }

    public void setFilterId(String filterId) {
        this.filterId = filterId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public long getNextrun() {
        return nextrun;
    }

    public void setNextrun(long nextrun) {
        this.nextrun = nextrun;
    }

    public long getStartdate() {
        return startdate;
    }

    public void setStartdate(long startdate) {
        this.startdate = startdate;
    }

    public long getStopdate() {
        return stopdate;
    }

    public void setStopdate(long stopdate) {
        this.stopdate = stopdate;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
