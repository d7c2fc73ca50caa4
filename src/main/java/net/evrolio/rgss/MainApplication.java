/*
 * Shared helpers for the app's screens. A lazily built analytics Tracker is kept per Application.
 * An asynchronous GET turns a JSON body into a RequestResult callback. A text-input dialog reports
 * through InputCallback. The two helpers are static and take a Context, so a screen can call them
 * without holding the Application.
 */
package net.evrolio.rgss;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class MainApplication extends Application {
    private Tracker mTracker;

    public interface RequestResult {
        void onResult(boolean success, JSONObject result);
    }

    public interface InputCallback {
        void onDone(String text);
    }

    /**
     * Synchronized so that two threads calling at once still get a single tracker; the first call
     * creates it under the package name.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return mTracker;
    }

    /**
     * GETs url with params. A JSON object in the body calls onResult(true, json) on the calling
     * (main) thread; any failure calls onResult(false, null).
     */
    public static void httpGet(Context context, String url, RequestParams params, final RequestResult requestResult) {
        new AsyncHttpClient().get(context, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                JSONObject json;
                try {
                    // The body is decoded as UTF-8. A body that does not parse as a JSON object
                    // throws here and takes the failure path.
                    json = new JSONObject(new String(responseBody, "UTF-8"));
                } catch (Exception e) {
                    // Calling onFailure reuses its logging and its false result, and the return
                    // keeps onResult(true, ...) from also running.
                    onFailure(statusCode, headers, responseBody, e);
                    return;
                }
                requestResult.onResult(true, json);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failures are logged under the EVROLIO_RGSS tag, which LoginActivityTest waits
                // for to know that a request has failed.
                Log.w("EVROLIO_RGSS", error);
                requestResult.onResult(false, null);
            }
        });
    }

    public static void showInputPopup(Context context, String title, final InputCallback callback) {
        final EditText input = new EditText(context);

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the OK button reports the text; if the dialog is dismissed another
                        // way, no callback fires.
                        callback.onDone(input.getText().toString());
                    }
                })
                .show();
    }
}
