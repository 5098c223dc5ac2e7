/*
 * FragmentStatePagerAdapter creates a fresh fragment whenever the pager needs a page and may
 * destroy and later restore pages, so each page's mail travels in its arguments bundle rather than
 * in a field.
 */
package unnamed;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * One {@link MessagePreviewFragment} page per mailbox message, handed over as the "mail" argument.
 */
public class MailPagerAdapter extends FragmentStatePagerAdapter {
    private final List<ShareItemInfo> mails;

    public MailPagerAdapter(FragmentManager fm, List<ShareItemInfo> mails) {
        super(fm);
        this.mails = mails;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        // ShareItemInfo goes in as a Parcelable; the list is held by reference and getCount reads
        // its current size.
        args.putParcelable("mail", mails.get(position));
        MessagePreviewFragment fragment = new MessagePreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return mails.size();
    }
}
