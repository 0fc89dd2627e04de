// Stand-in for Google Play services (not served for support-library apps): answers `status`, SUCCESS (the map path runs)
// unless a test sets it to another ConnectionResult code to run the path without Play services, and back after.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GooglePlayServicesUtil {

    public static int status = ConnectionResult.SUCCESS;

    public static int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    // 利用者が直せるエラーはない
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play開発者サービスを利用できません。")
                .setOnCancelListener(cancelListener)
                .create();
    }
}
