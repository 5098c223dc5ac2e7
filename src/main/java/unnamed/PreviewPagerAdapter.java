/*
 * Feeds a pager one preview fragment per MailItem. It picks the fragment class from the item's
 * MIME type prefix and fills the fragment's arguments according to the action given at
 * construction. The item list is held as passed in, and setItems only swaps the reference.
 */
package unnamed;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class PreviewPagerAdapter extends FragmentStatePagerAdapter {
    private List items;
    /**
     * The constructor overwrites this initial value, so the action passed in always wins.
     */
    private String action = "com.aldedor.android.activity.ACTION_PREVIEW_FROM_BROWSING";

    public PreviewPagerAdapter(FragmentManager fm, List items,String action) {
        super(fm);
        setItems(items);
        this.action = action;
    }

    private Bundle createArguments(MailItem item) {
        Bundle args = new Bundle();
        // Browsing previews get the device, snapshot hash and path to look the item up. Filestream
        // previews get the item itself as a Parcelable. Any other action adds only the action
        // string.
        switch (action) {
            case "com.aldedor.android.activity.ACTION_PREVIEW_FROM_BROWSING":
                args.putString("deviceId",item.getDeviceId());
                args.putString("snapshotHash",item.getSnapshotHash());
                args.putString("path",item.getPath());
                break;
            case "com.aldedor.android.activity.ACTION_PREVIEW_FROM_FILESTREAM":
                args.putParcelable("item",item);
                break;
        }
        args.putString("action",action);
        return args;
    }

    public String getItemTitle(int position) {
        // A negative position or a null list yields null instead of a title.
        if(position >= 0) {
            if(items != null) {
                return ((MailItem) items.get(position)).getTitle();
            }
        }
        return null;
    }


    public List getItems() {
        return items;
    }

    public void setItems(List items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Fragment getItem(int position) {
        MailItem data = (MailItem)items.get(position);
        Bundle args = createArguments(data);
        Fragment f;

        // Image, audio or video, vCard, calendar and RFC 822 mail types each map to their own
        // preview fragment. Any other type gets a bare Fragment with no arguments.
        if(data.getMimeType().startsWith("image/")) {
            f = new ImagePreviewFragment();
        } else if(data.getMimeType().startsWith("video/") || data.getMimeType().startsWith("audio/")){
            f = new VideoPreviewFragment();
        } else if (data.getMimeType().startsWith("text/x-vcard")) {
            f = new ContactPreviewFragment();
        } else if (data.getMimeType().startsWith("text/calendar")) {
            f = new CalendarPreviewFragment();
        } else if (data.getMimeType().startsWith("message/rfc822")) {
            f = new MailPreviewFragment();
        } else {
            return new Fragment();
        }

        f.setArguments(args);

        return f;
    }
}
