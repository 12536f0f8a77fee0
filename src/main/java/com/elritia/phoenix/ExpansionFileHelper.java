/*
 * Reports whether the app's main expansion file for the installed version code exists and can be
 * read on external storage, and runs the read-storage permission request needed to see it.
 * update() is polled and returns one of the ACCESS_ codes. permissionResult() must be called when
 * the request's answer arrives so that polling can move on. The progress of the request is held in
 * two static flags shared by these calls, so it lasts for the process rather than for one
 * activity.
 */
package com.elritia.phoenix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;

public class ExpansionFileHelper {

    /**
     * Results of update(); these four values are the only ones it returns.
     */
    public static final int ACCESS_PERMITTED_FOUND = 0;
    public static final int ACCESS_PERMITTED_NOT_FOUND = 1;
    public static final int ACCESS_PERMISSION_REQUESTING = 2;
    public static final int ACCESS_NOT_PERMITTED = 3;

    /**
     * Request code passed with the permission request so its result can be matched to it.
     */
    public static final int GOOGLE_REQUEST_READ_EXTERNAL_STORAGE = 32496;

    /**
     * sRequesting stays true from the rationale dialog, or the request, until a permission result
     * arrives. sRequested stays true after the first result.
     */
    private static boolean sRequesting = false;
    private static boolean sRequested = false;

    /**
     * Meant to be polled. When permission is granted but the file is missing, this returns
     * ACCESS_PERMITTED_NOT_FOUND. The request is made from the rationale dialog when one is due,
     * else straight away the first time, as no rationale is due before the first request.
     */
    public static int update() {
        int value = ACCESS_PERMITTED_NOT_FOUND;

        if (getExpansionFileExists()) {
            value = ACCESS_PERMITTED_FOUND;
        } else if (!isPermissionGranted()) {
            if (sRequesting) {
                value = ACCESS_PERMISSION_REQUESTING;
            } else if (shouldShowPermissionRationale()) {
                sRequesting = true;
                showPermissionRationale();
                value = ACCESS_PERMISSION_REQUESTING; // Still waiting for user input
            } else if (!sRequested) {
                sRequesting = true;
                requestPermission();
                value = ACCESS_PERMISSION_REQUESTING;
            } else {
                value = ACCESS_NOT_PERMITTED;
            }
        }
        return value;
    }

    /**
     * The arguments are ignored. The next update() checks the permission again. Because sRequested
     * is now set, a denial then yields ACCESS_NOT_PERMITTED.
     */
    public static void permissionResult(String[] permissions, int[] grantResults) {
        sRequested = true;
        sRequesting = false;
    }

    /**
     * A file that exists but cannot be read counts as missing.
     */
    private static boolean getExpansionFileExists(boolean main, int version) {
        boolean result = false;
        String expansionFilename = getExpansionFilePath(main, version);
        if (expansionFilename != null) {
            File f = new File(expansionFilename);
            result = f.exists() && f.canRead();
        }
        return result;
    }

    /**
     * Only the main file for the installed versionCode is checked; a failed package lookup is
     * treated as not found.
     */
    private static boolean getExpansionFileExists() {
        boolean result = false;

        Application application = DCCore.getInstance().getApplication();
        PackageManager manager = application.getPackageManager();
        String packageName = application.getPackageName();
        PackageInfo info = null;

        try {
            info = manager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (info != null) {
            int apkVersion = info.versionCode;
            result = getExpansionFileExists(true, apkVersion);
        }

        return result;
    }

    /**
     * E.g. main file, version 12, package a.b gives <external
     * storage>/Android/obb/a.b/main.12.a.b.obb.
     */
    private static String getExpansionFilePath(boolean main, int version) {
        return getOBBDirectory()
            + (main ? "main." : "patch.")
            + version
            + "."
            + getPackageName()
            + ".obb";
    }

    private static String getPackageName() {
        Application application = DCCore.getInstance().getApplication();
        return application.getPackageName();
    }

    private static String getOBBDirectory() {
        String mainPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        return mainPath + File.separator + "Android" + File.separator + "obb" + File.separator + getPackageName() + File.separator;
    }

    /**
     * Before API 23 the permission is granted at install, so it is reported as granted.
     */
    private static boolean isPermissionGranted() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity activity = DCCore.getInstance().getActivity();
            int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        return granted;
    }

    /**
     * Once a result has arrived the rationale is never shown again, so a later denial makes
     * update() fall through to ACCESS_NOT_PERMITTED instead of asking again.
     */
    private static boolean shouldShowPermissionRationale() {
        if (sRequested) {
            return false;
        }
        Activity activity = DCCore.getInstance().getActivity();
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static void requestPermission() {
        Activity activity = DCCore.getInstance().getActivity();
        ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, GOOGLE_REQUEST_READ_EXTERNAL_STORAGE);
    }

    /**
     * The dialog is built on the UI thread and cannot be cancelled, so pressing OK, which makes
     * the request, is the only way out while sRequesting stays true.
     */
    private static void showPermissionRationale() {
        Activity activity = DCCore.getInstance().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle("Permission Required");
                alert.setMessage("Storage access is required to access additional data for this app.");
                alert.setCancelable(false);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        requestPermission();
                    }
                });
                final AlertDialog dialog = alert.create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }
}
