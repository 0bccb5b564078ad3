/*
 * Holds the type string of a coupon in one mutable field.
 */
package com.mineTro.vrcameraphone.model.users;

public class Coupon {
    String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
