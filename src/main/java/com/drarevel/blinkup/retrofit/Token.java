package com.drarevel.blinkup.retrofit;

/**
 * A set-up token and the plan it belongs to.
 */
public class Token {
    public String id;
    public String plan_id;
}
