/*
 * Checks ExpansionFileHelper.update() through the expansion-file permission flow on a launched
 * game. Once read access is granted, update() reports whether the file is found. A new user gets
 * one request. When Android asks for a rationale, a dialog comes before the request. Each denial
 * ends in ACCESS_NOT_PERMITTED.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.elritia.game.GameNative;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

public class ExpansionTest extends PhoenixTestCase {
    private static final String PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;

    // The helper keeps what it asked in static fields: each test is a new run of the game.
    @Before
    public void newRun() throws Exception {
        // Both flags are static, so without clearing them a request made in one test would still
        // count as made in the next.
        for (String name : new String[]{ "sRequesting", "sRequested" }) {
            Field field = ExpansionFileHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
    }

    @Test
    public void mainExpansionFileIsFoundOrNot() throws Exception {
        start();
        shadowOf(mActivity).grantPermissions(PERMISSION);
        // Access is granted but no file exists yet, so update() reports the permission without a
        // file.
        assertEquals(ExpansionFileHelper.ACCESS_PERMITTED_NOT_FOUND, ExpansionFileHelper.update());

        File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.elritia.phoenix");
        assertTrue(folder.mkdirs());
        // An empty file with this name, in the package's obb folder on external storage, is enough
        // for update() to report the file found.
        assertTrue(new File(folder, "main.1.com.elritia.phoenix.obb").createNewFile());
        assertEquals(ExpansionFileHelper.ACCESS_PERMITTED_FOUND, ExpansionFileHelper.update());
    }

    @Test
    public void newUserIsAskedForThePermission() throws Exception {
        start();
        shadowOf(mActivity).denyPermissions(PERMISSION);

        assertEquals(ExpansionFileHelper.ACCESS_PERMISSION_REQUESTING, ExpansionFileHelper.update());
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        // The request uses the code that DCCore checks, which is how permissionResult() reaches
        // ExpansionFileHelper.
        assertEquals(ExpansionFileHelper.GOOGLE_REQUEST_READ_EXTERNAL_STORAGE, request.requestCode);

        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{ PackageManager.PERMISSION_DENIED });
        assertEquals(ExpansionFileHelper.ACCESS_NOT_PERMITTED, ExpansionFileHelper.update());
    }

    @Test
    public void deniedPermissionIsAskedForOnceAfterTheRationale() throws Exception {
        start();
        shadowOf(mActivity).denyPermissions(PERMISSION);
        shadowOf(mActivity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, true);

        assertEquals(ExpansionFileHelper.ACCESS_PERMISSION_REQUESTING, ExpansionFileHelper.update());
        // Idles the game so the rationale dialog gets shown.
        GameNative.idle();
        AlertDialog rationale = (AlertDialog)ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        // While the dialog is open, update() still reports the request as pending.
        assertEquals(ExpansionFileHelper.ACCESS_PERMISSION_REQUESTING, ExpansionFileHelper.update());

        // Accepting the rationale is what makes the helper send the permission request.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameNative.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(ExpansionFileHelper.GOOGLE_REQUEST_READ_EXTERNAL_STORAGE, request.requestCode);
        assertEquals(ExpansionFileHelper.ACCESS_PERMISSION_REQUESTING, ExpansionFileHelper.update());

        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{ PackageManager.PERMISSION_DENIED });
        // After this second denial, update() stops reporting a pending request.
        assertEquals(ExpansionFileHelper.ACCESS_NOT_PERMITTED, ExpansionFileHelper.update());
    }
}
