/*
 * Ties each sharing screen to its SharingActivity. onCreateView sets the host's title from
 * getTitle and binds both list fields to the host's share items. onSharingFinished hands an upload
 * result back to the host, which opens the link dialog.
 */
package com.aldedor.android.objectstore.sharing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.List;

import unnamed.SelectedFile;

/**
 * Base of the sharing screens hosted by {@link SharingActivity}. {@code selectedItems} and
 * {@code files} are the same list: the files of the host's share.
 */
public abstract class BaseShareFragment extends Fragment {
    protected SharingActivity shareHost;
    protected List<SelectedFile> selectedItems;
    protected List<SelectedFile> files;

    public abstract int getTitle();

    /**
     * Empty hooks; subclasses override the ones they need.
     */
    void refreshAdapter() {
    }

    void resetProgress() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast fails for any host other than SharingActivity.
        shareHost = (SharingActivity) getActivity();
        shareHost.setTitle(getTitle());
        // Both fields refer to the host's own list, so any change appears in the share that the
        // host saves with its state.
        selectedItems = files = shareHost.getShare().items;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * The files are uploaded as snapshot {@code snapshotHash} of device {@code deviceId}: offer a
     * public link to them.
     */
    protected void onSharingFinished(List files, String deviceId, String path, String snapshotHash) {
        shareHost.showShareLink(files, deviceId, path, snapshotHash);
    }
}
