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
import java.io.IOException;

import ezvcard.Ezvcard;

/**
 * Preview page of a backed-up vCard file: the file is downloaded and its contacts are listed.
 */
public class ContactPreviewFragment extends PreviewFragment {
    private ListView listView;

    @Override
    public ViewGroup getPreviewContainer() {
        return listView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getContext());
        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        KeepitApplication.getInstance().getNetworkManager().download(new ResponseCallback<String>() {
            @Override
            public void onResponse(String localPath) {
                showContacts(new File(localPath));
            }

            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
            }
        }, getPreviewItem(), getActivity());
    }

    private void showContacts(File file) {
        if (listView == null || getContext() == null) {
            return;
        }
        ContactPreviewAdapter adapter = new ContactPreviewAdapter(getContext());
        try {
            adapter.setItems(Ezvcard.parse(file).all());
        } catch (IOException e) {
            e.printStackTrace();
        }
        listView.setAdapter(adapter);
    }
}
