/*
 * Makes a bare ListView the whole view. Once the view exists, it asks the app's network manager to
 * download the preview item. The local path that comes back goes to the subclass's showFile, and a
 * VolleyError is only logged.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.preview.PreviewFragment;

import java.io.File;

/**
 * Preview page of a backed-up file whose entries are listed: the file is downloaded, then
 * showFile fills the list.
 */
public abstract class FileListPreviewFragment extends PreviewFragment {
    protected ListView listView;

    @Override
    public ViewGroup getPreviewContainer() {
        return listView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same ListView is returned as the preview container by getPreviewContainer.
        listView = new ListView(getContext());
        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        KeepitApplication.getInstance().getNetworkManager().download(new ResponseCallback<String>() {
            @Override
            public void onResponse(String localPath) {
                // The answer can arrive after the view or fragment is gone. showFile is then
                // skipped, because the subclasses build their adapters from getContext().
                if (listView != null && getContext() != null) {
                    showFile(new File(localPath));
                }
            }

            @Override
            public void onError(VolleyError error) {
                // A failed download leaves the list with no adapter.
                error.printStackTrace();
            }
        }, getPreviewItem(), getActivity());
    }

    /** Fills listView with the downloaded file's entries. */
    protected abstract void showFile(File file);
}
