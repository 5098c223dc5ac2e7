/*
 * onAttach reads the starting index and the mail list from the arguments. onCreateView builds a
 * pager over that list with MailPagerAdapter, keeps a 1-based page label in step through a page
 * change listener, and connects the back, previous and next arrows to onClick. The pager itself
 * tracks the current page after that.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.aldedor.android.R;

import java.util.List;

/**
 * Pages through a list of mails starting at a given index; the arrows step one page and back pops
 * the back stack.
 */
public class MailPagerFragment extends Fragment implements View.OnClickListener {
    /**
     * The starting index from the arguments; it is never updated, since the pager tracks the
     * current page.
     */
    private int position;
    /**
     * Raw list handed to MailPagerAdapter, which expects ShareItemInfo elements; the cast is
     * unchecked.
     */
    private List mailList;

    private ViewPager pager;
    private TextView pageNumberView;

    public MailPagerFragment() {

    }

    /**
     * Arguments must carry "position" and "mailList"; with no arguments bundle this throws a
     * NullPointerException. Both are read here, so they are set before onCreateView uses them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle bundle = getArguments();

        position = bundle.getInt("position");
        // A missing "mailList" key yields null, which makes mailList.size() in onCreateView throw.
        mailList = bundle.getParcelableArrayList("mailList");

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_mails_previewer, container, false);
        pager = root.findViewById(R.id.vpMailPreview);

        ImageView back = root.findViewById(R.id.ivBack);
        back.setOnClickListener(this);

        ImageView previousMail = root.findViewById(R.id.ivPreviousMail);
        previousMail.setOnClickListener(this);

        ImageView nextMail = root.findViewById(R.id.ivNextMail);
        nextMail.setOnClickListener(this);

        pageNumberView = root.findViewById(R.id.tvPageNumber);
        // The label is 1-based, e.g. position 0 of 5 mails shows "1/5".
        pageNumberView.setText((position + 1) + "/" + mailList.size());

        // The child fragment manager makes the page fragments belong to this fragment, so they are
        // destroyed with it.
        MailPagerAdapter adapter = new MailPagerAdapter(getChildFragmentManager(), mailList);
        pager.setAdapter(adapter);
        // Keeps one page on each side of the current one alive.
        pager.setOffscreenPageLimit(1);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // This parameter hides the field, so the field keeps the starting index.
                pageNumberView.setText((position + 1) + "/" + mailList.size());
            }
        });

        // Jumps to the starting page only when there is at least one mail.
        if (adapter.getCount() > 0) {
            // false jumps straight to the page with no scroll animation.
            pager.setCurrentItem(position, false);
        }
        return root;
    }


    @Override
    public void onClick(View view) {
        // Clicks on any other view id are ignored.
        switch (view.getId()) {
            case R.id.ivBack:
                closeFragment();
                break;
            case R.id.ivPreviousMail:
                showPreviousMail();
                break;
            case R.id.ivNextMail:
                showNextMail();
        }
    }

    private void showNextMail() {
        // Stays put on the last mail.
        if (pager.getCurrentItem() == mailList.size() - 1) return;
        // setCurrentItem with one argument scrolls with animation once the pager has been laid
        // out, and onPageSelected then updates the label.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    private void showPreviousMail() {
        // Stays put on the first mail.
        if (pager.getCurrentItem() == 0) return;
        pager.setCurrentItem(pager.getCurrentItem() - 1);
    }

    private void closeFragment() {
        // Pops the most recent transaction of the manager that holds this fragment.
        getFragmentManager().popBackStack();
    }

    public static final String TAG = "ln";
}
