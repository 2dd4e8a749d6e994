/*
 * Boots the app in Robolectric the way a launcher would and saves a PNG of its first screen. start
 * resolves the launcher activity through the package manager, builds it through its whole
 * lifecycle, hands it to answerPermissionDialog and then to writeScreenshot. Both helpers drain
 * the main looper first, so posted work and dialogs have settled before they look at the window.
 */
package com.galdanix.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: `mvn -B test -Dtest=AppStart`. Starts the launcher activity that the manifest names,
 * answers the storage-permission dialog as a user would, lets the main looper run and writes
 * target/screenshots/home.png of the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The intent is limited to the app's own package, so resolveActivity picks the app's
        // launcher entry; if nothing matches, info is null and the next line throws.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
        // Names the component explicitly, so the built activity receives an intent that names
        // itself, as a real launch does.
        launch.setClassName(context, info.activityInfo.name);
        // setup() runs create, start and resume and makes the window visible, so the decor view
        // exists when the screenshot is drawn.
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        answerPermissionDialog(activity);
        // Runs whatever the permission result posted before the screen is captured.
        shadowOf(Looper.getMainLooper()).idle();
        writeScreenshot(activity, new File("target/screenshots/home.png"));
    }

    static void answerPermissionDialog(Activity activity) {
        // The dialog may be shown by posted work, so the looper is drained before the latest
        // dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing androidx AlertDialog is answered; any other dialog, a dismissed one or no
        // dialog leaves the activity untouched.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric records a permission request instead of showing a system prompt, so the
            // result has to be delivered by hand.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null) {
                // Granting in the shadow application makes later permission checks succeed, which
                // matches the results sent below.
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                // Each requested permission gets PERMISSION_GRANTED; for two permissions, results
                // is {0, 0}.
                int[] results = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
        }
    }

    static void writeScreenshot(Activity activity, File file) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // Width and height are clamped to at least 1 because createBitmap throws on a zero size,
        // which a decor view that was never laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Creates target/screenshots if it is missing; the return value is ignored, so a failure
        // surfaces as the FileOutputStream error below.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect; try-with-resources closes the
            // stream.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
