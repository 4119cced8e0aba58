package com.vallalio.soap.bean;

import java.io.Serializable;

/**
 * One page of a user list as the SOAP service sends it (User.getUserList): the paging state of
 * the slider and the users of the page.
 */
public class UserSliderBean implements Serializable {

    private String id;
    private String keyword;
    private int page;
    private int pageSize;
    private String sortOrder;
    private UserBean[] users;

    public UserSliderBean() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public UserBean[] getUsers() {
        return users;
    }

    public void setUsers(UserBean[] users) {
        this.users = users;
    }
}
