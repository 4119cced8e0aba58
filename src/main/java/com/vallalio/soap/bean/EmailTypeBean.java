package com.vallalio.soap.bean;

import java.io.Serializable;

/**
 * An e-mail type as the SOAP service sends it, filled by SecuredEmailTypeBean.getSOAP; the
 * content type is given by its id.
 */
public class EmailTypeBean implements Serializable {

    private String id;
    private String name;
    private String typeId;
    private String userId;

    public EmailTypeBean() {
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

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
