/*
 * Shows the files picked for sharing, lets the user choose a destination, starts or cancels the
 * upload, and updates each file's row as upload broadcasts arrive. onCreateView wires the buttons,
 * registers the back-stack listener and the broadcast receiver, picks the share from the arguments
 * or from the host, and then builds the list adapter over selectedItems. Back-stack changes
 * re-read the host's share to show the destination and enable Save, and Save hands pendingShare to
 * ForegroundShareService. onDestroyView undoes both registrations made in onCreateView.
 */
package com.aldedor.android.objectstore.sharing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;

import java.text.MessageFormat;

import unnamed.LocalBroadcastReceiver;
import unnamed.NotificationReceiver;
import unnamed.SelectedFile;
import unnamed.SelectedFilesAdapter;

public class SharingFragment extends BaseShareFragment
        implements View.OnClickListener, FragmentManager.OnBackStackChangedListener {
    static final String TAG = "com.aldedor.android.objectstore.sharing.j";

    /**
     * Implemented by the hosting activity: onCreateView casts getActivity() to this type, so a
     * host that does not implement it fails with a ClassCastException.
     */
    interface LocationListener {
        void onLocationClick();
    }

    private TextView locationView;
    private Button saveButton;
    private LocationListener listener;
    private SharingSnapshot pendingShare;
    private SelectedFilesAdapter adapter;
    private LocalBroadcastReceiver uploadReceiver;

    /**
     * Reads the share passed in the arguments. Returns whether this is a sharing session.
     */
    private boolean readShareArguments() {
        // When SharingSnapshot reports no sharing in progress, the arguments are ignored and false
        // is returned, so onCreateView falls back to the host's share.
        if (!SharingSnapshot.isSharing()) {
            return false;
        }
        boolean isShareSession = false;
        Bundle arguments = getArguments();
        if (arguments != null) {
            isShareSession = arguments.getBoolean("com.aldedor.android.objectstore.sharing.KEY_SHARING_TO_ONLINE_DRIVE", false);
            if (isShareSession) {
                pendingShare = arguments.getParcelable("com.aldedor.android.objectstore.sharing.KEY_SHARE");
                if (pendingShare != null) {
                    // Replaces the inherited selectedItems with the share's own items, so the
                    // adapter built later in onCreateView lists them.
                    selectedItems = pendingShare.items;
                }
            }
        }
        return isShareSession;
    }

    private void registerUploadReceiver(Context context) {
        // The receiver is created once per fragment instance and reused when the view is
        // recreated; it is registered on every call and unregistered in onDestroyView.
        if (uploadReceiver == null) {
            uploadReceiver = new LocalBroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    super.onReceive(context, intent);
                    String action = intent.getAction();
                    if (action == null) {
                        return;
                    }
                    Bundle extras = intent.getExtras();
                    switch (action) {
                        case "com.aldedor.android.objectstore.sharing.ACTION_ITEM_UPLOADING": {
                            if (extras != null) {
                                // The broadcast position indexes selectedItems directly, so the
                                // sender must use the same list order; a missing key falls back to
                                // position 0, the first item.
                                int position = extras.getInt("com.aldedor.android.objectstore.sharing.KEY_ITEM_POSITION", 0);
                                SelectedFile selItem = selectedItems.get(position);
                                markItemUploading(selItem);
                            }
                            break;
                        }
                        case "com.aldedor.android.objectstore.sharing.ACTION_ITEM_UPLOADED": {
                            if (extras != null) {
                                int position = extras.getInt("com.aldedor.android.objectstore.sharing.KEY_ITEM_POSITION", 0);
                                SelectedFile selItem = selectedItems.get(position);
                                markItemUploaded(selItem);
                            }
                            break;
                        }
                        case "com.aldedor.android.objectstore.sharing.ACTION_SHARING_FINISHED": {
                            NotificationReceiver.showMessage(getString(R.string.done), NotificationReceiver.TYPE_INFO);
                            // A finished sharing run shows the done message and then ends the
                            // session through the host.
                            shareHost.finishSharing();
                            break;
                        }
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.aldedor.android.objectstore.sharing.ACTION_ITEM_UPLOADING");
        filter.addAction("com.aldedor.android.objectstore.sharing.ACTION_ITEM_UPLOADED");
        filter.addAction("com.aldedor.android.objectstore.sharing.ACTION_SHARING_FINISHED");

        // A local broadcast receiver only hears intents sent through LocalBroadcastManager within
        // this app process.
        LocalBroadcastManager.getInstance(context).registerReceiver(uploadReceiver, filter);
    }

    /**
     * Marks the item as uploaded.
     */
    private void markItemUploaded(SelectedFile selItem) {
        selItem.uploading = false;
        // Setting uploadedSize to the full size makes the row show the file as complete.
        selItem.uploadedSize = selItem.size;
        adapter.notifyDataSetChanged();
    }

    private void markItemUploading(SelectedFile item) {
        // Progress is reset to 0 so a file that starts uploading shows no leftover progress from
        // an earlier state.
        item.progress = 0;
        item.uploading = true;
        adapter.notifyDataSetChanged();
    }

    @Override
    public int getTitle() {
        return R.string.share_files_title;
    }

    @Override
    void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    private void startShareService(SharingSnapshot snapshot) {
        ForegroundShareService.Companion.startSharing(KeepitApplication.getAppContext(), snapshot);
    }

    @Override
    public void onBackStackChanged() {
        SharingSnapshot snapshot = shareHost.getShare();
        // A null path means no destination has been chosen yet, so the label is left alone and
        // Save stays disabled.
        if (snapshot.path != null) {
            // An empty path shows driveName alone. Otherwise both are joined, e.g. driveName "X"
            // and path "docs" show "X/docs".
            if (!snapshot.path.equalsIgnoreCase("")) {
                locationView.setText(MessageFormat.format("{0}/{1}", snapshot.driveName, snapshot.path));
            } else {
                locationView.setText(snapshot.driveName);
            }
            // Save is enabled only here, once a destination path exists.
            saveButton.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llLocation: {
                listener.onLocationClick();
                break;
            }
            case R.id.tvCancel: {
                // The service is stopped before the host ends the session, so no upload keeps
                // running after the screen closes.
                ForegroundShareService.Companion.stopSharing(KeepitApplication.getAppContext());
                shareHost.finishSharing();
                break;
            }
            case R.id.tvSave: {
                // Without a destination path, Save does nothing.
                if (pendingShare.path != null) {
                    startShareService(pendingShare);
                }
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        listener = (LocationListener) getActivity();
        View contentView = inflater.inflate(R.layout.fragment_upload, container, false);

        Button cancelButton = contentView.findViewById(R.id.tvCancel);
        cancelButton.setOnClickListener(this);
        saveButton = contentView.findViewById(R.id.tvSave);
        saveButton.setOnClickListener(this);
        // Disabled until onBackStackChanged sees a share with a path.
        saveButton.setEnabled(false);

        LinearLayout locationButton = contentView.findViewById(R.id.llLocation);
        locationButton.setOnClickListener(this);
        locationView = contentView.findViewById(R.id.tvLocation);
        // Paired with the removal in onDestroyView, so the listener lives exactly as long as the
        // view.
        getFragmentManager().addOnBackStackChangedListener(this);

        registerUploadReceiver(KeepitApplication.getAppContext());

        if (!readShareArguments()) {
            // no share in the arguments: use the host's current share
            pendingShare = shareHost.getShare();
        }

        ListView filesView = contentView.findViewById(R.id.lvFiles);
        // Built after readShareArguments, so the adapter wraps whichever list selectedItems holds
        // at that point, including a share's own items.
        adapter = new SelectedFilesAdapter(getContext(), selectedItems);
        filesView.setAdapter(adapter);

        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getFragmentManager().removeOnBackStackChangedListener(this);
        if (uploadReceiver != null) {
            LocalBroadcastManager.getInstance(KeepitApplication.getAppContext()).unregisterReceiver(uploadReceiver);
        }
    }

}
