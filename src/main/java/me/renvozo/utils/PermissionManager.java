package me.renvozo.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import me.renvozo.interfaces.OnPermissionRequestListener;

/**
 * Checks runtime permissions and hands each request back to the screen, which asks for it or explains it.
 */
public class PermissionManager {
    private Activity mActivity;
    private OnPermissionRequestListener mListener;

    public PermissionManager(Activity activity, OnPermissionRequestListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    public boolean isPermissionGranted(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || mActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // Tells the listener whether the user has denied this permission before
    public void requestPermission(String permission, int requestCode) {
        boolean isPermissionDeniedBefore = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && mActivity.shouldShowRequestPermissionRationale(permission);
        mListener.onPermissionRequest(permission, isPermissionDeniedBefore, requestCode);
    }
}
