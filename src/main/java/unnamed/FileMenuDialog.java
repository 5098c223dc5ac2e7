/*
 * Builds and handles a context menu for one mail item taken from the fragment arguments. onAttach
 * reads the item and the fullMenu flag and then builds the action list. A click maps the list
 * position back to an ActionItem and dispatches on its action to helpers inherited from
 * ContextMenuDialog. The list opens with an add or remove favourite entry, chosen by the item's
 * current state, and ends with download; fullMenu puts share link and open-in between them, so the
 * menu has two or four entries.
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

public class FileMenuDialog extends ContextMenuDialog {

    private MailItem item;
    private boolean fullMenu;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Bundle bundle = getArguments();

        // Without arguments no menu list is built here.
        if (bundle == null) {
            return;
        }

        item = bundle.getParcelable("item");
        // fullMenu must be read before buildMenuItems runs, because the list depends on it; a
        // missing key gives the short menu.
        fullMenu = bundle.getBoolean("fullMenu", false);

        if (item != null) {
            buildMenuItems(item);
        }
    }

    @Override
    protected String getActionName() {
        // Returns the same action string that ShareLinkDialog.handleAction routes to
        // shareFilestreamItems, which reads the item from the "item" argument.
        return "com.aldedor.android.fragment.dialog.ACTION_SHARE_FILESTREAM_ITEMS";
    }

    protected void buildMenuItems(MailItem item) {
        items = new ArrayList<>();

        String label;
        int resId;
        ActionItem.Action action;

        if (!item.isFavorite()) {
            label = getString(R.string.file_context_favorite_add);
            resId = R.drawable.ic_add_to_favourites;
            action = ActionItem.Action.ADD_FAVOURITE;
        } else {
            label = getString(R.string.file_context_favorite_remove);
            resId = R.drawable.ic_remove_from_favourites;
            action = ActionItem.Action.REMOVE_FAVOURITE;
        }

        items.add(new ActionItem(label, resId, action));

        if(fullMenu) {
            label = getString(R.string.file_context_share_link);
            resId = R.drawable.ic_share_file_context;
            action = ActionItem.Action.CREATE_PUBLIC_LINK;

            items.add(new ActionItem(label, resId, action));

            label = getString(R.string.file_context_open_in);
            resId = R.drawable.ic_open_in;
            action = ActionItem.Action.OPEN_WITH;

            items.add(new ActionItem(label, resId, action));
        }

        label = getString(R.string.file_context_download);
        resId = R.drawable.ic_download_context;
        action = ActionItem.Action.DOWNLOAD;

        items.add(new ActionItem(label, resId, action));
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // position indexes items in the order built above. With fullMenu false, position 1 is
        // DOWNLOAD; with it true, position 1 is CREATE_PUBLIC_LINK.
        ActionItem actionItem = items.get(position);

        switch (actionItem.action) {
            case DOWNLOAD:
                downloadItem(item);
                break;
            case OPEN_WITH:
                openItem(item);
                break;
            case CREATE_PUBLIC_LINK:
                shareItem(item);
                break;
            case ADD_FAVOURITE:
                addToFavourites(item);
                break;
            case REMOVE_FAVOURITE:
                removeFromFavourites(item);
                break;
        }
    }

    @Override
    public void performAction(Realm realm, ActionItem.Action action, AppCompatActivity act, MailItem item) {
        // Replaces the stored item, so the calls below act on the item passed in rather than the
        // one from the arguments. Actions other than the two handled below do nothing here.
        this.item = item;

        switch (action) {
            case CREATE_PUBLIC_LINK:
                showShareDialog(act.getSupportFragmentManager(), this.item);
                break;
            case OPEN_WITH:
                downloadAndOpen(this.item, act);
                break;
        }
    }
}
