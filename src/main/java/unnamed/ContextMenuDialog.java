/*
 * Base for action-menu dialogs over a MailItem: subclasses supply the items, the action name and
 * performAction, and the helpers below carry out the actions. onAttach opens a Realm and loads
 * preferences, and onDestroyView closes that Realm. onCreateDialog builds a full-width,
 * bottom-anchored window with a transparent background, and onCreateView fills it with the item
 * list. The helpers download through the system DownloadManager behind a storage-permission check,
 * open files through a FileProvider chooser, toggle favourites on the server and then in Realm,
 * and open a share dialog. Most of them dismiss this dialog once the action starts.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.VolleyError;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;

import io.realm.Realm;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * The adapter is created in onCreateView from the items field as it stands then, so a subclass
 * must assign items before the view is created.
 */
public abstract class ContextMenuDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    protected Realm realm;
    protected List<ActionItem> items;
    protected ContextMenuAdapter adapter;
    protected AppPreferences config;
    /**
     * Holds the item whose download is waiting on the storage-permission prompt;
     * onRequestPermissionsResult reads it back when access is granted.
     */
    private MailItem pendingItem;
    public static final String TAG = "d";
    protected abstract String getActionName();
    public abstract void performAction(Realm realm, ActionItem.Action action, AppCompatActivity activity, MailItem mailItem);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This Realm is opened on every attach and closed in onDestroyView, so the two callbacks
        // must stay paired.
        realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration());
        config = AppPreferences.getInstance(getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This empty layout only gives the window a body. DialogFragment later puts the view
        // returned by onCreateView into the dialog.
        View view = new RelativeLayout(getActivity());
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        dialog.setContentView(view);
        // A transparent window background lets the inflated layout's own background and shape show
        // through.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(FormatUtils.getColor(R.color.transparent)));
        // Full width with wrapping height, combined with bottom gravity, makes the menu rise from
        // the bottom edge.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_context_menu_dialog, container, false);

        ListView listView = view.findViewById(R.id.listView);
        adapter = new ContextMenuAdapter(getContext(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        realm.close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions.length <= 0)
            return;

        switch (requestCode) {
            // Request code 1 is the one checkStoragePermission uses. Only one permission is
            // requested, so grantResults[0] is its result.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The URL is built the same way as in downloadItem: the configured API base
                    // followed by the item's relative URL.
                    downloadFile(pendingItem, config.getApiUrl() + pendingItem.getUrl());
                }
            }
        }
    }

    /**
     * Returns true when the download may start now: on Android 10 and later, below Android 6, or
     * when write access is already granted. Otherwise it starts the prompt and returns false, and
     * the download resumes in onRequestPermissionsResult.
     */
    private boolean checkStoragePermission(MailItem item) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // in Android 10 we don't need this permission
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                KeepitApplication.getAppContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

            // An item that is already pending is kept; a later item does not replace it.
            if (pendingItem == null) {
                pendingItem = item;
            }
            return false;
        }
        return true;
    }

    protected void downloadItem(MailItem mailItem) {
        if (!checkStoragePermission(mailItem)) {
            return;
        }
        downloadFile(mailItem, config.getApiUrl() + mailItem.getUrl());
    }

    private void downloadFile(MailItem mailItem, String url) {
        // The dialog is dismissed first. The download runs in the system DownloadManager and does
        // not depend on this fragment staying alive.
        dismissIfAdded();
        DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);

        // The file is saved under the item's name in the public Downloads folder, and its MIME
        // type is looked up from that name's extension.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, mailItem.getName());

        request.setTitle(mailItem.getName());

        request.setMimeType(FileTypes.getMimeTypeForExtension(FilenameUtils.getExtension(mailItem.getName())));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(true);

        request.setVisibleInDownloadsUi(true);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        downloadManager.enqueue(request);
    }

    protected void shareItem(MailItem mailItem) {
        showShareDialog(getFragmentManager(), mailItem);
    }

    protected void addToFavourites(final MailItem mailItem) {
        // The dialog is dismissed as soon as the request is sent, without waiting for the reply.
        // markFavourite runs only on success, and errors are dropped.
        KeepitApplication.getInstance().getNetworkManager().addFavourite(new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                markFavourite(mailItem, response);
            }

            @Override
            public void onError(VolleyError error) {

            }
        }, mailItem.getDeviceId(), null, mailItem.getPath());

        dismissIfAdded();
    }

    protected void removeFromFavourites(final MailItem mailItem) {
        final Favourite favourite = mailItem.getFavourite();
        // Without a favourite record there is no label to send, so nothing happens and the dialog
        // stays open.
        if (favourite == null)
            return;

        KeepitApplication.getInstance().getNetworkManager().removeFavourite(new ResponseCallback<Void>() {
            @Override
            public void onResponse(Void response) {
                markUnfavourite(mailItem, response);
            }

            @Override
            public void onError(VolleyError error) {

            }
        }, favourite.getLabel());

        dismissIfAdded();
    }

    protected void dismissIfAdded() {
        // Network callbacks can arrive after the fragment has been removed; this guard makes
        // dismissing in that case a no-op.
        if (!isAdded()) {
            return;
        }
        dismiss();
    }

    /**
     * The async transaction runs on its own background Realm, so only plain key strings are
     * captured. The row is matched by path, deviceId and snapshotHash; an item that is not stored
     * (file stream, search) carries the flag itself.
     */
    private void markUnfavourite(MailItem mailItem, Void response) {
        if (!mailItem.isManaged()) mailItem.setIsFavorite(false);
        try (Realm bgRealm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration())) {
            final String path = mailItem.getPath();
            final String deviceId = mailItem.getDeviceId();
            final String snapshotHash = mailItem.getSnapshotHash();
            bgRealm.executeTransactionAsync(realm -> {
                MailItem storedItem = realm.where(MailItem.class).equalTo("path", path).equalTo("deviceId", deviceId).equalTo("snapshotHash", snapshotHash).findFirst();
                if (storedItem != null) {
                    storedItem.setIsFavorite(false);
                }
            });
        }
    }

    private void markFavourite(MailItem mailItem, String response) {
        // An unmanaged item is not tied to any stored row, so its flag is set directly. The
        // response string is not used.
        if (!mailItem.isManaged()) mailItem.setIsFavorite(true);
        try (Realm bgRealm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration())) {
            final String path = mailItem.getPath();
            final String deviceId = mailItem.getDeviceId();
            final String snapshotHash = mailItem.getSnapshotHash();
            bgRealm.executeTransactionAsync(realm -> {
                MailItem storedItem = realm.where(MailItem.class).equalTo("path", path).equalTo("deviceId", deviceId).equalTo("snapshotHash", snapshotHash).findFirst();
                if (storedItem != null) {
                    storedItem.setIsFavorite(true);
                }
            });
        }
    }

    protected void openItem(MailItem mailItem) {
        downloadAndOpen(mailItem, getActivity());
    }

    protected void downloadAndOpen(MailItem mailItem, final Activity activity) {
        // The network manager's callback receives a local path. Only a non-null path dismisses the
        // dialog and opens the file; an error just dismisses.
        KeepitApplication.getInstance().getNetworkManager().download(new ResponseCallback<String>() {

            public void onResponse(String response) {
                openDownloadedFile(response);
            }

            @Override
            public void onError(VolleyError error) {
                dismissIfAdded();
            }

            private void openDownloadedFile(String localPath) {
                if (localPath == null)
                    return;

                File file = new File(localPath);
                dismissIfAdded();
                openFile(file, activity);
            }
        }, mailItem, activity);
    }

    protected void openFile(File file, Activity activity) {
        Context context = KeepitApplication.getAppContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // The FileProvider authority is the package name, so the provider must be declared with
        // that authority for this URI to resolve.
        Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName(), file);
        intent.setDataAndType(fileUri, "*/*");

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // Without an activity, the chooser is started through this fragment, which must then
            // still be attached.
            if(activity != null) {
                activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.file_context_open_in)));
            } else {
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.file_context_open_in)));
            }
        } catch (ActivityNotFoundException exception) {
            // The toast is posted to the main thread.
            MainThreadRunner.runOnMainThread(() -> {
                showUnsupportedType();
            });
        }
    }

    private static void showUnsupportedType() {
        Toast.makeText(KeepitApplication.getAppContext(), R.string.filetype_not_supported, Toast.LENGTH_LONG).show();
    }

    protected void showShareDialog(FragmentManager fragmentManager, MailItem mailItem) {
        ShareLinkDialog shareDialog = new ShareLinkDialog();
        Bundle args = new Bundle();
        // The item is passed by its path, deviceId and snapshotHash. An unmanaged item cannot be
        // found again by these keys, so it is also passed whole as a Parcelable.
        args.putString("deviceId", mailItem.getDeviceId());
        args.putString("snapshotHash", mailItem.getSnapshotHash());
        args.putString("path", mailItem.getPath());
        args.putString("action", getActionName());
        if (!mailItem.isManaged())
            args.putParcelable("item", mailItem);
        shareDialog.setArguments(args);
        shareDialog.show(fragmentManager, "ShareDialog");
        dismissIfAdded();
    }
}
