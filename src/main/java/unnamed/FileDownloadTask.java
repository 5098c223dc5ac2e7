/*
 * Runs an HTTPS download off the UI thread through AsyncTask. doInBackground hands its string
 * arguments to downloadFile, which streams the response into the app cache and publishes
 * percentages. onProgressUpdate and onPostExecute forward to updateProgress and deliverResult on
 * the UI thread. A progress dialog exists only when the task is built from an Activity, and
 * cancelling that dialog cancels the task. setListener must be called before a result is
 * delivered.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Downloads API URL plus params[1] into the cache directory as params[0]; the result is the saved
 * path, or null on any failure or cancel.
 */
class FileDownloadTask extends AsyncTask<String, Integer, String> {

    /**
     * Supplies the API base URL that params[1] is appended to.
     */
    private AppPreferences settings;
    /**
     * Stays null for Context-built tasks, which is why every dialog use is null-checked.
     */
    private ProgressDialog progressDialog;
    private DownloadListener listener;

    /**
     * Only this constructor creates the dialog, so tasks built from a plain Context show no
     * progress.
     */
    FileDownloadTask(Activity activity) {
        this(activity.getApplicationContext());
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(KeepitApplication.getAppContext().getString(R.string.file_context_download));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
    }

    FileDownloadTask(Context context) {
        this.settings = AppPreferences.getInstance(context);
    }

    private void onDialogCancel(DialogInterface dialog) {
        cancel(true);
    }

    protected String downloadFile(String... params) {
        int count;
        String savedPath = params[0];
        // The name in params[0] is placed directly under the cache directory, so "a.pdf" becomes
        // cacheDir/a.pdf, and an existing file of that name is overwritten.
        savedPath = KeepitApplication.getAppContext().getCacheDir()+ File.separator+savedPath;
        File file = new File(savedPath);

        URL url;
        try {
            url = new URL(settings.getApiUrl() + params[1]);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        HttpsURLConnection urlConnection;
        try {
            urlConnection = (HttpsURLConnection)url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // A length of -1 means the size is unknown; progress is published only when a positive
        // length is known.
        Integer length = -1;
        InputStream input;
        FileOutputStream output;
        try {
            length = urlConnection.getContentLength();
            // With no server Content-Length, params[2] supplies the size; a non-numeric value
            // throws and the download returns null.
            if ((length == -1) && (params.length > 2)) {
                length = Integer.valueOf(params[2]);
            }
            input = new BufferedInputStream(urlConnection.getInputStream());
            try {
                output = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                input.close();
                return null;
            }
            try {
                // Reads in 1 MiB chunks; count is the number of valid bytes in data on each pass.
                byte[] data = new byte[1024*1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    // Checked once per chunk, so a cancel takes effect before the next write and
                    // the partial file is removed.
                    if (isCancelled()) {
                        input.close();
                        output.flush();
                        output.close();
                        try {
                            file.delete();
                        } catch (Exception ignored) {}
                        return null;
                    }
                    total += count;
                    // The percentage is computed as a long before the cast: 512 KiB of 2 MiB gives
                    // 524288*100/2097152 = 25. With no length, the dialog stays indeterminate.
                    if (length>0)
                        publishProgress((int) (total * 100 / length));
                    output.write(data, 0, count);
                }
                output.flush();
            }
            finally {
                output.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Also runs for the returns inside this try, so the connection is released on cancel
            // and on a failed open of the output file.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return savedPath;
    }

    /**
     * AsyncTask calls this only for a task that was not cancelled. The listener is notified first,
     * receiving null on any failure, and then the dialog is dismissed.
     */
    protected void deliverResult(String result) {
        super.onPostExecute(result);
        listener.onDownloaded(result);
        if (progressDialog != null) progressDialog.dismiss();
        if (result == null)
            Toast.makeText(KeepitApplication.getAppContext(), "Download error",
                    Toast.LENGTH_LONG).show();
    }

    @Override
    protected String doInBackground(String... strings) {return downloadFile(strings);}

    /**
     * The first update switches the dialog from indeterminate to a 0–100 bar; p[0] is the
     * percentage from downloadFile.
     */
    protected void updateProgress(Integer... p) {
        super.onProgressUpdate(p);
        if (progressDialog == null) return;
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(p[0]);
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(String s) {deliverResult(s);}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressDialog == null) return;
        // Cancelling the dialog calls cancel(true), which the download loop detects through
        // isCancelled.
        progressDialog.setOnCancelListener(this::onDialogCancel);
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {updateProgress(values);}

    public interface DownloadListener {
        void onDownloaded(String path);
    }
}
