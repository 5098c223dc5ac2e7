/*
 * A context menu dialog for a mail item, which is identified by its path, device id and snapshot
 * hash passed as fragment arguments. onAttach looks the item up in the inherited realm and fills
 * items through populateMenu, and onItemClick maps a tapped position back to that list to pick the
 * action. performAction is a separate entry point that re-queries the item in the realm it is
 * given and handles only the share-link and open-with actions.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldedor.android.R;

import io.realm.Realm;

import java.util.ArrayList;

public class ShareDialogFragment extends ContextMenuDialog {
    private MailItem selectedItem;
    private boolean gridMode;

    @Override
    public void performAction(Realm realm, ActionItem.Action action, AppCompatActivity activity, MailItem item) {
        String path = item.getPath();
        String deviceId = item.getDeviceId();
        String snapshotHash = item.getSnapshotHash();
        // The three fields together pick the item, and findFirst yields null when nothing matches;
        // that null is passed on as is. This lookup also replaces selectedItem for later clicks.
        selectedItem = realm.where(MailItem.class).equalTo("path", path)
                .equalTo("deviceId", deviceId)
                .equalTo("snapshotHash", snapshotHash)
                .findFirst();
        switch (action) {
            case CREATE_PUBLIC_LINK:
                showShareDialog(activity.getSupportFragmentManager(), selectedItem);
                break;
            case OPEN_WITH:
                downloadAndOpen(selectedItem, activity);
                break;
            default:
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Bundle args = getArguments();
        // Without arguments no item is looked up and populateMenu is never called.
        if (args == null) {
            return;
        }

        String path = args.getString("path", null);
        String deviceId = args.getString("deviceId", null);
        String snapshotHash = args.getString("snapshotHash", null);
        gridMode = args.getBoolean("isGrid", false);

        selectedItem = realm.where(MailItem.class).equalTo("path", path)
                .equalTo("deviceId", deviceId)
                .equalTo("snapshotHash", snapshotHash)
                .findFirst();

        if (selectedItem != null) {
            populateMenu(selectedItem);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The position indexes the list built by populateMenu, so the order of that list decides
        // which action a row triggers.
        ActionItem item = items.get(position);
        switch (item.action) {
            case CREATE_PUBLIC_LINK:
                shareItem(selectedItem);
                break;
            case OPEN_WITH:
                openItem(selectedItem);
                break;
            case ADD_FAVOURITE:
                addToFavourites(selectedItem);
                break;
            case REMOVE_FAVOURITE:
                removeFromFavourites(selectedItem);
                break;
            case DOWNLOAD:
                downloadItem(selectedItem);
                break;
            default:
        }
    }

    @Override
    protected String getActionName() {
        return "com.aldedor.android.fragment.dialog.ACTION_SHARE_BROWSING_ITEMS";
    }

    protected void populateMenu(MailItem mailItem) {
        items = new ArrayList<>();
        // Grid mode hides the share-link and open-with entries. For example, a file in grid mode
        // gets only Download, a folder in list mode gets only the share link, and a folder in grid
        // mode gets an empty menu.
        if (!gridMode) {
            items.add(new ActionItem(getString(R.string.file_context_share_link),
                    R.drawable.ic_share_file_context,
                    ActionItem.Action.CREATE_PUBLIC_LINK));
        }

        if (!mailItem.isFolder()) {
            if (!gridMode) {
                items.add(new ActionItem(getString(R.string.file_context_open_in),
                        R.drawable.ic_open_in,
                        ActionItem.Action.OPEN_WITH));
            }
            items.add(new ActionItem(getString(R.string.file_context_download),
                    R.drawable.ic_download_context,
                    ActionItem.Action.DOWNLOAD));
        }
    }
}
