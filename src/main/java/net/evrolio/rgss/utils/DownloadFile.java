/*
 * Downloads a zip over HTTP on a background thread, unpacks it into a per-game folder under the
 * game path, and reports the outcome through dialogs and an optional callback. The caller passes
 * the URL, an optional User-Agent and a fallback size as the three execute arguments.
 * doInBackground streams the body to a fixed temporary zip while publishing percent progress, then
 * hands the zip to unpackData. Success reaches the UI thread only through mCompleted, which
 * onPostExecute reads to choose the success or failure dialog and the boolean passed to the
 * callback. The progress dialog is shown in onPreExecute and hidden in onPostExecute.
 */
package net.evrolio.rgss.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import net.evrolio.rgss.GameManager;
import net.evrolio.rgss.R;
import net.evrolio.rgss.ResultRunnable;
import net.evrolio.rgss.Utility;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadFile extends AsyncTask<String, Integer, String> {
    private final ProgressDialog mProgressDialog;
    /**
     * Used as the display name in messages and, through its base name, as the folder the archive
     * unpacks into. It defaults to the current time in milliseconds when null.
     */
    private String mFileName;
    private ResultRunnable callback;

    /**
     * Set only after both download and unpack finish without an exception, so any exception leaves
     * it false and the failure dialog is shown.
     */
    private boolean mCompleted = false;

    public DownloadFile(ProgressDialog progressDialog, String fileName, ResultRunnable callback) {
        mProgressDialog = progressDialog;
        mFileName = fileName;
        this.callback = callback;

        if (mFileName == null) {
            mFileName = String.valueOf(System.currentTimeMillis());
        }
    }

    /**
     * sUrl[0] is the URL, sUrl[1] an optional User-Agent, and sUrl[2] a decimal size used when the
     * response has no usable Content-Length. Always returns null; the outcome travels in
     * mCompleted.
     */
    @Override
    protected String doInBackground(String... sUrl) {
        Log.d("EVROLIO_RGSS", "downloadFile started. " + sUrl[0]);
        InputStream input = null;
        OutputStream output = null;

        try {
            // Parsed before the request, so a non-numeric size fails the task before any network
            // use.
            long dataFileSize = Integer.parseInt(sUrl[2]);

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpParams httpParameters = httpClient.getParams();

            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 15 * 1000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 15 * 1000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpGet getRequest = new HttpGet(sUrl[0]);
            if (sUrl[1] != null) {
                getRequest.setHeader("User-Agent", sUrl[1]);
            }
            // Sends the cookies that the app's WebView CookieManager holds for the URL's host, so
            // the request carries the same cookies as the app's web views.
            getRequest.addHeader("Cookie", getCookieFromAppCookieManager(sUrl[0]));
            HttpResponse httpResponse = httpClient.execute(getRequest);
            input = httpResponse.getEntity().getContent();

            //Learn the size of the file we're downloading
            Header header = httpResponse.getFirstHeader("Content-Length");

            // A valid Content-Length overrides the caller's size, and a missing or unparsable
            // header keeps it.
            if (null != header) {
                try {
                    dataFileSize = Long.parseLong(header.getValue());
                } catch (Exception e) {
                    // keep the size passed by the caller
                }
            }

            output = new FileOutputStream("/sdcard/NekoRPGXP_temp.zip");

            byte dataBlock[] = new byte[8192];
            long downloadedBytes = 0;
            int read;

            while ((read = input.read(dataBlock)) != -1) {
                downloadedBytes += read;
                // Percent is computed in long before the int cast, e.g. 4,096 of 8,192 bytes gives
                // 409600 / 8192 = 50. A size of zero or less falls back to a divisor of 1 to avoid
                // division by zero.
                int progress = (int) (downloadedBytes * 100 / (dataFileSize > 0 ? dataFileSize : 1));
                publishProgress(progress);
                output.write(dataBlock, 0, read);
            }

            // Closed before unpacking so the zip is fully written to disk. The finally block
            // closes them again quietly, which covers the exception path.
            output.close();
            input.close();

            // The target is the game path plus the name without its extension, with the trailing
            // separator that unpackData needs, e.g. "Game.zip" unpacks into <gamePath>Game/.
            unpackData("/sdcard/NekoRPGXP_temp.zip", GameManager.get().getGamePath() + FilenameUtils.getBaseName(mFileName) + "/");

            mCompleted = true;
            // The temporary zip is removed only on success; after a failure it stays until the
            // next download overwrites it.
            new File("/sdcard/NekoRPGXP_temp.zip").delete();

        } catch (Exception e) {
            // Network, parse, write and unpack errors all end here and are only logged, leaving
            // mCompleted false.
            Log.w("EVROLIO_RGSS", e);

        } finally {
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(output);
        }

        return null;
    }

    /**
     * Returns the cookie string for the URL's host, or null when there is no CookieManager or the
     * URL is malformed. Only the host is passed to getCookie, not the full URL.
     */
    private String getCookieFromAppCookieManager(String url) {
        CookieManager manager = CookieManager.getInstance();
        if (manager == null) {
            return null;
        }

        URL host_url = null;

        try {
            host_url = new URL(url);
        } catch (MalformedURLException e) {
            Log.w("EVROLIO_RGSS", e);
            return null;
        }

        return manager.getCookie(host_url.getHost());
    }


    /**
     * Resolves base/name canonically, so "..", "." and symlinks are folded before comparing.
     * Appending the separator stops a sibling such as /games/abc from passing as inside /games/ab.
     * Example: base /games/ab with name "../x" resolves to /games/x and returns false.
     */
    private static boolean isInsideFolder(File base, String name) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = new File(base, name).getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * zipPath is the zip to read and targetFolder the output folder. The folder must end with a
     * separator, because entry names are appended to it directly.
     */
    private void unpackData(String zipPath, String targetFolder) throws IOException {
        Log.d("EVROLIO_RGSS", String.format("unpackData %s, %s", zipPath, targetFolder));

        // read archive info
        String charset = GameManager.get().getPreferences().getString("default_charset", "UTF-8");
        if (charset == null) {
            charset = "MS949";
        }

        // One 80 KB buffer is reused for every entry.
        byte[] data = new byte[81920];

        ZipFile z = new ZipFile(zipPath, charset);
        // Made only once the zip opens: the folder tells checkGameRuntime that the runtime is there.
        new File(targetFolder).mkdirs();
        Enumeration<? extends ZipArchiveEntry> enumeration = z.getEntries();
        while (enumeration.hasMoreElements()) {
            ZipArchiveEntry zipEntry = enumeration.nextElement();

            String name = zipEntry.getName();

            // An entry that would resolve outside targetFolder is skipped rather than treated as
            // fatal, so the remaining entries still unpack.
            if (!isInsideFolder(new File(targetFolder), name)) {
                Log.w("EVROLIO_RGSS", "Skipping archive entry outside of target folder : " + name);
                continue;
            }

            if (zipEntry.isDirectory()) {
                Utility.dirChecker(targetFolder, name);
                continue;
            }

            InputStream stream = z.getInputStream(zipEntry);

            String targetPath = targetFolder + name;
            // Parent folders are made for each file because an archive need not list a directory
            // entry before its files.
            File parent = new File(targetPath).getParentFile();
            try {
                parent.mkdirs();
            } catch (Exception ignored) {

            }
            try {
                // Any existing file at the path is deleted first so the entry replaces it.
                new File(targetPath).delete();
            } catch (Exception ignored) {

            }

            FileOutputStream out = new FileOutputStream(targetPath);

            int read = 0;
            // Copies until read returns 0 or less, which marks the end of the entry.
            while ((read = stream.read(data)) > 0) {
                out.write(data, 0, read);
            }

            stream.close();

            out.close();
        }
        z.close();

        try {
            // Created after extraction so media scanners skip the unpacked folder. A failure here
            // does not fail the install.
            File nomedia = new File(targetFolder, ".nomedia");
            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground starts.
        mProgressDialog.show();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        mProgressDialog.hide();

        // Both dialogs are non-cancelable, so the callback runs only when OK is tapped, with true
        // or false matching the outcome.
        if (mCompleted) {
            new AlertDialog.Builder(mProgressDialog.getContext())
                    .setTitle(R.string.alert)
                    .setMessage(String.format("%s\n %s", mProgressDialog.getContext().getString(R.string.download_completed), mFileName))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (callback != null)
                                callback.run(true);
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            new AlertDialog.Builder(mProgressDialog.getContext())
                    .setTitle(R.string.alert)
                    .setMessage(mProgressDialog.getContext().getString(R.string.download_failed))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (callback != null)
                                callback.run(false);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);

        // Exactly 100 is published once the downloaded bytes reach the expected size, just before
        // unpacking. The message then switches to installing and a toast is shown; any other value
        // shows the downloading message.
        if (progress[0] == 100) {
            mProgressDialog.setMessage("Installing \"" + mFileName + "\"\n1 minute(s) left...");
            Toast.makeText(mProgressDialog.getContext(), R.string.installing_now, Toast.LENGTH_LONG).show();
        } else {
            mProgressDialog.setMessage("Downloading \"" + mFileName + "\"");
        }

        this.mProgressDialog.setProgress(progress[0]);
    }
}
