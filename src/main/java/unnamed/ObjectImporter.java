/*
 * Restores a backup plan from the server onto the device. For each enabled category it downloads
 * every item's chunk objects into one file, then either hands that file to a category importer or
 * moves it into external storage. run walks photos, videos, contacts, messages and calendars in
 * that order. Per-item IOExceptions are logged so one bad item does not stop the rest, and run
 * ends by broadcasting either a canceled or a finished intent. startImport runs run on an RxJava
 * io thread and keeps the Disposable so cancelImport can dispose it; cancellation reaches the
 * worker as an interrupt, which surfaces as InterruptedException through every restore loop.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aldedor.android.KeepitApplication;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.fortuna.ical4j.data.ParserException;

import org.apache.commons.io.FileUtils;

/**
 * ObjectImporter - responsible for importing data from backup tree
 */
public class ObjectImporter {
    public static final String TAG = "ObjectImporter";
    public static boolean importCanceled;
    private Context context;
    private BackupTreeLoader plan;
    /**
     * Set in onSubscribe and read by cancelImport; it stays null until startImport has subscribed.
     */
    private Disposable subscription;
    /**
     * One fixed cache file reused for every contact, message and calendar item, so these items are
     * imported one at a time and the file is cleared before each download.
     */
    private String tempFilePath;

    public ObjectImporter(BackupTreeLoader plan) {
        this.plan = plan;
        context = KeepitApplication.getAppContext();
        tempFilePath = context.getCacheDir().getPath() + "/temp.download";
    }

    /**
     * An IOException from one item is logged and the loop continues; InterruptedException is not
     * caught and ends the whole restore.
     */
    private void restoreCalendarItems() throws InterruptedException {
        for (RestoreItem importItem : this.plan.getCalendars()) {
            try {
                importCalendarItem(importItem);
            } catch (IOException e) {
                AppLog.INSTANCE.warnWithError("Couldn't restore calendar item", e);
            }
        }
    }

    private void restoreContactItems() throws InterruptedException {
        for (RestoreItem importItem : this.plan.getContacts()) {
            try {
                importContactItem(importItem);
            } catch (BackupException | IOException e) {
                AppLog.INSTANCE.warnWithError("Couldn't restore contact item", e);
            }
        }
    }

    /**
     * Fetches one object from the API URL plus /object/<hash> and appends its body to file. A
     * non-200 status becomes an IOException, and an interrupted read deletes the whole file and is
     * rethrown as InterruptedException so cancellation reaches run.
     */
    private void downloadObject(String objectHashId, File file) throws IOException, InterruptedException {
        String baseApiUrl = AppPreferences.getInstance(context).getApiUrl();
        String fileURL = baseApiUrl + "/object/" + objectHashId;

        URL url = new URL(fileURL);
        HttpsURLConnection cn = null;

        try {
            cn = (HttpsURLConnection) url.openConnection();
            cn.setDoOutput(false);
            cn.setDoInput(true);
            cn.setRequestMethod("GET");
            cn.addRequestProperty("Authorization", KeepitApplication.getInstance().getSessionStore().buildBasicAuthHeader());
            cn.setRequestProperty("Accept", "*/*");
            cn.connect();
            int responseCode = cn.getResponseCode();
            if (responseCode != HttpsURLConnection.HTTP_OK) throw new IOException("Couldn't download chunk. Status code: " + responseCode);

            InputStream in = new BufferedInputStream(cn.getInputStream());

            // Append mode is what lets downloadToFile build one file from several chunk objects,
            // and it is why callers delete stale files before downloading.
            FileOutputStream out = new FileOutputStream(file, true);
            // read in 1 MB chunks
            byte[] buffer = new byte[1024 * 1024];
            int count;

            // the first two bytes of the object stream are not part of the file
            in.skip(2);

            while ((count = in.read(buffer, 0, 1024 * 1024)) != -1) {
                out.write(buffer, 0, count);
            }

            out.flush();
            out.close();
            in.close();

        } catch (InterruptedIOException e) {
            try {
                // Removing the partial file stops an interrupted download from leaving a truncated
                // file that a later append would extend.
                FileUtils.forceDelete(file);
            } catch (IOException e1) {
                Log.e(TAG, "importCalendarItem: Couldn't delete cached file", e1);
            }
            throw new InterruptedException("Chunk download has been interrupter by InterruptedIOException");
        } finally {
            if (cn != null) cn.disconnect();
        }
    }

    /**
     * Checks for interruption once up front, creates the file and its parent folders if absent,
     * then appends each chunk hash in list order; for example, hashes [h1, h2] give h1's data
     * followed by h2's. An existing file is appended to as it is.
     */
    private File downloadToFile(ChunkedFileUpload chunkedFileUpload, String filePath) throws IOException, InterruptedException {
        boolean createdFile = true;

        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Import has been canceled or thread has been interrupted.");
        }

        File file = new File(filePath);

        if (!file.exists())
            try {
                FileUtils.forceMkdir(file.getParentFile());
                createdFile = file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                createdFile = false;
            }

        // Null is returned only when creating the file failed; callers then skip the import step.
        if (!createdFile) return null;

        for (String hash : chunkedFileUpload.getHashes()) {
            downloadObject(hash, file);
        }

        return file;
    }

    /**
     * Calendar parse failures are logged and swallowed here, while download IOExceptions propagate
     * to restoreCalendarItems.
     */
    private void importCalendarItem(RestoreItem item) throws IOException, InterruptedException {

        // The stale temp file is removed first because downloadObject appends rather than
        // overwrites.
        File existingFile = new File(tempFilePath);
        if (existingFile.exists())
            try {
                FileUtils.forceDelete(existingFile);
            } catch (IOException e) {
                Log.e(TAG, "importCalendarItem: Couldn't delete cached file", e);
            }

        File file = downloadToFile(item.getChunkedFile(), tempFilePath);

        if (file != null) {
            CalendarSync calendarSync = new CalendarSync(context);
            try {
                calendarSync.importFile(file);
            } catch (IOException | ParserException e) {
                Log.e(TAG, "importCalendarItem: Couldn't restore calendar", e);
            }
        }
    }

    /**
     * Follows the same temp-file steps as the calendar import, but a BackupException from the
     * vCard import propagates to restoreContactItems.
     */
    private void importContactItem(RestoreItem item) throws IOException, InterruptedException, BackupException {
        File existingFile = new File(tempFilePath);
        if (existingFile.exists())
            try {
                FileUtils.forceDelete(existingFile);
            } catch (IOException e) {
                Log.e(TAG, "importContactItem: Couldn't delete cached file", e);
            }

        File file = downloadToFile(item.getChunkedFile(), tempFilePath);

        if (file != null) {
            VCardImporter.importVCardFile(file);
        }
    }

    /**
     * Downloads a media item into the external cache under the item's path plus .download, then
     * moves it to the same relative path under external storage. For example, /DCIM/a.jpg goes to
     * <cache>/DCIM/a.jpg.download and then to <storage>/DCIM/a.jpg.
     */
    private void downloadImportItemByType(RestoreItem item) throws IOException, InterruptedException {

        File cacheDir = context.getExternalCacheDir();
        File storageDir = Environment.getExternalStorageDirectory();
        String tempDownloadedFilePath = cacheDir.getPath() + item.getPath() + ".download";
        String finalFilePath = storageDir.getPath() + item.getPath();
        File finalFile = new File(finalFilePath);

        // Both paths are compared after canonicalising, so an item path whose .. segments escape
        // either folder is rejected before any file is touched.
        if (!isWithin(cacheDir, new File(tempDownloadedFilePath)) || !isWithin(storageDir, finalFile)) {
            throw new IOException("Restore item path is outside the target folder: " + item.getPath());
        }

        // An item whose final file already exists is skipped, so rerunning a restore does not
        // download it again.
        if (finalFile.exists())
            return;

        // A partial file left by an earlier failed restore is dropped, as chunks are appended.
        FileUtils.deleteQuietly(new File(tempDownloadedFilePath));
        File downloadedFile = downloadToFile(item.getChunkedFile(), tempDownloadedFilePath);
        boolean fileMoved = false;

        if (downloadedFile != null) {

            try {
                // A failed move is only logged below; the downloaded file stays in the cache
                // folder until a later attempt deletes it before downloading.
                FileUtils.forceMkdirParent(finalFile);
                FileUtils.moveFile(downloadedFile, finalFile);
                fileMoved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!fileMoved) {
            Log.e(TAG, "downloadImportItemByType: Couldn't move file " + tempDownloadedFilePath + " to " + finalFilePath);
        }

    }

    /**
     * Appending the separator stops a sibling prefix from matching. With base /a/cache, /a/cache/x
     * passes, /a/cache2/x fails, and /a/cache/../x canonicalises to /a/x and fails. The base
     * folder itself never counts as within.
     */
    private static boolean isWithin(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    private void importMessageItem(RestoreItem item) throws IOException, InterruptedException {
        File existingFile = new File(tempFilePath);
        if (existingFile.exists())
            try {
                FileUtils.forceDelete(existingFile);
            } catch (IOException e) {
                Log.e(TAG, "importContactItem: Couldn't delete cached file", e);
            }

        File file = downloadToFile(item.getChunkedFile(), tempFilePath);

        if (file != null) {
            SmsMmsBackup smsMmsBackup = new SmsMmsBackup(context);
            smsMmsBackup.restoreFromFile(file);
        }
    }

    /**
     * Categories run in a fixed order, each gated by its enabled flag in the plan; an
     * InterruptedException skips every later category.
     */
    private void restoreAllItems() throws InterruptedException {
        if (this.plan.getImagesEnabled()) {
            restorePhotoItems();
        }

        if (this.plan.getVideosEnabled()) {
            restoreVideoItems();
        }

        if (this.plan.getContactsEnabled()) {
            restoreContactItems();
        }

        if (this.plan.getMessagesEnabled()) {
            restoreMessageItems();
        }

        if (this.plan.getCalendarsEnabled()) {
            restoreCalendarItems();
        }
    }

    /**
     * Unlike the other loops, this one also catches every Exception, so InterruptedException is
     * caught first and rethrown to keep cancellation working.
     */
    private void restoreMessageItems() throws InterruptedException {
        for (RestoreItem importItem : this.plan.getMessages()) {
            try {
                importMessageItem(importItem);
            } catch (IOException e) {
                AppLog.INSTANCE.warnWithError("Couldn't restore messages item", e);
            } catch (InterruptedException e) {
                throw new InterruptedException();
            } catch (Exception e) {
                AppLog.INSTANCE.warnWithError("Unexpected error, couldn't restore messages item", e);
            }
        }
    }

    /**
     * Photos and videos share downloadImportItemByType and differ only in the plan list they read.
     */
    private void restorePhotoItems() throws InterruptedException {
        for (RestoreItem importItem : this.plan.getImages()) {
            try {
                downloadImportItemByType(importItem);
            } catch (IOException e) {
                AppLog.INSTANCE.warnWithError("Couldn't restore photo item", e);
            }
        }
    }

    private void restoreVideoItems() throws InterruptedException {
        for (RestoreItem importItem : this.plan.getVideos()) {
            try {
                downloadImportItemByType(importItem);
            } catch (IOException e) {
                AppLog.INSTANCE.warnWithError("Couldn't restore video item", e);
            }
        }
    }

    /**
     * Sets ImportStatus.isImporting while it runs and, in the finally block, broadcasts one local
     * intent: canceled after InterruptedException, finished otherwise, including after an
     * unexpected error.
     */
    public void run() {
        boolean canceled = false;
        ImportStatus.isImporting = true;
        try {

            this.restoreAllItems();
            Log.d(TAG, "start: finish");
        } catch (InterruptedException e) {
            // Import was canceled
            canceled = true;
        } catch (Exception e) {
            AppLog.INSTANCE.warnWithError("Import error", e);
        } finally {
            ImportStatus.isImporting = false;
            if (canceled) {
                Intent intentRestorerCanceled = new Intent("com.aldedor.android.objectstore.restore.ACTION_IMPORT_CANCELED");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentRestorerCanceled);
            } else {
                Intent intentRestorerFinished = new Intent("com.aldedor.android.objectstore.restore.ACTION_IMPORT_FINISH");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentRestorerFinished);
            }
        }
    }

    /**
     * Runs run on the io scheduler and delivers results on the main thread. The observer only
     * captures the Disposable, so completion is signalled solely by run's broadcasts.
     */
    public void startImport() {

        Observable.create(this::runImport)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        subscription = d;
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Does nothing before subscription or after disposal. Disposing interrupts the worker running
     * run, and the download code turns that interrupt into InterruptedException.
     */
    public void cancelImport() {
        if (subscription != null && !subscription.isDisposed())
            subscription.dispose();
    }

    /**
     * Emits a single true after run returns, then completes; run catches its own Exceptions, so
     * none reach the emitter as errors.
     */
    private void runImport(ObservableEmitter<Boolean> e) {
        this.run();
        e.onNext(true);
        e.onComplete();
    }

}
