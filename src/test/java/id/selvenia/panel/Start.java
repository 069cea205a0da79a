package id.selvenia.panel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app with Robolectric as the device, doing the host's part and no more: the device
 * gets a WebView, the launcher activity is resolved from the manifest's MAIN/LAUNCHER intent and
 * started, and the main looper idles so the steps that onCreate posts run. Not part of the default
 * test run; the README starts it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> app = Robolectric.buildActivity(launcher, intent).setup();
        ShadowLooper.idleMainLooper();
        return app;
    }

    @Test
    public void start() throws ClassNotFoundException {
        MainActivity app = (MainActivity) launch().get();
        System.out.println("Bridge WebView loaded: " + app.getBridge().getWebView().getUrl());
        System.out.println("Permissions asked for: "
                + String.join(", ", shadowOf(app).getLastRequestedPermission().requestedPermissions));
    }
}
