/*
 * Plain JSON bean for an AirPortal account: Jackson reads and writes it through the getters and
 * setters, and skips any field the service sends that the bean lacks.
 */
package com.alrevel.mobilemeter.airportal;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An AirPortal account as WebUtils sends and receives it. The email address serves as the
 * username.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {
    private String firstName;
    private String lastName;
    private String username;
    /**
     * createUser posts this as part of the bean and then passes it to login.
     */
    private String password;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Kept out of the JSON; a null part prints as "null", so a missing last name gives "First
     * null".
     */
    @JsonIgnore
    public String getFullName() {
        return firstName + " " + lastName;
    }
}
