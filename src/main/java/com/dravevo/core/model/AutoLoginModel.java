/*
 * Holds the XPaths of a login form's username field, password field and submit button, together
 * with the username and password to fill into them. It has no setters, so the values given to the
 * constructor are the values every getter returns.
 */
package com.dravevo.core.model;

public class AutoLoginModel {
    /**
     * These "null" and empty-string defaults are never seen, because the only constructor
     * overwrites all five fields.
     */
    private String userNameXPath = "null";
    private String passwordXPath = "null";
    private String submitBtnXPath = "null";
    private String userName = "";
    private String password = "";

    public AutoLoginModel(String userNameXPath, String passwordXPath, String submitBtnXPath, String userName, String password) {
        this.userNameXPath = userNameXPath;
        this.passwordXPath = passwordXPath;
        this.submitBtnXPath = submitBtnXPath;
        this.userName = userName;
        this.password = password;
    }


    public String getPassword() {
        return password;
    }

    public String getPasswordXPath() {
        return passwordXPath;
    }

    public String getSubmitBtnXPath() {
        return submitBtnXPath;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserNameXPath() {
        return userNameXPath;
    }
}
