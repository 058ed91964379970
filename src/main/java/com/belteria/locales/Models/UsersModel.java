/*
 * Holds one user's fields, set once through the constructor and then read only through getters, so
 * changing a value means building a new instance. firstName and gender are stored but have no
 * getter here.
 */
package com.belteria.locales.Models;

/**
 * A user record from users/<uid>, as the users grid and the inbox show it.
 */
public class UsersModel {
    private String userName, firstName, country, gender, city, userId, image, interestedIn, email;
    private Boolean onlineOrOffline;

    /**
     * Nine of the ten parameters are Strings, so arguments in the wrong order still compile and
     * simply land in the wrong field; onlineOrOffline is a boxed Boolean and can be null.
     */
    public UsersModel(String userName, String firstName, String country, String gender, String city, String userId, String image, String interestedIn, String email, Boolean onlineOrOffline) {
        this.userName = userName;
        this.firstName = firstName;
        this.country = country;
        this.gender = gender;
        this.city = city;
        this.userId = userId;
        this.image = image;
        this.interestedIn = interestedIn;
        this.email = email;
        this.onlineOrOffline = onlineOrOffline;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserImage() {
        return image;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserCity() {
        return city;
    }

    public String getUserCountry() {
        return country;
    }

    public String getUserEmail() {
        return email;
    }

    public String getUserInterestedIn() {
        return interestedIn;
    }

    /**
     * Returns the boxed value; unboxing a null into a boolean would throw a NullPointerException.
     */
    public Boolean getOnlineOrOffline() {
        return onlineOrOffline;
    }
}
