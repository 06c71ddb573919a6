/*
 * Exposes a Capacitor plugin method that saves a PDF, already written to the app cache, to a place
 * the user picks. save opens the system create-document picker with the caller's suggested
 * filename. The picker result comes back to destination with the same call and its options.
 * destination reads the call's id, finds the matching file under the cache's pdf-export folder and
 * streams it to the chosen URI. The file must be in the cache before save is called, or the copy
 * fails and the call is rejected.
 */
package it.rennovik.rallyprostudio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.UUID;

@CapacitorPlugin(name = "GoldPdf")
public final class GoldPdf extends Plugin {
    /**
     * Close errors are swallowed so cleanup after a failure cannot hide the exception that is
     * passed to reject.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    @PluginMethod
    public void save(PluginCall call) {
        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_TITLE, call.getString("filename"));

            // The string names the @ActivityCallback method below, which receives this call back
            // once the picker closes.
            startActivityForResult(call, intent, "destination");

        } catch (Exception ex) {
            call.reject("Cannot open document picker", ex);
        }
    }

    @ActivityCallback
    public void destination(PluginCall call, ActivityResult result) {
        if (call == null) return;

        // A cancelled picker resolves without writing anything, the same as a successful save.
        if (result.getResultCode() != Activity.RESULT_OK) {
            call.resolve();
            return;
        }

        FileInputStream input = null;
        OutputStream output = null;

        try {
            // Parsing as a UUID keeps the id from pointing outside the export folder
            UUID id = UUID.fromString(call.getString("id"));

            Context context = getContext();
            File shared = new File(context.getCacheDir(), "pdf-export");
            File file = new File(shared, id.toString());

            input = new FileInputStream(file);

            Uri uri = result.getData().getData();

            output = context.getContentResolver().openOutputStream(uri);

            byte[] buffer = new byte[16384];
            int length;

            // read returns -1 at end of stream, so the loop copies the file in chunks of up to 16
            // KiB.
            while ((length = input.read(buffer)) >= 0) {
                output.write(buffer, 0, length);
            }

            // Closing the output inside the try means a failed final flush rejects the call.
            // Setting it to null stops the catch from closing it a second time if closing the
            // input then throws.
            output.close();
            output = null;

            input.close();

        } catch (Exception ex) {
            closeQuietly(input);
            closeQuietly(output);

            call.reject("Cannot write PDF", ex);
            return;
        }

        call.resolve();
    }
}
