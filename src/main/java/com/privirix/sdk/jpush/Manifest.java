/*
 * Exposes the JPush message permission name as a string constant.
 */
package com.privirix.sdk.jpush;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.privirix.slimegogogo.permission.JPUSH_MESSAGE";
  }
}
