/*
 * Runs MainActivity under Robolectric to check that it starts into the web bridge and that the
 * GoldPdf plugin's save call, sent through the JavaScript bridge, opens a create-document picker
 * and copies a cached PDF into the chosen file. The start helper registers a fake WebView package
 * and builds the activity. The save helper writes the source file, posts the message, waits for
 * the picker, answers it and drains the main looper before reading the reply. The document and
 * picker fields carry state from save to each test's assertions.
 */
package it.rennovik.rallyprostudio;

import static android.app.Activity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.*;
import androidx.lifecycle.Lifecycle;
import com.getcapacitor.MessageHandler;
import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Stand-in for the host's WebView provider, which Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call builds a new controller whose settings getter returns null and whose
            // client setter ignores its argument.
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * These bytes are written as the exported file, and the copy test compares the chosen document
     * against them byte for byte.
     */
    private final byte[] pdf = "%PDF".getBytes();
    private File document;
    /**
     * Holds the first activity started for result during save, so tests can inspect the picker
     * intent afterwards.
     */
    private IntentForResult picker;

    private static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120";
        // The package must be registered before the activity is built.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup drives the activity through create, start and resume, which the starts test checks
        // as RESUMED.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void starts() {
        MainActivity activity = start();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("GoldPdf"));
        assertEquals("Rally Pro Studio", activity.getString(R.string.app_name));
    }

    /** Calls GoldPdf.save as JavaScript does and answers the picker; returns the reply to JavaScript. */
    private String save(String id, int code) throws Exception {
        MainActivity activity = start();
        File cache = activity.getCacheDir();
        // The PDF lies where the id points, so only the id's check keeps "../x" from being copied.
        new File(cache, "pdf-export").mkdir();
        // The id becomes the file name, so "../x" resolves to the file x directly in the cache
        // directory, outside pdf-export.
        Files.write(new File(cache, "pdf-export/" + id).toPath(), pdf);
        document = new File(cache, "out.pdf");
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("{type:'message',callbackId:'7',pluginId:'GoldPdf',methodName:'save',options:{filename:'a.pdf',id:'" + id + "'}}");
        // Polls at most 500 times at 10 ms, about five seconds, in case the picker is started off
        // the test thread. If none appears, picker stays null and the next line throws.
        for (int i = 0; i < 500 && (picker = shadowOf(activity).getNextStartedActivityForResult()) == null; i++) Thread.sleep(10);
        shadowOf(activity).receiveResult(picker.intent, code, new Intent().setData(Uri.fromFile(document)));
        // Idling runs queued main-thread work so the reply has been evaluated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void savedPdfIsCopiedToTheChosenDocument() throws Exception {
        String reply = save(UUID.randomUUID().toString(), RESULT_OK);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("application/pdf", picker.intent.getType());
        assertEquals("a.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertArrayEquals(pdf, Files.readAllBytes(document.toPath()));
        assertTrue(reply.contains("\"callbackId\":\"7\"") && reply.contains("\"success\":true"));
    }

    @Test
    public void cancelledSaveResolvesAndWritesNothing() throws Exception {
        assertTrue(save(UUID.randomUUID().toString(), RESULT_CANCELED).contains("\"success\":true"));
        // document is the file given to the picker, so its absence shows that nothing was copied.
        assertFalse(document.exists());
    }

    @Test
    public void saveRejectsAnIdOutsideTheExportFolder() throws Exception {
        // The reply is expected to carry this error text instead of success.
        assertTrue(save("../x", RESULT_OK).contains("Cannot write PDF"));
        assertFalse(document.exists());
    }
}
