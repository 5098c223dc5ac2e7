/*
 * Builds a SharingSnapshot from incoming content URIs, or takes one back from a notification's
 * extras, and shows the matching screen in android.R.id.content. The snapshot lives in the share
 * field; the screens read it through getShare, and it is saved in the instance state. Screens move
 * forward through the listener callbacks, which push onto the back stack. A session ends through
 * finish, the closing of the link dialog or the back press, which a SharingNavigator screen may
 * take over.
 */
package com.aldedor.android.objectstore.sharing;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.aldedor.android.KeepitApplication;
import com.aldedor.android.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppPreferences;
import unnamed.AuthHeaderProvider;
import unnamed.SelectedFile;
import unnamed.ShareLinkDialog;

/**
 * Receives files from other apps (ACTION_SEND, ACTION_SEND_MULTIPLE) and hosts the sharing
 * screens: the choice between an online drive and public links, the upload and its progress. The
 * share notifications reopen it with the running share in the extras, which are handed on to the
 * screens as their arguments.
 */
public class SharingActivity extends BaseActivity
        implements ShareOrUploadFragment.ShareListener, SharingFragment.LocationListener {
    /**
     * Key for the snapshot both in the saved state and in the extras of an intent that reopens a
     * running share.
     */
    private static final String KEY_SHARE = "com.aldedor.android.objectstore.sharing.KEY_SHARE";

    private SharingSnapshot share;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closing the link dialog ends the session.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f) {
                if (f instanceof ShareLinkDialog) {
                    finish();
                }
            }
        }, false);
        // After a recreation the fragment manager restores the screens itself, so only the share
        // is read back; handling the intent again would replace the restored screen with a fresh
        // one.
        if (savedInstanceState != null) {
            share = savedInstanceState.getParcelable(KEY_SHARE);
        } else {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent from now on, instead of the one that first
        // started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_SHARE, share);
    }

    private void handleIntent(Intent intent) {
        // An intent without extras is read as an empty bundle and drops through to the
        // incoming-files branch.
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        SharingSnapshot running = extras.getParcelable(KEY_SHARE);
        if (running != null) {
            // Reopened from a share notification.
            share = running;
            String snapshotHash = extras.getString("com.aldedor.android.objectstore.sharing.KEY_SHARING_SNAPSHOT_HASH");
            // The flags are tested in this order, so an intent carrying both drive flags opens
            // SharingFragment.
            if (extras.getBoolean("com.aldedor.android.objectstore.sharing.KEY_SHARING_TO_ONLINE_DRIVE", false)) {
                showFragment(new SharingFragment(), extras);
            } else if (extras.getBoolean("com.aldedor.android.objectstore.sharing.KEY_SHARING_TO_SYSTEM_DRIVE", false)) {
                showFragment(new ShareProgressFragment(), extras);
            } else if (snapshotHash != null && !extras.getBoolean("com.aldedor.android.objectstore.sharing.KEY_SHARING_IS_ERROR", false)) {
                showShareLink(share.items, share.deviceId, share.path, snapshotHash);
            } else {
                finish();
            }
            return;
        }

        // ACTION_SEND gives one stream and ACTION_SEND_MULTIPLE a list; any other action, or a
        // missing stream, leaves the list empty and the activity finishes.
        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                uris.add(uri);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            List<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) {
                uris.addAll(list);
            }
        }
        if (uris.isEmpty()) {
            finish();
            return;
        }
        // The snapshot carries a Basic Authorization header built from the device credentials, and
        // the API address; both come from the preferences.
        share = new SharingSnapshot(getApplicationContext(),
                new AuthHeaderProvider().basicAuthHeaders(AppPreferences.getInstance(this).getDeviceUsername(),
                        AppPreferences.getInstance(this).getDevicePassword()).get("Authorization"),
                AppPreferences.getInstance(this).getApiUrl());
        share.items = new ArrayList<SelectedFile>();
        for (Uri uri : uris) {
            // The intent's type is used only for a URI whose provider reports no type.
            share.items.add(toSelectedFile(uri, intent.getType()));
        }
        // The choice screen reads the account's products from the cached resources.
        KeepitApplication.getInstance().getNetworkManager().fetchResourcesQuietly(null);
        showFragment(new ShareOrUploadFragment(), null);
    }

    /**
     * Name, size and modification time come from the content provider where it has them.
     */
    private SelectedFile toSelectedFile(Uri uri, String intentType) {
        // Defaults are the last path segment as the name, size 0 and the current time in seconds,
        // so 90 500 ms gives 90.
        String name = uri.getLastPathSegment();
        long size = 0;
        long modified = System.currentTimeMillis() / 1000;
        // try-with-resources closes the cursor and skips the close when query returns null.
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (column >= 0 && cursor.getString(column) != null) {
                    name = cursor.getString(column);
                }
                column = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (column >= 0) {
                    size = cursor.getLong(column);
                }
                column = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                // DATE_MODIFIED is in seconds, like the default; a value of 0 or less keeps the
                // default.
                if (column >= 0 && cursor.getLong(column) > 0) {
                    modified = cursor.getLong(column);
                }
            }
        } catch (RuntimeException e) {
            // an unreadable provider leaves the defaults
        }
        String mimeType = getContentResolver().getType(uri);
        long mediaId = 0;
        // Only MediaStore URIs carry a media id; parseId reads the last segment as a number, and a
        // non-numeric segment throws, which leaves 0.
        if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            try {
                mediaId = ContentUris.parseId(uri);
            } catch (RuntimeException e) {
                mediaId = 0;
            }
        }
        return new SelectedFile(uri, name, mimeType != null ? mimeType : intentType, size, mediaId, modified);
    }

    private void showFragment(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        // No back stack entry, so this screen becomes the root and Back from it leaves the
        // activity.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    private void pushFragment(Fragment fragment) {
        // Added to the back stack, so Back returns to the screen it replaced.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment)
                .addToBackStack(null).commit();
    }

    /** The screens have no coordinator layout: in-app messages show as toasts. */
    @Override
    public CoordinatorLayout getCoordinatorLayout() {
        return null;
    }

    public SharingSnapshot getShare() {
        return share;
    }

    @Override
    public void onPublicLinksRequested() {
        pushFragment(new ShareProgressFragment());
    }

    @Override
    public void onOnlineDrivesRequested() {
        pushFragment(new SharingFragment());
    }

    @Override
    public void onLocationClick() {
        pushFragment(new SharingBrowserFragment());
    }

    /**
     * Opens the public-link dialog for files uploaded as snapshot {@code snapshotHash}.
     */
    void showShareLink(List files, String deviceId, String path, String snapshotHash) {
        Bundle args = new Bundle();
        args.putString("action", "com.aldedor.android.fragment.dialog.ACTION_SHARE_EXTENSION_ITEMS");
        // Copied into an ArrayList because putParcelableArrayList accepts only that type.
        args.putParcelableArrayList("shareFileList", new ArrayList<SelectedFile>(files));
        args.putString("deviceId", deviceId);
        args.putString("snapshotHash", snapshotHash);
        args.putString("path", path);
        ShareLinkDialog dialog = new ShareLinkDialog();
        dialog.setArguments(args);
        // Shown on the activity's own fragment manager, so the detach callback set in onCreate
        // finishes the activity when the dialog closes.
        dialog.show(getSupportFragmentManager(), "ShareDialog");
    }

    void finishSharing() {
        finish();
    }

    void cancelShare() {
        finish();
    }

    @Override
    public void onBackPressed() {
        Fragment top = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // A top screen that implements SharingNavigator takes the whole back press; the default
        // behaviour runs only for the other screens.
        if (top instanceof SharingNavigator) {
            ((SharingNavigator) top).goBack();
        } else {
            super.onBackPressed();
        }
    }
}
