/*
 * Gates the app behind location and camera permissions, answers WebView HTTP authentication with
 * credentials remembered per host, and exposes a JavaScript print bridge, all layered on the
 * Capacitor bridge activity. onCreate posts three setup steps to the main looper so they run after
 * onCreate returns; the two that need the bridge WebView retry every 300 ms until it exists. The
 * permission path runs ensureGate, the system request, onRequestPermissionsResult and a blocking
 * dialog, with gateShowing keeping dialogs from stacking. Auth requests queue in pendingAuth
 * behind a single login dialog, and printing loads HTML into a detached WebView whose finished
 * load opens the system print dialog.
 */
package id.selvenia.panel;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.Settings;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BridgeActivity {

    /**
     * Request code checked in onRequestPermissionsResult so results of permission requests made
     * elsewhere in the bridge are ignored here.
     */
    private static final int REQ_PERMS = 9101;
    private static final String[] REQUIRED_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA
    };

    // Menandai apakah popup izin sistem sudah pernah dipanggil sejak activity dibuat.
    private boolean everAsked = false;
    /**
     * True only while the dialog from showForceDialog is up; every button, any dismissal and a
     * full grant clear it, and onResume and showForceDialog read it so a second dialog is never
     * opened over the first.
     */
    private boolean gateShowing = false;
    // Dialog izin wajib terakhir, supaya ditutup begitu semua izin sudah lengkap.
    private AlertDialog gateDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gate izin Lokasi/Kamera.
        new Handler(Looper.getMainLooper()).post(this::ensureGate);
        // Auth HTTP (Basic/Digest) — kredensial disimpan permanen.
        new Handler(Looper.getMainLooper()).post(this::installHttpAuthHandler);
        // Jembatan cetak native untuk JS
        new Handler(Looper.getMainLooper()).post(this::installPrintBridge);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Kalau izin masih belum lengkap (mis. user di-"coba lagi" setelah start app), tetap pancing gate.
        // Saat start, onResume jalan sebelum gate yang di-post dari onCreate; permintaan pertama
        // diserahkan ke gate itu, supaya dialog izin tidak muncul sebelum user menjawab popup sistem.
        // Kalau izin sudah lengkap (mis. diaktifkan lewat Pengaturan) gate juga dijalankan, untuk
        // menutup dialog yang masih tampil.
        if (everAsked && (!gateShowing || hasRequiredPermissions())) ensureGate();
    }

    @Override
    public void onBackPressed() {
        // Blokir back supaya layar tanpa izin tidak bisa dilewati. Kalau semua izin
        // sudah lengkap, back berfungsi normal (perilaku bawaan Capacitor).
        if (!hasRequiredPermissions()) {
            ensureGate();
            return;
        }
        super.onBackPressed();
    }

    // ====== Gate izin ======

    private boolean hasRequiredPermissions() {
        // All three permissions must be granted; a single missing one returns false, so granting
        // location alone still keeps the gate shut.
        for (String perm : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    // Sebuah izin dianggap ditolak permanen jika:
    //  - tidak lolos checkSelfPermission, DAN
    //  - shouldShowRequestPermissionRationale() == false
    private boolean anyPermanentlyDenied() {
        for (String perm : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED) continue;
            // shouldShowRequestPermissionRationale is false both for permanently denied
            // permissions and for ones never requested yet, which is why ensureGate consults this
            // only after everAsked is set.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Route: all granted clears the flag and closes the dialog; the first call shows the system
     * popup; later calls show the force dialog pointing to Settings if any permission can no
     * longer be asked for, otherwise another popup.
     */
    private void ensureGate() {
        if (hasRequiredPermissions()) {
            gateShowing = false;
            if (gateDialog != null) gateDialog.dismiss();
            return;
        }
        if (!everAsked) {
            // Pertama kali: pancing popup sistem sekali.
            everAsked = true;
            requestPermissionsNow();
            return;
        }
        // Sudah pernah diminta dan masih belum lengkap.
        if (anyPermanentlyDenied()) {
            showForceDialog(true);
        } else {
            // Masih bisa ditanya ulang
            requestPermissionsNow();
        }
    }

    private void requestPermissionsNow() {
        ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQ_PERMS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_PERMS) return;
        if (hasRequiredPermissions()) {
            gateShowing = false;
            if (gateDialog != null) gateDialog.dismiss();
            return;
        }
        // User menolak di popup — tampilkan dialog izin wajib.
        showForceDialog(anyPermanentlyDenied());
    }

    private void showForceDialog(boolean needSettings) {
        // isFinishing keeps the dialog off a closing activity, and the gateShowing check makes
        // repeated calls from onResume and back presses collapse into one dialog.
        if (isFinishing() || gateShowing) return;
        gateShowing = true;
        String pesan = "Aplikasi ini memakai GPS (posisi teknisi) dan Kamera (foto pekerjaan). " +
                "Tanpa kedua izin tersebut, aplikasi tidak bisa dipakai.\n\n" +
                (needSettings
                    ? "Izin sudah ditolak permanen. Buka Pengaturan → Izin, lalu aktifkan Lokasi dan Kamera."
                    : "Tekan IZINKAN, lalu pilih Allow/Izinkan untuk Lokasi dan Kamera.");
        // Not cancelable, so back presses and outside taps cannot close it. The negative button
        // always retries the system request; for permanently denied permissions that request
        // returns a denial at once and leads back here through onRequestPermissionsResult.
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("Izin wajib belum lengkap")
                .setMessage(pesan)
                .setCancelable(false)
                .setPositiveButton(needSettings ? "Buka Pengaturan" : "Izinkan", (d, w) -> {
                    gateShowing = false;
                    if (needSettings) openAppSettings();
                    else requestPermissionsNow();
                })
                .setNegativeButton("Coba lagi", (d, w) -> {
                    gateShowing = false;
                    requestPermissionsNow();
                })
                .create();
        // Runs on any dismissal, including button clicks that close the dialog, so the next
        // ensureGate can show it again.
        dlg.setOnDismissListener(d -> gateShowing = false);
        gateDialog = dlg;
        dlg.show();
    }

    private void openAppSettings() {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI opens the Settings screen on this app's own detail page, where
            // Lokasi and Kamera can be switched on.
            i.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(i);
        } catch (Exception ignored) {}
    }

    // ====== Auth HTTP (Basic/Digest) yang disimpan ======
    // Kredensial disimpan di SharedPreferences privat aplikasi per host,
    // lalu dipakai ulang otomatis.

    private static final String AUTH_PREFS = "selvenia_http_auth";
    private boolean authDialogShowing = false;
    /**
     * Handlers that arrive while the login dialog is open wait here and are all answered together
     * with the same credentials.
     */
    private final List<HttpAuthHandler> pendingAuth = new ArrayList<>();
    /**
     * Per-host count of auth requests; saved credentials are tried automatically only while the
     * count before the current request is below 3.
     */
    private final Map<String, Integer> authAttempts = new HashMap<>();

    private void installHttpAuthHandler() {
        if (bridge == null || bridge.getWebView() == null) {
            new Handler(Looper.getMainLooper()).postDelayed(this::installHttpAuthHandler, 300);
            return;
        }
        // Subclassing BridgeWebViewClient keeps Capacitor's page handling and overrides only the
        // HTTP auth callback.
        bridge.getWebView().setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                handleHttpAuth(handler, host, realm);
            }
        });
    }

    // ====== Jembatan cetak native ======
    // Dipanggil dari JS (window.SELVENIAPrint.printHtml) — memuat HTML laporan ke
    // WebView tersembunyi lalu membuka dialog Print native (PrintManager).

    private WebView printWebView; // simpan reference agar tidak di-GC sebelum print

    private void installPrintBridge() {
        if (bridge == null || bridge.getWebView() == null) {
            new Handler(Looper.getMainLooper()).postDelayed(this::installPrintBridge, 300);
            return;
        }
        // WebView exposes injected objects to page script only after the next page load, so a page
        // loaded before this ran does not yet see window.SELVENIAPrint.
        bridge.getWebView().addJavascriptInterface(new SelveniaPrintBridge(), "SELVENIAPrint");
    }

    private class SelveniaPrintBridge {
        @JavascriptInterface
        public void printHtml(String html, String baseUrl) {
            // JavascriptInterface methods are called on a WebView background thread, so the print
            // work, which creates a WebView, is moved to the UI thread.
            runOnUiThread(() -> doNativePrint(html, baseUrl));
        }

        @JavascriptInterface
        public boolean isAvailable() { return true; }
    }

    private void doNativePrint(String html, String baseUrl) {
        if (html == null || html.trim().isEmpty()) return;
        // With no base URL given, the main WebView's current URL is used so relative image and
        // style paths in the report resolve against the page that asked for the print.
        if (baseUrl == null || baseUrl.isEmpty()) {
            baseUrl = bridge != null && bridge.getWebView() != null
                    ? bridge.getWebView().getUrl()
                    : null;
        }
        try {
            WebView wv = new WebView(MainActivity.this);
            WebSettings s = wv.getSettings();
            // Report HTML is rendered without running its scripts; images still load.
            s.setJavaScriptEnabled(false);
            s.setLoadsImagesAutomatically(true);
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                        String jobName = getString(R.string.app_name) + " Print";
                        pm.print(jobName,
                                view.createPrintDocumentAdapter(jobName),
                                new PrintAttributes.Builder()
                                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                                        .build());
                    } catch (Exception ex) {
                        Toast.makeText(MainActivity.this,
                                "Gagal membuka dialog cetak: " + ex.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
            // Each print replaces the previous reference; only the latest hidden WebView is held.
            printWebView = wv;
            // Ukuran tetap 1240x1754 piksel (proporsi A4)
            wv.measure(android.view.View.MeasureSpec.makeMeasureSpec(1240, android.view.View.MeasureSpec.EXACTLY),
                       android.view.View.MeasureSpec.makeMeasureSpec(1754, android.view.View.MeasureSpec.EXACTLY));
            wv.layout(0, 0, 1240, 1754);
            wv.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
        } catch (Exception e) {
            Toast.makeText(MainActivity.this,
                    "Gagal mencetak: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void handleHttpAuth(HttpAuthHandler handler, String host, String realm) {
        // A null or empty host maps to "default", so all such hosts share one attempt count and
        // one saved login.
        final String hostKey = host != null && !host.isEmpty() ? host : "default";
        // Example: with saved credentials, the first three requests for a host (counts 0, 1, 2)
        // are answered automatically; the fourth, at count 3, falls through to the dialog.
        int attempts = authAttempts.containsKey(hostKey) ? authAttempts.get(hostKey) : 0;
        authAttempts.put(hostKey, attempts + 1);

        String[] saved = loadAuth(hostKey);
        if (saved != null && attempts < 3) {
            handler.proceed(saved[0], saved[1]);
            return;
        }

        // Queued before the authDialogShowing check, so a request arriving while the dialog is
        // open is answered by that same dialog.
        pendingAuth.add(handler);
        if (authDialogShowing) return;
        authDialogShowing = true;

        final EditText etUser = new EditText(this);
        etUser.setHint("Username (mis. wms)");
        etUser.setSingleLine(true);
        etUser.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final EditText etPass = new EditText(this);
        etPass.setHint("Password");
        etPass.setSingleLine(true);
        etPass.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etPass.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // 20 dp in pixels; at density 2.0 this gives 40 px on the sides and 20 px on top.
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(etUser);
        box.addView(etPass);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Login Web OLT")
                .setMessage("Masuk ke " + hostKey + " (" + (realm == null ? "" : realm) + ")")
                .setView(box)
                .setCancelable(false)
                .setPositiveButton("Masuk", (d, w) -> {
                    String u = etUser.getText().toString().trim();
                    String p = etPass.getText().toString();
                    // Credentials with an empty username are not saved; every waiting handler is
                    // then canceled instead of proceeding.
                    if (!u.isEmpty()) saveAuth(hostKey, u, p);
                    // Resetting to 1 gives the new credentials two more automatic uses (counts 1
                    // and 2) before the dialog appears again.
                    authAttempts.put(hostKey, 1);
                    authDialogShowing = false;
                    // A copy is iterated and the list cleared afterwards, so every handler queued
                    // up to this click gets exactly one answer.
                    for (HttpAuthHandler h : new ArrayList<>(pendingAuth)) {
                        if (u.isEmpty()) h.cancel(); else h.proceed(u, p);
                    }
                    pendingAuth.clear();
                })
                .setNegativeButton("Batal", (d, w) -> {
                    authDialogShowing = false;
                    // Nothing is saved and counts are left as they are; all waiting requests get a
                    // cancel.
                    for (HttpAuthHandler h : new ArrayList<>(pendingAuth)) h.cancel();
                    pendingAuth.clear();
                })
                .create();
        dialog.setOnDismissListener(d -> authDialogShowing = false);
        dialog.show();
    }

    private String[] loadAuth(String host) {
        try {
            android.content.SharedPreferences sp = getSharedPreferences(AUTH_PREFS, MODE_PRIVATE);
            String v = sp.getString(host, null);
            if (v == null) return null;
            // Stored as username, newline, password, split at the first newline; a value without a
            // newline, or any exception, yields null, which callers treat as no saved login.
            int i = v.indexOf('\n');
            if (i < 0) return null;
            return new String[] { v.substring(0, i), v.substring(i + 1) };
        } catch (Exception e) { return null; }
    }

    private void saveAuth(String host, String user, String pass) {
        try {
            // apply writes asynchronously, and a new login overwrites any earlier entry for the
            // same host key.
            getSharedPreferences(AUTH_PREFS, MODE_PRIVATE).edit().putString(host, user + "\n" + pass).apply();
        } catch (Exception ignored) {}
    }
}
