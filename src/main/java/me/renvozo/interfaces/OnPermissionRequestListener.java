/*
 * Callback asked to request a permission, noting any earlier denial.
 */
package me.renvozo.interfaces;

public interface OnPermissionRequestListener {
	void onPermissionRequest(String permission, boolean isPermissionDeniedBefore, int requestCode);
}
