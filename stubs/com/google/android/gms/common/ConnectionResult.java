/* Stand-in for Google Play services' ConnectionResult (stubs/): the availability code the project compares. */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
