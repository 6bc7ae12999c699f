/*
 * The four states getPermissionStatus reports for a runtime permission.
 */
package com.privirix.sdk;

public enum QCPermissionStatus {
	PERMISSION_NOT_DETERMINED,
	PERMISSION_GRANTED,
	PERMISSION_DENIED,
	PERMISSION_DISABLED,
}
