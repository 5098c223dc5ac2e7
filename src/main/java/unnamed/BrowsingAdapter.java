/*
 * Shows MailItem entries in a RecyclerView, either as list rows or as a grid of file tiles and
 * folder tiles, depending on the gridMode flag. getItemTypeAt maps each item and the current mode
 * to one of three view types, onCreateItemViewHolder inflates the matching layout, and
 * onBindItemViewHolder hands each holder to its bind method. File entries load a thumbnail over
 * the network with Volley, and each holder keeps at most one pending request, which is cancelled
 * when the holder is rebound. A failed load or an unknown file type shows a file-type icon
 * instead. Taps, share, open-with and menu buttons report the item at the holder's current
 * position to an optional ItemListener. In grid mode, a tile that gains focus zooms around a
 * chosen pivot and reveals its controls.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;

import java.util.List;

public class BrowsingAdapter extends LoadMoreAdapter {

    // view types
    private static final int VIEW_TYPE_LIST = 0x1;

    protected Context context;
    /**
     * Supplies the API base URL that thumbnail paths are appended to.
     */
    protected AppPreferences session;

    private static final int VIEW_TYPE_GRID = 0x2;
    private static final int VIEW_TYPE_GRID_FOLDER = 0x3;
    /**
     * Read on every getItemTypeAt call; changing it does not by itself rebind views that are
     * already shown.
     */
    protected boolean gridMode = false;
    /**
     * May stay null; every click handler checks it first and does nothing without it.
     */
    protected ItemListener listener;

    /**
     * Leaves gridMode false, so items start in the list layout.
     */
    protected BrowsingAdapter(Context context) {
        super(context);
        this.context = context;
        this.session = AppPreferences.getInstance(context);
    }

    public BrowsingAdapter(Context context, boolean gridMode) {
        super(context);
        this.context = context;
        this.gridMode = gridMode;
        this.session = AppPreferences.getInstance(context);
    }

    @Override
    public long getItemIdAt(int position) {
        return ((MailItem) items.get(position)).getClass().hashCode();
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case VIEW_TYPE_LIST:
            // The list layout is also the fallback for any unexpected view type.
            default:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.view_browsing_list_item, parent, false);
                return new FileViewHolder(view);

            case VIEW_TYPE_GRID:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.view_browsing_grid_item, parent, false);
                return new GridItemViewHolder(view);

            case VIEW_TYPE_GRID_FOLDER:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.view_browsing_grid_folder, parent, false);
                return new GridFolderViewHolder(view);
        }
    }

    @Override
    public int getItemTypeAt(int position) {
        if (gridMode) {
            MailItem it = (MailItem) items.get(position);
            // Folders and rtbf items share the folder tile; every other item gets a file tile with
            // a thumbnail.
            if (it.isFolder() || it.isRtbf())
                return VIEW_TYPE_GRID_FOLDER;
            else
                return VIEW_TYPE_GRID;

        } else
            return VIEW_TYPE_LIST;
    }

    protected void bindGridItem(final GridItemViewHolder holder, int position) {
        MailItem mailItem = (MailItem) items.get(position);

        holder.titleView.setText(mailItem.getTitle());
        if (mailItem.isFolder()) {
            // Cancelling the holder's pending request stops a thumbnail started for an earlier
            // item from landing on this folder tile after the holder is recycled.
            holder.cancelRequest();
            holder.progressBar.setVisibility(View.GONE);
            holder.thumbnail.setImageResource(R.drawable.ic_folder);
        } else {
            // Clearing the old bitmap and showing the spinner hides the recycled tile's previous
            // image until the new image or the fallback icon arrives.
            holder.thumbnail.setImageBitmap(null);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.loadThumbnail(mailItem);
        }
        mailItem.checkIsFavorite();
    }

    // grid item click handlers
    private void onItemClick(GridItemViewHolder holder, View view) {
        if (listener != null) {
            // The position is read at click time, so the item matches the holder's current place
            // even if items moved since it was bound.
            listener.onItemClick(view, (MailItem) items.get(holder.getAdapterPosition()));
        }
    }

    private void onShareClick(GridItemViewHolder holder, View view) {
        if (listener != null) {
            listener.onItemAction((MailItem) items.get(holder.getAdapterPosition()), ActionItem.Action.CREATE_PUBLIC_LINK);
        }
    }

    private void onOpenWithClick(GridItemViewHolder holder, View view) {
        if (listener != null) {
            listener.onItemAction((MailItem) items.get(holder.getAdapterPosition()), ActionItem.Action.OPEN_WITH);
        }
    }

    private void onContextClick(GridItemViewHolder holder, View view) {
        if (listener != null) {
            // Passes no action (null), unlike the share and open-with buttons, which each name
            // one.
            listener.onItemAction((MailItem) items.get(holder.getAdapterPosition()), null);
        }
    }

    public void setGridMode(boolean checked) {
        // Only stores the flag; visible items keep their view type until rebound, for example by
        // updateItems, which also sets this flag and refreshes.
        gridMode = checked;
    }

    public boolean isGridMode() {
        return gridMode;
    }

    // interactions listeners
    public void setListener(ItemListener mListener) {
        this.listener = mListener;
    }

    // grid item focus changes
    private void onFocusChanged(GridItemViewHolder holder, View view, boolean gainFocus) {
        if (gainFocus) {
            // Controls appear and the pivot is set before the scale starts, so the 1.4x zoom grows
            // away from the grid edge the tile sits on.
            holder.showControls();
            applyPivot(view, holder.getAdapterPosition());
            view.animate().scaleX(1.4f).scaleY(1.4f).setDuration(100).start();
            // Elevation 1 draws the enlarged tile above its neighbours; losing focus puts it back
            // to 0.
            ViewCompat.setElevation(view, 1);
        } else {
            holder.hideControls();
            view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
            ViewCompat.setElevation(view, 0);
        }
    }

    // scale pivot chosen from the item's place in a three-column grid
    protected void applyPivot(View view, int position) {
        // The cast requires a GridLayoutManager; the row and column math below assumes three
        // columns, with item 0 in the left column.
        GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
        int firstPos = lm.findFirstVisibleItemPosition();
        int lastPos = lm.findLastVisibleItemPosition();
        // Example: with firstPos 6, the first visible row is positions 6 to 8.
        boolean onFirstRow = position >= firstPos && position <= (firstPos + 3 - 1);
        // Example: lastPos 14 gives 14 % 3 + 1 = 3, so positions 12 to 14 count as the last row;
        // lastPos 13 gives 2, so only 12 and 13.
        boolean onLastRow = (lastPos - position) < ((lastPos % 3) + 1);
        // position % 3 gives the column: 0 is left, 1 is middle, 2 is right; for example, position
        // 7 is in the middle column.
        boolean onLCol = ((position % 3) + 1) == 1;
        boolean onRCol = ((position % 3) + 1) == 3;

        // The first row wins when a tile is on both rows. First-row tiles pivot on their top edge
        // so the zoom extends downward, last-row tiles pivot on their bottom edge, and others
        // pivot on their vertical centre. Measured sizes are used, so the view must already be
        // laid out.
        if (onFirstRow) {
            if (onLCol) {
                view.setPivotX(0);
            } else {
                int width = view.getMeasuredWidth();
                view.setPivotX(onRCol ? width : width / 2);
            }
            view.setPivotY(0);
        } else if (onLastRow) {
            if (onLCol) {
                view.setPivotX(0);
            } else {
                int width = view.getMeasuredWidth();
                view.setPivotX(onRCol ? width : width / 2);
            }
            view.setPivotY(view.getMeasuredHeight());
        } else {
            view.setPivotX(onLCol ? 0 : (onRCol ? view.getMeasuredWidth() : view.getMeasuredWidth() / 2));
            view.setPivotY(view.getMeasuredHeight() / 2);
        }
    }

    // view holders
    private class FileViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView sizeView;
        TextView updatedView;
        CardView cardView;
        ImageView thumbnail;
        ImageView favoriteIcon;
        ImageButton menuButton;
        ProgressBar progressBar;
        /**
         * The one in-flight thumbnail request for this row, or null; it is replaced through
         * setRequest and cleared by cancelRequest.
         */
        Request pendingRequest;

        FileViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.cvItem);
            titleView = view.findViewById(R.id.tvItemTitle);
            sizeView = view.findViewById(R.id.tvItemSize);
            updatedView = view.findViewById(R.id.tvItemUpdated);
            menuButton = view.findViewById(R.id.ibContext);
            thumbnail = view.findViewById(R.id.imageItem);
            favoriteIcon = view.findViewById(R.id.ivFavorite);
            progressBar = view.findViewById(R.id.pbImage);

            // Listeners are attached once per holder and look up the item only when clicked, so
            // rebinding does not need to reset them.
            cardView.setOnClickListener(v -> onItemClicked(v));
            menuButton.setOnClickListener(v -> onMenuClicked(v));
        }

        private void showBitmap(Bitmap response) {
            progressBar.setVisibility(View.GONE);
            thumbnail.setImageBitmap(response);
        }

        /**
         * On a failed load, the file-type icon rid stands in for the thumbnail and the spinner is
         * hidden.
         */
        private void showErrorImage(int rid, VolleyError error) {
            progressBar.setVisibility(View.GONE);
            thumbnail.setImageResource(rid);
            error.printStackTrace();
        }

        private void onItemClicked(View v) {
            if (listener != null) {
                listener.onItemClick(v, (MailItem) items.get(getAdapterPosition()));
            }
        }

        private void onMenuClicked(View v) {
            if (listener != null) {
                listener.onItemAction((MailItem) items.get(getAdapterPosition()), null);
            }
        }

        public void setRequest(Request request) {
            // Cancelling the previous request first stops a slow response for an item this row
            // used to show from replacing the current thumbnail.
            cancelRequest();
            pendingRequest = request;
        }

        public void cancelRequest() {
            if (pendingRequest != null) {
                pendingRequest.cancel();
                pendingRequest = null;
            }
        }

        void loadThumbnail(MailItem item) {

            // The icon is looked up before branching because it is both the fallback on error and
            // the image shown for unknown types.
            int rid = FileTypes.getFileIconRes(item);
            FileType type = FileTypes.getDocumentCategory(item.getMimeType());

            // Only items with a known document category go to the network; UNKNOWN types show the
            // icon straight away.
            if (type != FileType.UNKNOWN) {

                // The small thumbnail path is appended to the API base URL from preferences.
                String url = session.getApiUrl() + item.getThumbnailUrl(ThumbnailSize.S);
                // Zero max width and height leave the decoded bitmap unscaled; Volley delivers
                // both callbacks on the main thread, so they can touch the views directly.
                ImageRequest request = new ImageRequest(
                        url,
                        this::showBitmap,
                        0, 0,
                        null, null,
                        error -> showErrorImage(rid, error)
                );

                // The request is stored before it is queued, so a later rebind can cancel it even
                // if it has not started.
                setRequest(request);
                // The list holder passes the context's class along with the request, while the
                // grid holder queues without it.
                KeepitApplication.getInstance().addToQueue(request, context.getClass());

            } else {

                progressBar.setVisibility(View.GONE);
                thumbnail.setImageResource(rid);
            }
        }

        public void setRtbfState(boolean rtbf) {
            // Rtbf rows cannot be clicked, and their menu button turns invisible but keeps its
            // space; the updated date keeps its colour in both states.
            cardView.setEnabled(!rtbf);
            menuButton.setEnabled(!rtbf);

            if (rtbf) {
                menuButton.setVisibility(View.INVISIBLE);
                titleView.setTextColor(ContextCompat.getColor(context, R.color.blue_rtbf));
                sizeView.setTextColor(ContextCompat.getColor(context, R.color.blue_rtbf));
            } else {
                menuButton.setVisibility(View.VISIBLE);
                titleView.setTextColor(ContextCompat.getColor(context, R.color.blue));
                sizeView.setTextColor(ContextCompat.getColor(context, R.color.blue));
            }
        }
    }

    protected class GridItemViewHolder extends RecyclerView.ViewHolder {

        View card;
        TextView titleView;
        ProgressBar progressBar;
        ImageView thumbnail;
        ImageView shareButton;
        ImageView openInButton;
        ImageView contextButton;
        LinearLayout headerLayout;
        LinearLayout footerLayout;
        Request pendingRequest;

        GridItemViewHolder(View view) {
            super(view);
            card = view.findViewById(R.id.cvItem);
            // Makes the item view focusable even in touch mode, so it can take focus from touch as
            // well as from key navigation.
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);

            titleView = view.findViewById(R.id.tvItemTitle);
            progressBar = view.findViewById(R.id.pbImage);
            thumbnail = view.findViewById(R.id.imageItem);
            shareButton = view.findViewById(R.id.ivShare);
            openInButton = view.findViewById(R.id.ivOpenIn);
            contextButton = view.findViewById(R.id.ivContext);

            headerLayout = view.findViewById(R.id.llHeader);
            footerLayout = view.findViewById(R.id.llFooter);

            // Both helpers are protected and take this holder, so a subclass can replace how tiles
            // react to focus and clicks.
            setGridFocusListener(this);
            setGridItemListeners(this);
        }

        void loadThumbnail(MailItem item) {

            int rid = FileTypes.getFileIconRes(item);
            FileType type = FileTypes.getDocumentCategory(item.getMimeType());

            if (type != FileType.UNKNOWN) {

                // Grid tiles request the medium thumbnail instead of the small one used by list
                // rows.
                String url = session.getApiUrl() + item.getThumbnailUrl(ThumbnailSize.M);
                ImageRequest request = new ImageRequest(
                        url,
                        this::showBitmap,
                        0, 0,
                        null, null,
                        error -> showErrorImage(rid, error)
                );

                setRequest(request);
                KeepitApplication.getInstance().addToQueue(request);

            } else {

                progressBar.setVisibility(View.GONE);
                thumbnail.setImageResource(rid);
            }
        }

        private void showBitmap(Bitmap response) {
            progressBar.setVisibility(View.GONE);
            thumbnail.setImageBitmap(response);
        }

        private void showErrorImage(int rid, VolleyError error) {
            progressBar.setVisibility(View.GONE);
            thumbnail.setImageResource(rid);
            error.printStackTrace();
        }

        public void setRequest(Request request) {
            cancelRequest();
            pendingRequest = request;
        }

        public void cancelRequest() {
            if (pendingRequest != null) {
                pendingRequest.cancel();
                pendingRequest = null;
            }
        }

        void showControls() {
            headerLayout.setVisibility(View.VISIBLE);
            footerLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Uses GONE, so the header and footer take no space while the tile is unfocused.
         */
        void hideControls() {
            headerLayout.setVisibility(View.GONE);
            footerLayout.setVisibility(View.GONE);
        }
    }

    private class GridFolderViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        ImageView thumbnail;
        View card;

        GridFolderViewHolder(View view) {
            super(view);
            card = view.findViewById(R.id.cvItem);

            titleView = view.findViewById(R.id.tvItemTitle);
            thumbnail = view.findViewById(R.id.imageItem);

            // Only the card takes clicks; folder tiles have no share, open-with, menu or focus
            // handling.
            card.setOnClickListener(v -> onItemClicked(v));
        }

        private void onItemClicked(View v) {
            if (listener != null) {
                listener.onItemClick(v, (MailItem) items.get(getAdapterPosition()));
            }
        }

        /**
         * Sets both the colour and the icon, so binding needs no separate thumbnail step; rtbf
         * tiles are also disabled.
         */
        public void setRtbfState(boolean rtbf) {
            card.setEnabled(!rtbf);

            if (rtbf) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.blue_rtbf));
                thumbnail.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_rtbf_l));
            } else {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.blue));
                thumbnail.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_folder));
            }
        }
    }

    private void bindFolderItem(final GridFolderViewHolder holder, int position) {
        MailItem mailItem = (MailItem) items.get(position);
        holder.titleView.setText(mailItem.getTitle());
        mailItem.checkIsFavorite();
        // This call also sets the thumbnail, to either the rtbf icon or the folder icon.
        holder.setRtbfState(mailItem.isRtbf());
    }

    private void bindListItem(final FileViewHolder holder, int position) {

        MailItem mailItem = (MailItem) items.get(position);
        holder.titleView.setText(mailItem.getTitle());

        holder.sizeView.setText(FormatUtils.formatFileSize(context, Long.valueOf(mailItem.getSize())));
        // Setting an empty string stops a recycled row from showing the previous item's date when
        // this item has none.
        if (mailItem.getUpdated() != null)
            holder.updatedView.setText(String.valueOf(mailItem.getUpdated()));
        else
            holder.updatedView.setText("");

        // Folders and rtbf items need no network image, so any pending request from the recycled
        // row is cancelled and the spinner hidden; rtbf takes precedence for the icon.
        if (mailItem.isFolder() || mailItem.isRtbf()) {
            holder.cancelRequest();
            holder.progressBar.setVisibility(View.GONE);

            if (mailItem.isRtbf())
                holder.thumbnail.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_rtbf_l));
            else
                holder.thumbnail.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_folder));

        } else {
            holder.thumbnail.setImageBitmap(null);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.loadThumbnail(mailItem);
        }

        // isFavorite is read after checkIsFavorite has run; a non-favourite hides the star with
        // GONE.
        mailItem.checkIsFavorite();
        if (mailItem.isFavorite())
            holder.favoriteIcon.setVisibility(View.VISIBLE);
        else
            holder.favoriteIcon.setVisibility(View.GONE);

        // Applied last, so the rtbf colours and enabled state replace whatever the recycled row
        // showed before.
        holder.setRtbfState(mailItem.isRtbf());
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch uses the holder's own view type, which matches the holder class created for it
        // in onCreateItemViewHolder.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_LIST:
                bindListItem((FileViewHolder) holder, position);
                break;

            case VIEW_TYPE_GRID:
                bindGridItem((GridItemViewHolder) holder, position);
                break;

            case VIEW_TYPE_GRID_FOLDER:
                bindFolderItem((GridFolderViewHolder) holder, position);
                break;
        }
    }

    /**
     * Tile taps go to the card's parent view; share sends CREATE_PUBLIC_LINK, open-in sends
     * OPEN_WITH, and the context button sends a null action.
     */
    protected void setGridItemListeners(GridItemViewHolder holder) {

        ((View) holder.card.getParent()).setOnClickListener(view -> onItemClick(holder, view));
        holder.shareButton.setOnClickListener(view -> onShareClick(holder, view));
        holder.openInButton.setOnClickListener(view -> onOpenWithClick(holder, view));
        holder.contextButton.setOnClickListener(view -> onContextClick(holder, view));
    }

    /**
     * Focus is watched on the card's parent, the same view that takes tile clicks and is scaled in
     * onFocusChanged.
     */
    protected void setGridFocusListener(GridItemViewHolder holder) {
        ((View) holder.card.getParent()).setOnFocusChangeListener((view, gainFocus) -> onFocusChanged(holder, view, gainFocus));
    }

    public void updateItems(List itemList, boolean gridMode) {
        // Replaces the whole list and the mode together, so view types and data change in the same
        // refresh.
        items.clear();
        items.addAll(itemList);
        this.gridMode = gridMode;
        // Posting runs notifyDataSetChanged later from the RecyclerView's message queue instead of
        // right away; recyclerView must already be set.
        recyclerView.post(this::notifyDataSetChanged);
    }

    // listeners for interaction

    public interface ItemListener {

        void onItemClick(View view, MailItem item);

        /**
         * action is null when the row menu or the tile's context button was used.
         */
        void onItemAction(MailItem item, ActionItem.Action action);
    }
}
