/*
 * Checks how MainActivity answers HTTP authentication requests from the bridge WebView. It covers
 * the login dialog, credentials kept per host in the "selvenia_http_auth" preferences, and reuse
 * of those credentials. Each test launches the app through Start.launch, fires a request with
 * request(), then fills in and clicks the newest dialog with login(). It reads what was stored
 * with saved(). A request has to come before login(), because login() works on whichever alert
 * dialog was shown last.
 */
package id.selvenia.panel;

import static android.content.Context.MODE_PRIVATE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import com.getcapacitor.BridgeWebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HttpAuthTest {
    private MainActivity app;
    private WebView webView;

    /** Records how MainActivity answered one authentication request. */
    private static final class Answer extends HttpAuthHandler {
        /**
         * These stay null or false until MainActivity calls proceed or cancel, so a null user
         * means the request was cancelled or is still waiting.
         */
        String user;
        String password;
        boolean canceled;

        @Override public void proceed(String user, String password) { this.user = user; this.password = password; }
        @Override public void cancel() { canceled = true; }
    }

    @Before
    public void start() throws Exception {
        app = (MainActivity) Start.launch().get();
        webView = app.getBridge().getWebView();
    }

    private Answer request(String host) {
        Answer answer = new Answer();
        // The realm "WMS" shows up in the dialog message, for example "Masuk ke olt.local (WMS)".
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, answer, host, "WMS");
        return answer;
    }

    private AlertDialog login(String user, String password, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view must hold the user field at child 0 and the password field at child 1.
        ViewGroup box = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) box.getChildAt(0)).setText(user);
        ((EditText) box.getChildAt(1)).setText(password);
        dialog.getButton(button).performClick();
        // Runs whatever the click posted to the main thread, so the Answer objects and preferences
        // are settled before the test asserts.
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private String saved(String host) {
        // The value is stored as "user\npassword", for example "wms\nrahasia". It is null when the
        // host has nothing saved.
        return app.getSharedPreferences("selvenia_http_auth", MODE_PRIVATE).getString(host, null);
    }

    @Test
    public void aLoginIsAskedForOnceAndThenRememberedForTheHost() {
        assertTrue(shadowOf(webView).getWebViewClient() instanceof BridgeWebViewClient);
        Answer first = request("olt.local");
        AlertDialog dialog = login("wms", "rahasia", BUTTON_POSITIVE);
        assertEquals("Login Web OLT", shadowOf(dialog).getTitle().toString());
        assertEquals("Masuk ke olt.local (WMS)", shadowOf(dialog).getMessage().toString());
        assertEquals("wms rahasia", first.user + " " + first.password);
        assertEquals("wms\nrahasia", saved("olt.local"));
        assertEquals("rahasia", request("olt.local").password);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theDialogAnswersEveryWaitingRequest() {
        Answer first = request("olt.local");
        // A second request for the same host while the dialog is open does not open another
        // dialog. Both requests wait for the same answer.
        Answer second = request("olt.local");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        login("wms", "pw", BUTTON_POSITIVE);
        assertEquals("wms wms", first.user + " " + second.user);

        Answer noUser = request("cam.local");
        // An empty user name cancels the request instead of proceeding.
        login("", "pw", BUTTON_POSITIVE);
        assertTrue(noUser.canceled);
        assertNull(noUser.user);

        Answer dropped = request("nvr.local");
        Answer droppedToo = request("nvr.local");
        // The negative button cancels every waiting request and stores nothing.
        login("wms", "pw", BUTTON_NEGATIVE);
        assertTrue(dropped.canceled && droppedToo.canceled);
        assertNull(saved("nvr.local"));
    }

    @Test
    public void savedLoginAnswersByItselfWhileFewerThanThreeRequestsWereMade() {
        // commit() writes the value synchronously, so it is already present for the first request.
        app.getSharedPreferences("selvenia_http_auth", MODE_PRIVATE).edit().putString("olt.local", "lama\npw").commit();
        // Three requests are answered from storage. The fourth opens a dialog. After it is
        // answered, two more come from storage, and the next one waits on a second dialog, so the
        // user stays null and two dialogs were shown.
        for (int i = 0; i < 3; i++) assertEquals("lama", request("olt.local").user);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        Answer fourth = request("olt.local");
        login("baru", "pw", BUTTON_POSITIVE);
        assertEquals("baru", fourth.user);
        for (int i = 0; i < 2; i++) assertEquals("baru", request("olt.local").user);
        assertNull(request("olt.local").user);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aMissingHostIsKeptUnderDefault() {
        request(null);
        AlertDialog dialog = login("wms", "pw", BUTTON_POSITIVE);
        assertEquals("Masuk ke default (WMS)", shadowOf(dialog).getMessage().toString());
        assertEquals("wms\npw", saved("default"));
        assertEquals("wms", request("").user);
    }
}
