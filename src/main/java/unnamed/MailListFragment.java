/*
 * Shows the mailbox list fetched from the network in a pull-to-refresh ListView, and opens a
 * MailPagerFragment when a row is tapped. onCreateView builds the layout once and starts
 * loadMails. Each refresh calls loadMails again, and its callback stores the received list in
 * mails and hands it to the adapter. openMail passes that same list and the tapped position to the
 * pager. Requests carry TAG so that onDetach can cancel whatever is still in flight.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;

import java.util.ArrayList;
import java.util.List;

public class MailListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    public static final String TAG = "in";

    private SwipeRefreshLayout refreshLayout;
    private MailListAdapter adapter;
    private ViewGroup container;

    /**
     * Null until the first load succeeds. Shared by the adapter and openMail.
     */
    private List mails;

    /**
     * Shows the spinner until the callback clears it. On error, the previous list stays in place.
     */
    private void loadMails() {
        refreshLayout.setRefreshing(true);

        KeepitApplication.getInstance().getNetworkManager().getMailBoxList(new ResponseCallback<List>() {

            @Override
            public void onError(VolleyError e) {
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onResponse(List data) {
                onMailsLoaded(data);
            }

            private void onMailsLoaded(List data) {
                refreshLayout.setRefreshing(false);
                mails = data;
                adapter.setItems(mails);
            }

        }, TAG);
    }

    private void openMail(int position) {

        Fragment fragment = new MailPagerFragment();
        Bundle args = new Bundle();

        args.putInt("position", position);
        // The cast assumes the list from getMailBoxList is an ArrayList, and its elements must be
        // Parcelable to go into the bundle.
        args.putParcelableArrayList("mailList", (ArrayList) mails);
        fragment.setArguments(args);

        // addToBackStack lets the back button return to this list.
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, MailPagerFragment.TAG)
                .addToBackStack(null)
                .commit();


    }

    @Override
    public int getTitle() {
        return R.string.messages_fragment_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept and returned when the view is recreated, so the setup and the
        // initial load run only on the first call.
        if (this.container != null) return this.container;

        this.container = (ViewGroup) inflater.inflate(R.layout.fragment_mails, container, false);

        super.getListener().setTitle(getString(getTitle()));

        refreshLayout = (SwipeRefreshLayout) this.container.findViewById(R.id.refreshMails);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(FormatUtils.getColor(R.color.white));
        refreshLayout.setProgressBackgroundColorSchemeColor(FormatUtils.getColor(R.color.green));

        adapter = new MailListAdapter(mails, getContext());

        ListView list = (ListView) this.container.findViewById(R.id.lvMails);
        list.setOnItemClickListener(this);
        list.setAdapter(adapter);

        loadMails();

        return this.container;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels requests tagged TAG, so that their callbacks no longer arrive after the fragment
        // is detached.
        KeepitApplication.getInstance().cancelPending(TAG);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        openMail(position);
    }

    @Override
    public void onRefresh() {
        loadMails();
    }

}
