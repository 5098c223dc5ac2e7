package unnamed;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    // The minimum amount of items to have below your current scroll position before loading more.
    private int visibleThreshold = 2;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items in the dataset after the last load
    private int previousTotalItemCount = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    // Sets the starting page index
    private int startingPageIndex = 0;
    // Init viewType for paging and footer
    private int initialViewType = -1;
    private int footerViewType = initialViewType;

    private RecyclerView.LayoutManager layoutManager;

    /**
     * init() runs before the layout manager is assigned. It calls overridable methods, so subclass
     * overrides run before the subclass's own fields are initialized.
     */
    public EndlessScrollListener(GridLayoutManager layoutManager) {
        init();
        this.layoutManager = layoutManager;
        // The threshold counts rows, not items. A threshold of 2 with 3 spans means loading starts
        // within 6 items of the end.
        visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
    }

    // Loads the given page of data
    public abstract void onLoadMore(int page, int totalItemCount);

    public abstract int getViewTypeForPage(int page);

    private int getLastVisibleItemPosition() {
        int lastVisibleItemPosition = 0;
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
            // get maximum element within the list
            lastVisibleItemPosition = getMaxPosition(staggeredGridLayoutManager.findLastVisibleItemPositions(null));
        } else if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
        } else if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            lastVisibleItemPosition = gridLayoutManager.findLastVisibleItemPosition();
        }
        return lastVisibleItemPosition;
    }

    // method for getting the maximum value
    public int getMaxPosition(int[] positions) {
        // An empty array gives 0. The first entry seeds the maximum, so {4, 7, 5} gives 7.
        int maxPosition = 0;
        for (int i = 0; i < positions.length; i++) {
            if (i == 0) {
                maxPosition = positions[i];
            } else if (positions[i] > maxPosition) {
                maxPosition = positions[i];
            }
        }
        return maxPosition;
    }


    private void init() {
        // The footer view type comes from getViewTypeForPage(-1). If that returns -1,
        // hasFooterType() is false.
        footerViewType = getViewTypeForPage(initialViewType);
        startingPageIndex = getStartingPageIndex();
        int vThreshold = getVisibleThreshold();
        // An override of getVisibleThreshold only takes effect if it is larger than the built-in
        // 2.
        if (vThreshold > visibleThreshold)
            visibleThreshold = vThreshold;
    }


    public int getStartingPageIndex() {
        return startingPageIndex;
    }


    public int getVisibleThreshold() {
        return visibleThreshold;
    }


    public boolean isLastItemFooter(RecyclerView.Adapter adapter) {
        int adapterItemCount = adapter.getItemCount();
        // An empty adapter never counts as ending in a footer.
        return adapterItemCount > 0 && adapter.getItemViewType(adapterItemCount - 1) == footerViewType;
    }


    public boolean hasFooterType() {
        return footerViewType != initialViewType;
    }

    public abstract void onPreScroll();

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        onPreScroll();
        // Skip when not scrolling down while still loading
        if (dy > 0 || !loading) {
            final RecyclerView.Adapter adapter = view.getAdapter();
            final int totalItemCount = adapter.getItemCount();
            int lastVisibleItemPosition = getLastVisibleItemPosition();

            // If it is end of the list. Plus footer exists, and last item is not footer
            boolean needLoad = lastVisibleItemPosition + visibleThreshold > totalItemCount;
            if (needLoad) {
                if (hasFooterType() && !isLastItemFooter(adapter)) {
                    if (totalItemCount < previousTotalItemCount) {
                        // The list has been refreshed, reset the page index.
                        this.currentPage = startingPageIndex;
                    } else if (totalItemCount == previousTotalItemCount) {
                        // If it is last page, step the page index back
                        this.currentPage = currentPage == startingPageIndex ? startingPageIndex : currentPage - 1;
                    }
                }
                // loading starts true and resetState sets it true again. No load fires until
                // setLoading(false) is called.
                if (!loading) {
                    // Make this true for next onScroll
                    loading = true;
                    // Kept to tell a refreshed list or an empty last page at the next load.
                    previousTotalItemCount = totalItemCount;
                    // The page is incremented before the call, so the first load asks for
                    // startingPageIndex + 1.
                    onLoadMore(++currentPage, totalItemCount);
                }
            }
        }
    }

    /**
     * Call this method whenever performing new searches with new search parameters.
     */
    public void resetState() {
        this.currentPage = this.startingPageIndex;
        this.previousTotalItemCount = 0;
        this.loading = true;
    }
}
