/*
 * Fills the preview list with every vCard that ez-vcard reads from the downloaded file.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import ezvcard.Ezvcard;

/**
 * Preview page of a backed-up vCard file: the file is downloaded and its contacts are listed.
 */
public class ContactPreviewFragment extends FileListPreviewFragment {
    @Override
    protected void showFile(File file) {
        ContactPreviewAdapter adapter = new ContactPreviewAdapter(getContext());
        try {
            adapter.setItems(Ezvcard.parse(file).all());
        } catch (IOException e) {
            e.printStackTrace();
        }
        listView.setAdapter(adapter);
    }
}
