/*
 * Checks the SELVENIAPrint JavaScript interface, which loads page HTML into a separate WebView and
 * hands it to the print service. SystemPrintDialog shadows PrintManager to record the job name and
 * attributes, or to throw a preset failure. call() invokes bridge methods the way page script
 * would, report() reads the activity's private printWebView, and finishLoading() fires
 * onPageFinished. The print job is only started after the report's page finishes loading, so tests
 * assert before and after that step.
 */
package id.selvenia.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintBridgeTest.SystemPrintDialog.class)
public class PrintBridgeTest {

    /** Stands in for the system print service: records the job it is asked to print. */
    @Implements(PrintManager.class)
    public static class SystemPrintDialog {
        String jobName;
        PrintAttributes attributes;
        /**
         * When set, print throws it before recording anything, so jobName stays null.
         */
        RuntimeException failure;

        @Implementation
        protected PrintJob print(String jobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            if (failure != null) throw failure;
            this.jobName = jobName;
            this.attributes = attributes;
            return null;
        }
    }

    private MainActivity app;
    private SystemPrintDialog printDialog;

    @Before
    public void start() throws Exception {
        app = (MainActivity) Start.launch().get();
        // Shadow.extract returns this shadow for the activity's print service, so the test can
        // read what was printed and inject a failure.
        printDialog = Shadow.extract(app.getSystemService(Context.PRINT_SERVICE));
    }

    /** Calls the page script's window.SELVENIAPrint as the WebView does: annotated methods only. */
    private Object call(String name, Object... args) throws Exception {
        Object bridge = shadowOf(app.getBridge().getWebView()).getJavascriptInterface("SELVENIAPrint");
        // getMethods lists only public methods, and the first one with a matching name is invoked,
        // so overloads are not told apart.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
                // Lets the call through even when the bridge's class itself is not public.
                method.setAccessible(true);
                Object result = method.invoke(bridge, args);
                // Runs work the bridge posted to the main thread before the result goes back to
                // the test.
                ShadowLooper.idleMainLooper();
                return result;
            }
        }
        throw new AssertionError("no @JavascriptInterface " + name);
    }

    private WebView report() throws Exception {
        // The name must match the field in MainActivity; renaming the field breaks this lookup.
        Field held = MainActivity.class.getDeclaredField("printWebView");
        held.setAccessible(true);
        return (WebView) held.get(app);
    }

    /** What the WebView engine does once the report's page has loaded. */
    private static void finishLoading(WebView report) {
        shadowOf(report).getWebViewClient().onPageFinished(report, report.getUrl());
    }

    @Test
    public void printHtmlOpensThePrintDialogOnceTheReportHasLoaded() throws Exception {
        assertEquals(true, call("isAvailable"));
        call("printHtml", "<h1>Laporan</h1>", "https://localhost/laporan/");
        WebView report = report();
        LoadDataWithBaseURL load = shadowOf(report).getLastLoadDataWithBaseURL();
        assertEquals("https://localhost/laporan/", load.baseUrl);
        assertEquals("<h1>Laporan</h1>", load.data);
        // The report runs without JavaScript and is measured at exactly 1240 by 1754 pixels.
        assertFalse(report.getSettings().getJavaScriptEnabled());
        assertEquals(1240, report.getMeasuredWidth());
        assertEquals(1754, report.getMeasuredHeight());
        // Nothing is printed until the page has finished loading.
        assertNull(printDialog.jobName);

        finishLoading(report);
        assertEquals("Selvenia Panel Print", printDialog.jobName);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, printDialog.attributes.getMediaSize());
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, printDialog.attributes.getColorMode());
    }

    @Test
    public void blankHtmlPrintsNothingAndNoBaseUrlMeansThePageUrl() throws Exception {
        // Whitespace-only HTML creates no report WebView, so report() stays null.
        call("printHtml", " \n ", "https://localhost/");
        assertNull(report());
        call("printHtml", "<p>x</p>", "");
        assertEquals("https://localhost", shadowOf(report()).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void aFailingPrintServiceIsToldInAToast() throws Exception {
        printDialog.failure = new IllegalStateException("tidak ada printer");
        call("printHtml", "<p>x</p>", null);
        finishLoading(report());
        // A failure from the print service is caught and shown as a toast that begins with this
        // prefix.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Gagal membuka dialog cetak"));
    }
}
