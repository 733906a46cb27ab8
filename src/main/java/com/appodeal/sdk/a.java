/*
 * Holds one shared, fixed Date built from a constant millisecond count.
 */
package com.appodeal.sdk;

import java.util.Date;

public final class a {

    public static final Date a = new Date(1629453265388L);
}
