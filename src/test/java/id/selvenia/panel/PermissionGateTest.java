/*
 * Checks the permission gate MainActivity puts on fine location, coarse location and camera. The
 * gate asks under code 9101 at launch and shows a dialog that cannot be cancelled after a denial.
 * After a permanent denial it links to the app's settings, and it runs again on resume and back
 * while anything is missing. answer() stands in for the system popup by calling
 * onRequestPermissionsResult directly. canStillAsk() marks the denial as one the app may ask about
 * again; without it the tests see the settings path. click() idles the looper so the posted
 * reaction has happened before the assertions.
 */
package id.selvenia.panel;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PermissionGateTest {
    private static final String[] PERMISSIONS = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA};

    private ActivityController<? extends Activity> controller;
    private MainActivity app;

    @Before
    public void start() throws Exception {
        controller = Start.launch();
        app = (MainActivity) controller.get();
    }

    /** The system popup's answer: all three granted, or all denied. */
    private void answer(boolean grant) {
        int[] results = new int[PERMISSIONS.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The shadow application is granted as well, so a later check of the real permission state
        // sees the grant and not only the result array.
        if (grant) shadowOf(app.getApplication()).grantPermissions(PERMISSIONS);
        app.onRequestPermissionsResult(9101, PERMISSIONS, results);
    }

    private PermissionsRequest lastRequest() {
        return shadowOf(app).getLastRequestedPermission();
    }

    private void canStillAsk() {
        for (String permission : PERMISSIONS)
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startAsksForAllThreeAndAFullGrantLetsTheAppBe() {
        assertEquals(9101, lastRequest().requestCode);
        assertArrayEquals(PERMISSIONS, lastRequest().requestedPermissions);
        answer(true);
        // A resume after a full grant must show no dialog. Back then finishes the activity instead
        // of running the gate again.
        controller.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    @Test
    public void aDenialOpensADialogThatCannotBeCancelledAndWhoseButtonsAskAgain() {
        canStillAsk();
        // Both buttons get the same checks, and each pass starts with a fresh denial so that a new
        // dialog appears.
        for (int button : new int[] {BUTTON_POSITIVE, BUTTON_NEGATIVE}) {
            answer(false);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Izin wajib belum lengkap", shadowOf(dialog).getTitle().toString());
            assertFalse(shadowOf(dialog).isCancelable());
            assertEquals("Izinkan", dialog.getButton(BUTTON_POSITIVE).getText().toString());
            assertEquals("Coba lagi", dialog.getButton(BUTTON_NEGATIVE).getText().toString());
            PermissionsRequest before = lastRequest();
            click(dialog, button);
            // assertNotSame compares request objects, so any new request counts, even one for the
            // same permissions.
            assertNotSame(before, lastRequest());
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void aPermanentDenialSendsToSettingsAndNeverStacksDialogs() {
        // canStillAsk() is not called here, so the rationale is false and the denial is treated as
        // permanent.
        answer(false);
        controller.pause().resume();
        // The resume would run the gate again, and a count of one proves that no second dialog was
        // stacked on the first.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Buka Pengaturan", dialog.getButton(BUTTON_POSITIVE).getText().toString());
        click(dialog, BUTTON_POSITIVE);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The URI is built from the app's package name, so that is the package the settings screen
        // opens for.
        assertEquals("package:id.selvenia.panel", settings.getDataString());
    }

    @Test
    public void backAndResumeRunTheGateAgainWhileAnythingIsMissing() {
        canStillAsk();
        answer(false);
        PermissionsRequest before = lastRequest();
        controller.pause().resume();
        // Resuming while the dialog is still showing must not send a new request.
        assertSame(before, lastRequest());
        click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEGATIVE);
        before = lastRequest();
        controller.pause().resume();
        assertNotSame(before, lastRequest());
        before = lastRequest();
        app.onBackPressed();
        assertNotSame(before, lastRequest());
        assertFalse(app.isFinishing());
    }
}
