/*
 * Server reply: ok plus a nested data object holding code, token and server_date.
 */
package com.welrarex.middleware.bean;

public class OsDeviceResult extends OsBaseResult {
    public Data data;

    public static class Data {
        public String code;
        public String token;
        public String server_date;
    }
}
