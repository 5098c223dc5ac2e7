/*
 * Chooses and builds the context menu dialog for a list object, passing its data as fragment
 * arguments. A MailItem gets ShareDialogFragment when isManaged() is true and FileMenuDialog
 * otherwise. A Share gets PublicLinkContextDialog with its guid. Any other object, null included,
 * yields null.
 */
package unnamed;

import android.os.Bundle;

public abstract class FragmentFactory {

    /**
     * Same as createFor with isGrid and fullMenu both false.
     */
    public static ContextMenuDialog create(Object object) {
        return createWithOptions(object, false);
    }

    public static ContextMenuDialog createWithOptions(Object object, boolean fullMenu) {
        return createFor(object, false, fullMenu);
    }

    public static ContextMenuDialog createFor(Object object, boolean isGrid, boolean fullMenu) {

        if (object instanceof MailItem) {
            MailItem item = (MailItem) object;
            return createItemFragment(item, isGrid, fullMenu);
        }
        if (object instanceof Share) {
            return createGuidFragment((Share) object);
        }
        // Callers must handle null for unsupported objects.
        return null;
    }

    private static ContextMenuDialog createItemFragment(MailItem item, boolean isGrid, boolean fullMenu) {
        ContextMenuDialog showDialog;

        Bundle args = new Bundle();
        args.putString("deviceId", item.getDeviceId());
        args.putString("snapshotHash", item.getSnapshotHash());
        args.putString("path", item.getPath());

        // Both branches pass deviceId, snapshotHash and path. The managed branch adds only isGrid;
        // the other adds fullMenu and the item itself as a Parcelable.
        if (item.isManaged()) {
            showDialog = new ShareDialogFragment();
            args.putBoolean("isGrid", isGrid);
        } else {
            showDialog = new FileMenuDialog();
            args.putBoolean("fullMenu", fullMenu);
            args.putParcelable("item", item);
        }
        showDialog.setArguments(args);
        return showDialog;
    }

    private static ContextMenuDialog createGuidFragment(Share share) {
        ContextMenuDialog showDialog;
        showDialog = new PublicLinkContextDialog();
        Bundle args = new Bundle();
        args.putString("guid", share.getGuid());
        showDialog.setArguments(args);
        return showDialog;
    }

}
