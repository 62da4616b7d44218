/*
 * Server reply carrying ok and a token string at its top level.
 */
package com.welrarex.middleware.bean;

public class OsTokenResult extends OsBaseResult {
    public String token;
}
