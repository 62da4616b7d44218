/*
 * Base of the server reply beans, holding the ok flag they inherit.
 */
package com.welrarex.middleware.bean;

public class OsBaseResult {
    public boolean ok;
}
