/*
 * Shows search results as a three-column grid, loading more pages as the user scrolls and
 * reloading on swipe-to-refresh or when a sorting/filtering broadcast reports changed settings.
 * loadItems runs each query, and its callback updates the shared items list, the running offset
 * and the total count that onLoadMore relies on. onAttach registers the broadcast receiver and
 * onDetach unregisters it. onCreateView opens the realm and loads the first page, and
 * onDestroyView closes the realm. Tapping a file once focuses it and tapping it again opens a
 * preview over the whole loaded list.
 */
package unnamed;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;
import com.aldedor.android.preview.PreviewActivity;

import io.realm.Realm;
import io.realm.RealmList;

public class FileStreamFragment
        extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener, BrowsingAdapter.ItemListener, View.OnTouchListener {
    /**
     * Tags the search requests so onPause can cancel those still pending.
     */
    public static final String TAG = "jg";
    private ViewGroup rootView;
    private RecyclerView recyclerView;
    /**
     * Results loaded so far: replaced on a fresh load and extended on append.
     */
    private RealmList items;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Total count reported by onProgress; onLoadMore stops once the next offset reaches it.
     */
    private int totalItems;
    private AppPreferences settingsStore;
    /**
     * Sum of the counts from onLoadCount since the last load at offset 0.
     */
    private int loadedOffset;
    private Realm realm;
    private MailItem entryList;
    private boolean isTouching;
    private EndlessScrollListener scrollListener;
    private SelectableListAdapter streamAdapter;
    private SortingReceiver sortingReceiver;
    /**
     * Sort flags and filter mask saved at the last settings-driven reload; both start at 0.
     */
    private int savedSortValue;
    private int savedFilterValue;

    /**
     * Sorting and filtering view state has changed. Reloads the streams with updated view state.
     */
    private class SortingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "com.aldedor.android.receiver.SORTING_AND_FILTERING":
                    // Reloads only when the stored sort or filter settings differ from the saved
                    // ones.
                    onViewStateRestored(null);
                    break;
            }
        }
    }

    @Override
    public void onItemClick(View v, MailItem item) {
        // Folders are ignored. The first tap focuses a file, and a tap on the already focused file
        // clears focus and opens its preview.
        if (item.isFolder()) {
            return;
        }
        if (toggleFocus(v)) {
            openPreview(item);
        }
    }

    /**
     * Returns true only when v was already focused and has now been cleared; otherwise it requests
     * focus and returns false.
     */
    private boolean toggleFocus(View v) {
        if (v.isFocused()) {
            v.clearFocus();
            return true;
        }
        v.requestFocus();
        return false;
    }

    @Override
    public int getTitle() {
        return R.string.drawer_filestream;
    }

    @Override
    public void onItemAction(MailItem item, ActionItem.Action action) {
        // A chosen action runs directly; with no action, the item's context menu dialog is shown.
        if (action != null) {
            new FileMenuDialog().performAction(realm, action, (AppCompatActivity)getActivity(), item);
        } else {
            FragmentFactory.create(item).show(getActivity().getSupportFragmentManager(), ContextMenuDialog.TAG);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        settingsStore = AppPreferences.getInstance(context);
        sortingReceiver = new SortingReceiver();
        IntentFilter filters = new IntentFilter();
        filters.addAction("com.aldedor.android.receiver.SORTING_AND_FILTERING");
        LocalBroadcastManager.getInstance(getContext()).
                registerReceiver(sortingReceiver, filters);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The realm is opened on every call, before the cached-view check, and onDestroyView
        // closes it.
        realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration());
        // A view kept from an earlier call is returned as is, without reloading items.
        if (rootView != null) {
            return rootView;
        }
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_filestream, container, false);
        super.getListener().setTitle(getString(getTitle()));
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshFileStream);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(FormatUtils.getColor(R.color.white));
        refreshLayout.setProgressBackgroundColorSchemeColor(FormatUtils.getColor(R.color.green));

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvFileStreamItems);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3,
                RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        streamAdapter = new SelectableListAdapter(getContext());
        streamAdapter.setListener(this);
        recyclerView.setAdapter(streamAdapter);
        recyclerView.setItemAnimator(null);
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public int getViewTypeForPage(int page) {
                return 0;
            }

            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Example: with totalItemsCount 50 and loadedOffset 10, the next page starts at
                // 60. If the server reported 60 items in total, nothing more is loaded.
                int newItemsCount = totalItemsCount + loadedOffset;
                if (newItemsCount >= totalItems) {
                    return;
                }
                loadItems(newItemsCount, true);
            }

            @Override
            public void onPreScroll() {
                // Dragging clears focus, so an item focused by a first tap needs two new taps to
                // open after a scroll.
                if(isTouching) {
                    recyclerView.clearFocus();
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setOnTouchListener(this);
        entryList = new MailItem();
        loadItems(0 /*offset*/, false /*append*/);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        realm.close();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(getContext()).
                unregisterReceiver(sortingReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        KeepitApplication.getInstance().cancelPending(TAG);
    }

    @Override
    public void onRefresh() {
        scrollListener.resetState();
        // Clearing focus means no item is waiting for a second tap after the reload.
        recyclerView.clearFocus();
        loadItems(0 /*offset*/, false /*append*/);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (settingsStore.getSortType() != savedSortValue ||
                settingsStore.getFilterType() != savedFilterValue) {
            // The current sort flags and filter mask are recorded before the reload.
            saveViewState();
            loadItems(0 /*offset*/, false /*append*/);
        }
    }

    private void saveViewState() {
        this.savedSortValue = SortSettings.getInstance(getContext()).getFlags();
        this.savedFilterValue = FilterManager.getInstance(getContext()).getSelectionMask();
    }

    /**
     * Shows the list footer for appends or the refresh spinner for full loads, then runs a search.
     * The callback clears these indicators and either appends the results or replaces the list.
     */
    private void loadItems(final int offset, final boolean append) {

        if (append) {
            recyclerView.post(this::showFooter);
        }
        else {
            refreshLayout.setRefreshing(true);
        }
        final ListQuery lq = new ListQuery();
        lq.device = "";
        lq.pathRoot = "";
        lq.startIndex = offset;
        lq.sortOrder = SortSettings.getInstance(getContext());
        lq.filters = FilterManager.getInstance(getContext());
        lq.skipFolderSort = true;
        // Set when the screen shows the results of a search (MainActivity, ACTION_SEARCH).
        lq.searchTerms = getArguments() != null ? getArguments().getString(SearchManager.QUERY) : null;
        // A load at offset 0 resets the running offset that onLoadCount adds to.
        if (offset == 0) {
            loadedOffset = 0;
        }
        DeviceSyncClient.FolderCallback cb = new DeviceSyncClient.FolderCallback() {
            public void handleFolderResponse(RealmList folderArray) {
                refreshLayout.setRefreshing(false);
                streamAdapter.hideFooter();
                scrollListener.setLoading(false);
                if (append) {
                    items.addAll(folderArray);
                    streamAdapter.addItems(folderArray);
                } else {
                    items = folderArray;
                    streamAdapter.submitItems(items);
                }
                // entryList is updated with items after each response, so the preview receives the
                // full loaded list.
                entryList.setItems(items);
            }
            @Override
            public void onProgress(int count) {
                totalItems = count;
            }
            @Override
            public void onLoadCount(int count) {
                loadedOffset += count;
            }
            @Override
            public void onFolderLoaded(RealmList folderArray) {}
            @Override
            public void onError(VolleyError error) {
                scrollListener.setLoading(false);
                refreshLayout.setRefreshing(false);
                streamAdapter.hideFooter();
                // Only timeouts show a message; other errors just clear the loading indicators.
                if (error instanceof TimeoutError) {
                    NotificationReceiver.NotificationReceiverFactory.showMessage(
                            KeepitApplication.getAppContext().getString(R.string.error_timeout), NotificationReceiver.TYPE_INFO);
                }
            }
            @Override
            public void onResponse(RealmList<MailItem> result) {
                handleFolderResponse(result);
            }
        };
        KeepitApplication.getInstance().getNetworkManager().search(lq, cb, TAG);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so the RecyclerView still handles the event.
        isTouching = (event.getAction() == MotionEvent.ACTION_MOVE);
        return false;
    }

    private void showFooter() {
        streamAdapter.showFooter();
    }

    private void openPreview(MailItem file) {
        // Files whose MIME type can't be previewed are ignored. Others open the preview with the
        // whole loaded list and this file's path, using request code 1.
        if (PreviewActivity.isUnpreviewable(file.getMimeType())) {
            return;
        }
        startActivityForResult((new Intent(getContext(), PreviewActivity.class))
                .putExtra("item", entryList)
                .putExtra("itemPath", file.getPath())
                .setAction("com.aldedor.android.activity.ACTION_PREVIEW_FROM_FILESTREAM"), 1);
    }
}
