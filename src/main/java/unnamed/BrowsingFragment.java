package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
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
import io.realm.RealmChangeListener;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

/**
 * Fragment class for browsing fragment. Displays files and folders contained inside
 * the selected folder.
 *
 */
public class BrowsingFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener,
        RealmChangeListener,
        BrowsingAdapter.ItemListener {

    private AppPreferences settings;
    private Realm realm;

    /**
     * totalCount is the server-reported item count from onProgress. loadedOffset sums the entries
     * each page skipped (deleted system entries, from onLoadCount) and is reset when a load starts
     * at index 0. onLoadMore stops once the next offset reaches totalCount.
     */
    private int totalCount;
    private int loadedOffset;

    private Device device;
    private String path;
    private String snapTime;

    private FolderListener folderListener;

    private BrowsingAdapter adapter;
    private MailItem currentItem;
    /** The sorted and filtered children of currentItem shown in local mode; null until filterItems runs. */
    private RealmResults filteredItems;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private EndlessScrollListener scrollListener;
    private ViewTypeReceiver viewTypeReceiver;
    private boolean scrolling;
    private int sortSetting;
    //  Cached filter setting to check if filtering changes.
    private int filterSetting;
    /**
     * Kept across view destruction so onCreateView can reuse the inflated hierarchy and its
     * listeners.
     */
    View rootView;


    public interface FolderListener {
        void onFolderSelected(String deviceId, String snapshotHash, String parentPath,String title);
    }

    /**
     *  Method updates column count
     */
    private void applySpanCount(final int spanCount) {
        // The fade runs only when grid mode actually flips. The adapter switches mode at once,
        // while the new span count waits until the view is fully transparent, so the relayout is
        // not seen.
        final boolean gridMode = settings.isGridViewType();

        if(gridMode != adapter.isGridMode()) {
            adapter.setGridMode(gridMode);
            // fade out recycler view
            AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
            fadeOut.setInterpolator(new DecelerateInterpolator());
            fadeOut.setDuration(75L);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // apply new span count
                    ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(spanCount);
                    recyclerView.getLayoutManager().requestLayout();
                    // fade in
                    AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                    fadeIn.setInterpolator(new AccelerateInterpolator());
                    // The fade out takes 75 ms and the fade in 150 ms, so a switch costs about 225
                    // ms.
                    fadeIn.setDuration(150L);
                    recyclerView.startAnimation(fadeIn);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            recyclerView.startAnimation(fadeOut);
        }
    }

    /**
     *  Opens the item in PreviewActivity.
     */
    private void openPreview(final MailItem mailItem) {
        // Items of excluded mime types are not opened
        if(PreviewActivity.isUnpreviewable(mailItem.getMimeType())) {
            return;
        }

        Intent intent = new Intent(getContext(), PreviewActivity.class).
                putExtra("deviceId", mailItem.getDeviceId()).
                putExtra("snapshotHash", mailItem.getSnapshotHash()).
                putExtra("parentPath", mailItem.getParentPath()).
                putExtra("itemPath", mailItem.getPath());

        intent.setAction("com.aldedor.android.activity.ACTION_PREVIEW_FROM_BROWSING");
        // Request code 1. The action tells the preview to build its pages from deviceId,
        // snapshotHash and path rather than from a parcelled item.
        startActivityForResult(intent, 1);
    }

    /**
     * The backup whose date is the "snaptime" argument, or the latest one when none matches.
     */
    private BackupRecord getSnapshot() {
        if (snapTime != null && device.getBackups() != null) {
            for (BackupRecord backup : device.getBackups()) {
                if (snapTime.equals(backup.getDate())) {
                    return backup;
                }
            }
        }
        return device.getBackupLatest();
    }

    /**
     *  Opens folder to navigate (goes one level deeper.)
     */
    private void openFolder(MailItem item) {
        if(folderListener != null) {
            folderListener.onFolderSelected(device.getGuid(), getSnapshot().getDate(), item.getPath(), item.getTitle());
        }
    }

    /**
     *  Gets column count
     */
    private int getSpanCount() {
        if(settings.isGridViewType()) {
            // Grid mode shows three columns and list mode one; applySpanCount uses this to pick
            // the new count.
            return 3;
        }

        return 1;
    }

    /**
     *  Returns the title for the given folder path.
     *  If path is "/", device name is used.
     *  If path is not root, and item is loaded, use mailitem's title. If path
     *  is not root and item is not loaded, show last path portion, which will be
     *  folder's title.
     */
    private String getDisplayTitle(String path) {
        // Device name
        if(path.equals("/")) {
            return this.device.getName();
        }
        // Selected folder name
        if(this.currentItem.isValid() && this.currentItem.getTitle() != null) {
            return this.currentItem.getTitle();
        }

        // Fallback until the folder row loads. split drops trailing empty strings, so "/a/b/" and
        // "/a/b" both give "b", which is then decoded.
        return getNameFromPath(path);

    }

    private String getNameFromPath(final String path) {
        String[] paths = path.split("/");
        return PathUtils.decodeName(paths[paths.length - 1]);
    }

    /**
     *  Whether the active device is a cloud device of one of the
     *  Office 365, G Suite, Dynamics 365 or Salesforce providers.
     */
    private boolean isOffice365Device() {
        return device.getType().equals(ServiceType.CLOUD.getKey()) && device.getSubType() != null
                &&
                (device.getSubType().equals(AccountProvider.O365.getKey())
                        || device.getSubType().equals(AccountProvider.O365BUSINESS.getKey())
                        || device.getSubType().equals(AccountProvider.O365NG.getKey())
                        || device.getSubType().equals(AccountProvider.O365ADMIN.getKey())
                        || device.getSubType().equals(AccountProvider.GSUITE.getKey())
                        || device.getSubType().equals(AccountProvider.DYNAMICS365.getKey())
                        || device.getSubType().equals(AccountProvider.SFORCE.getKey())
                );
    }

    /**
     *  While on grid mode,
     *  If view is focused gets out of focus.
     *  If not focused, e.g. first click, gets focused.
     */
    private boolean toggleFocus(final View mView) {
        // Returns whether the click should open the item. In list mode this is always true. In
        // grid mode the first tap only focuses the cell (false), and the second tap clears focus
        // and opens it (true).
        if(settings.isGridViewType()) {
            if(mView.isFocused()) {
                mView.clearFocus();
                return true;
            } else {
                mView.requestFocus();
                return false;
            }
        }

        return true;
    }

    private void showFooter() {
        adapter.showFooter();
    }
    /**
     *  Listen for touch events.
     *  On move marks scrolling; on release clears the focus of the focused child
     *  or clicks it.
     */
    private boolean onTouchEvent(final View view, final MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                scrolling = true;
                break;
            case MotionEvent.ACTION_UP:
                View focusedChild = recyclerView.getFocusedChild();

                if(focusedChild != null) {
                    if(focusedChild.isFocused()) {
                        focusedChild.clearFocus();
                    } else {
                        focusedChild.performClick();
                    }
                }
                break;
        }
        // Returning false leaves the event to the RecyclerView, so scrolling and child clicks
        // still work.
        return false;
    }

    /**
     *  Update for change on recycler view items
     */
    private void onResultsChanged(final RealmResults  mList) {
        adapter.updateItems(mList, settings.isGridViewType());
        // Any result, including an empty one, ends the pull-to-refresh spinner.
        refreshLayout.setRefreshing(false);
    }

    /**
     *  Loads files and folders
     */
    private void loadData(String path) {
        // Server-side search and the listed cloud providers load in pages. Everything else fetches
        // the whole folder and filters locally in filterItems.
        if(settings.isBSearchEnabled() || isOffice365Device()) {
            loadPage(path, 0, false);
        } else {
            refreshFromServer(path);
        }
    }

    /**
     *  Loads files and folder with pages
     *  Requests data from DeviceSyncClient with the current sort and filter settings.
     *  @param path is the snapshot Path corresponding to path inside cache to be
     *              loaded.
     *
     */
    private void loadPage(String path, int startIndex, boolean reset) {
        if(reset) {
            // the next page is loading, so the adapter shows its loading footer
            recyclerView.post(() -> showFooter());
        }
        ListQuery query = new ListQuery();

        query.device = device.getGuid();
        query.snapTime = getSnapshot().getDate();
        query.snapshotHash = getSnapshot().getHash();
        query.pathRoot = path;
        query.startIndex = startIndex;
        query.sortOrder = SortSettings.getInstance(getContext());
        query.filters = FilterManager.getInstance(getContext());

        // A first page restarts the running offset; later pages add to it through onLoadCount.
        if (startIndex == 0) {
            this.loadedOffset = 0;
        }

        // Requests are tagged with this class so that onDetach can cancel them all in one call.
        KeepitApplication.getInstance().getNetworkManager().searchAndCache(query, new DeviceSyncClient.FolderCallback() {
            @Override
            public void onFolderLoaded(RealmList set) {
            }

            @Override
            public void onLoadCount(int count) {
                loadedOffset += count;
            }

            @Override
            public void onProgress(int total) {
                BrowsingFragment.this.totalCount = total;
            }

            @Override
            public void onResponse(RealmList response) {
                // current folder not loaded yet
                if(!currentItem.isValid()) {
                    // The folder row may not exist until this response is cached, so the async
                    // query is run again to pick it up.
                    bindCurrentItem();
                }
                refreshLayout.setRefreshing(false);
                adapter.hideFooter();
            }

            @Override
            public void onError(VolleyError error) {
                adapter.hideFooter();
                refreshLayout.setRefreshing(false);
                if(error instanceof TimeoutError) {
                    NotificationReceiver.show(KeepitApplication.getAppContext().getString(R.string.error_timeout), NotificationReceiver.TYPE_INFO);
                }
            }
        }, reset, getClass());
    }

    /**
     *  Refreshes, updates the UI with the latest server data.
     *  Uses updateFolder to request the folder.
     */
    private void refreshFromServer(String path) {
        KeepitApplication.getInstance().getNetworkManager().updateFolder(new DeviceSyncClient.FolderCallback() {
            @Override
            public void onProgress(int total) {

            }

            @Override
            public void onFolderLoaded(RealmList set) {
                // The response can arrive after onDetach closed the Realm, and touching managed
                // objects then throws.
                if(realm.isClosed()) {
                    return;
                }

                if(!currentItem.isValid()) {
                    bindCurrentItem();
                }
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onLoadCount(int count) {
            }

            @Override
            public void onResponse(RealmList response) {

            }

            @Override
            public void onError(VolleyError error) {
                refreshLayout.setRefreshing(false);
                if(error instanceof TimeoutError) {
                    NotificationReceiver.show(KeepitApplication.getAppContext().getString(R.string.error_timeout), NotificationReceiver.TYPE_INFO);
                }
            }
        }, device.getGuid(), getSnapshot().getHash(), path, getClass());
    }
    /**
     * Applies the selected sorting and filters on the folder's items.
     * @param currentItem current folder that holds the items.
     *                    Sort and filter is applied on that
     */
    @SuppressWarnings("unchecked")
    private void filterItems(MailItem currentItem) {
        FilterManager filters = FilterManager.getInstance(KeepitApplication.getAppContext());
        Pair<String[], Sort[]> sortPair = SortSettings.getInstance(KeepitApplication.getAppContext()).buildSortPair();
        // Realm's or() joins the next condition, so the result is folders plus every item matching
        // any selected filter. Folders are always kept when filtering.
        RealmQuery query = currentItem.getItems().where();

        // a single non-null entry at index 0 means no filtering
        if(filters.getSelectedFilters().size() != 1 ||
                filters.getSelectedFilters().get(0) == null ) {
            query = query.equalTo("isFolder", true);

            for(int i = 0; i < filters.getSelectedFilters().size();i++) {
                query = query.or();
                int key = filters.getSelectedFilters().keyAt(i);

                switch (key) {
                    case 3: // video
                        // contains is a substring match, so any mime type holding "video/"
                        // anywhere is counted.
                        query = query.contains("mimeType", "video/");
                        break;
                    case 4: // messages
                        query = query.contains("mimeType", "message/");
                        break;
                    case 5: // documents
                        query = query.contains("mimeType", "text/")
                                .or().contains("mimeType", "application/msword")
                                .or().contains("mimeType", "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                                .or().contains("mimeType", "application/vnd.ms-fontobject")
                                .or().contains("mimeType", "font/otf")
                                .or().contains("mimeType", "font/ttf")

                                .or().contains("mimeType", "application/epub+zip")
                                .or().contains("mimeType", "application/javascript")
                                .or().contains("mimeType", "application/json")
                                .or().contains("mimeType", "application/vnd.oasis.opendocument.presentation")
                                .or().contains("mimeType", "application/vnd.oasis.opendocument.spreadsheet")
                                .or().contains("mimeType", "application/vnd.oasis.opendocument.text")
                                .or().contains("mimeType", "application/pdf")
                                .or().contains("mimeType", "application/vnd.ms-powerpoint")
                                .or().contains("mimeType", "application/vnd.openxmlformats-officedocument.presentationml.presentation")
                                .or().contains("mimeType", "application/rtf")
                                .or().contains("mimeType", "application/x-sh")
                                .or().contains("mimeType", "application/x-shockwave-flash")
                                .or().contains("mimeType", "application/typescript")
                                .or().contains("mimeType", "application/vnd.visio")
                                .or().contains("mimeType", "application/xhtml+xml")
                                .or().contains("mimeType", "application/vnd.ms-excel")
                                .or().contains("mimeType", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                                .or().contains("mimeType", "application/xml")
                                .or().contains("mimeType", "application/vnd.mozilla.xul+xml");
                        break;
                    case 2: // audio
                        query = query.contains("mimeType", "audio/");
                        break;
                    case 1: // images
                        query = query.contains("mimeType", "image/");
                        break;
                }
            }
        }

        // Sorting and filtering run asynchronously. The listener fires once the results are ready
        // and again on every later change, refreshing the adapter each time. The previous query's
        // listener goes, so only the latest folder, sort and filter reach the adapter.
        if (filteredItems != null) {
            filteredItems.removeAllChangeListeners();
        }
        filteredItems = query.sort(sortPair.first, sortPair.second)
        .findAllAsync();
        filteredItems.addChangeListener(mResults-> {
           onResultsChanged((RealmResults)mResults);
        });
    }

    /**
     *  Sets the current folder, and attaches listeners to receive
     *  when it has loaded.
     */
    private void bindCurrentItem() {
        if(currentItem != null) {
            // Drops listeners on the previous query so that a stale folder can no longer trigger
            // onChange.
            currentItem.removeAllChangeListeners();
        }
        String snapshotHash = getSnapshot().getHash();
        // findFirstAsync returns at once with an unloaded object whose isValid is false. This
        // fragment's onChange runs once it loads and again whenever the row changes. The row is
        // keyed by device, chosen backup hash and path.
        currentItem = realm.where(MailItem.class)
                .equalTo("deviceId", device.getGuid())
                .equalTo("snapshotHash", snapshotHash)
                .equalTo("path", path)
                .findFirstAsync();

        currentItem.addChangeListener(this);
    }

    private void loadSettings() {
        sortSetting = SortSettings.getInstance(getContext()).getFlags();
        filterSetting = FilterManager.getInstance(getContext()).getSelectionMask();
    }

    /**
     *  Called when the current folder item has loaded or changed.
     *  Updates the title and shows the folder's items.
     */
    public void onItemLoaded(MailItem current) {
        if(current.isValid()) {
            updateTitle();

            // Paged modes show the folder's children as stored, since the query already carried
            // sort and filter. setLoading(false) lets the scroll listener request the next page.
            if(settings.isBSearchEnabled() || isOffice365Device()) {
                adapter.updateItems(current.getItems(), settings.isGridViewType());
                scrollListener.setLoading(false);
            } else {
                filterItems(current);
            }
        }
    }


    @Override
    public void onItemClick(View view, MailItem item) {
        if (item.isFolder()){
            openFolder(item);
        }
        else {
            // If it is a file and click
            if(toggleFocus(view)) {
                openPreview(item);
            }
        }
    }

    @Override
    public void onItemAction(MailItem item, ActionItem.Action action) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // An action chosen directly on the item runs at once; without one, the full context menu
        // is shown.
        if (action != null) {
            ShareDialogFragment sd = new ShareDialogFragment();
            sd.performAction(realm, action, activity, item);
        } else {
            ContextMenuDialog cmd = FragmentFactory.createFor(item, settings.isGridViewType(), true);
            cmd.show(getActivity().getSupportFragmentManager(), ContextMenuDialog.TAG);
        }
    }

    @Override
    public int getTitle() {
        return 0;
    }

    @Override
    protected void updateTitle() {
        super.getListener().setTitle(getDisplayTitle(path));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Settings are read here because onCreate, which runs after onAttach, already needs them
        // for the adapter.
        settings = AppPreferences.getInstance(context);
        loadSettings();

        // Opened here and closed in onDetach; every Realm use in this fragment must fall between
        // the two.
        realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration());

        if(getArguments() != null) {
            String deviceId = getArguments().getString("deviceId",null);

            path = getArguments().getString("path",null);
            snapTime = getArguments().getString("snaptime", null);

            if(deviceId != null) {
                // loadData and bindCurrentItem read device right after this, so a matching device
                // must exist whenever a path is given.
                device = realm.where(Device.class)
                        .equalTo("guid", deviceId).findFirst();
            }
        }
        // without a path there is nothing to show
        if(path == null) {
            FragmentManager fm = getFragmentManager();
            if(null != fm) {
                fm.popBackStack();
            }
        } else {
            // loadData starts the network request; bindCurrentItem then watches the cached folder
            // row that the request fills.
            this.loadData(path);
            this.bindCurrentItem();
        }
    }

    @Override
    public void onChange(Object o) {
        // Only currentItem registers this listener, so the object is always a MailItem.
        MailItem item = (MailItem) o;
        this.onItemLoaded(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host activity must implement FolderListener, otherwise this cast throws
        // ClassCastException.
        folderListener = (FolderListener) getActivity();
        // Created here rather than in onCreateView, so the adapter and its items outlive each
        // view.
        adapter = new BrowsingAdapter(getContext(),settings.isGridViewType());
        adapter.setListener(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            // A reused view may be stale, since the title and column count can change while this
            // fragment is off screen.
            updateTitle();
            applySpanCount(getSpanCount());
        } else {
            rootView = inflater.inflate(R.layout.fragment_browsing, container, false);
            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshBrowsing);
            refreshLayout.setOnRefreshListener(this);
            refreshLayout.setColorSchemeColors(FormatUtils.getColor(R.color.white));
            refreshLayout.setProgressBackgroundColorSchemeColor(FormatUtils.getColor(R.color.green));
            // The spinner stays until the first result or error arrives.
            refreshLayout.setRefreshing(true);

            recyclerView = (RecyclerView) rootView.findViewById(R.id.rvBrowsing);
            final GridLayoutManager gm = new GridLayoutManager(getContext(), getSpanCount(), RecyclerView.VERTICAL, false);
            // listeners
            recyclerView.setLayoutManager(gm);
            recyclerView.setAdapter(adapter);
            scrollListener = new EndlessScrollListener(gm) {
                @Override
                public int getViewTypeForPage(int position) {
                    return 0;
                }

                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    // Load more as limit reached
                    int loadOffset = totalItemsCount + loadedOffset;

                    // Example: 40 items counted by the scroll listener and loadedOffset 60 give
                    // 100. With totalCount 100 nothing more is requested.
                    if(loadOffset >= totalCount) {
                        return;
                    }

                    loadPage(path, loadOffset, true);
                }
                @Override
                public void onPreScroll() {
                    // Focus is cleared only after a drag; a plain tap keeps the grid cell focused
                    // for toggleFocus.
                    if(scrolling) {
                        recyclerView.clearFocus();
                    }
                }
            };
            recyclerView.addOnScrollListener(scrollListener);
            recyclerView.setOnTouchListener((v,event) -> {
                return onTouchEvent(v,event);
            });
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The receiver is registered in onViewCreated, so each view lifetime registers and
        // unregisters exactly one.
        super.onDestroyView();
        // unregister
        LocalBroadcastManager.getInstance(KeepitApplication.getAppContext()).unregisterReceiver(viewTypeReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // remove listeners
        if(currentItem != null) {
            // Listeners are removed before the Realm closes, so no callback reaches a closed
            // instance.
            currentItem.removeAllChangeListeners();
        }
        if (filteredItems != null) {
            filteredItems.removeAllChangeListeners();
        }
        folderListener = null;

        KeepitApplication.getInstance().cancelPending(getClass());
        // close connection
        realm.close();
    }

    @Override
    public void onRefresh() {
        // Resets the endless-scroll counters so paging starts again from the first page.
        scrollListener.resetState();
        loadData(path);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // register explicitly
        viewTypeReceiver = new ViewTypeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.aldedor.android.receiver.VIEW_TYPE");
        filter.addAction("com.aldedor.android.receiver.SORTING_AND_FILTERING");

        LocalBroadcastManager.getInstance(KeepitApplication.getAppContext()).registerReceiver(viewTypeReceiver,filter);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Returns early when both cached settings still match the preferences, so restoring the
        // view does not reload.
        if(settings.getSortType() == sortSetting &&
           settings.getFilterType() == filterSetting) {
            return;
        }
        loadSettings();
        refreshLayout.setRefreshing(true);
        // Paged modes must ask the server again for the new order. Local mode rebinds the folder,
        // whose onChange reruns filterItems.
        if(settings.isBSearchEnabled() || isOffice365Device()) {
            loadData(this.path);
        }
        else {
            bindCurrentItem();
        }
    }

    /**
     * Listens to changes in grid/column count (view type) and in sorting and filtering.
     * Immediately applies the new settings.
     */
    private class ViewTypeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) {
                return;
            }
            // A switch on a null String throws NullPointerException, so a null action must be
            // rejected first.
            if(intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "com.aldedor.android.receiver.VIEW_TYPE":
                    applySpanCount(getSpanCount());
                    break;
                case "com.aldedor.android.receiver.SORTING_AND_FILTERING":
                    // Reuses the restore path to compare the settings and reload if they changed.
                    onViewStateRestored(null);
                    break;
            }
        }
    }


}
