/*
 * Binds a Realm result set of Share records to RecyclerView rows that show the title, the expiry
 * date, a lock for protected shares and an icon. Rows of valid shares show a blue title and either
 * a thumbnail fetched through the application request queue or a folder icon. Other rows show a
 * red title and no icon. Each LinkViewHolder keeps its current thumbnail request and cancels it
 * when the row is rebound. It also forwards row and menu clicks, with the Share at the clicked
 * position, to the PublicLinksListener set through setListener.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;

import io.realm.RealmResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class PublicLinksAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;
    private AppPreferences serverConfig;
    private PublicLinksListener listener;

    /**
     * Untyped result set; each element is cast to Share when it is bound or clicked.
     */
    private RealmResults links;

    PublicLinksAdapter(Context context) {
        this.context = context;
        this.serverConfig = AppPreferences.getInstance(context);
        this.inflater = LayoutInflater.from(context);
    }

    private void bindLink(RecyclerView.ViewHolder holder, int position) {
        LinkViewHolder linkHolder = (LinkViewHolder) holder;
        // links must be set before binding; getItemCount returns 0 while it is null.
        Share share = (Share) links.get(position);
        if (share == null) return;

        boolean isActive = share.isValidShare();

        linkHolder.titleView.setText(share.getTitle());
        linkHolder.titleView.setTextColor(isActive ? FormatUtils.getColor(R.color.blue) : Color.RED);

        // Built for each bind; the first formatter's time zone is switched further down before
        // formatting.
        SimpleDateFormat expireDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        expireDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat offsetDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        offsetDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateString;
        try {
            // A value containing Z is read in ISO form, and anything else in the space-separated
            // form; both are read as UTC. The first formatter is then switched to the device zone
            // so it prints local time. A missing or unparsable value shows the unlimited-expiry
            // text instead.
            Date date = share.getExpires().contains("Z") ?
                    offsetDateFormatter.parse(share.getExpires()) :
                    expireDateFormatter.parse(share.getExpires());
            expireDateFormatter.setTimeZone(TimeZone.getDefault());
            dateString = expireDateFormatter.format(date);
        } catch (ParseException | NullPointerException e) {
            dateString = context.getResources().getString(R.string.public_links_share_expire_unlimited);
            e.printStackTrace();
        }

        linkHolder.dateView.setText(dateString);

        linkHolder.lockView.setVisibility(share.isProtected() ? View.VISIBLE : View.GONE);

        MailItem item = share.getItem();

        // A recycled row drops its earlier share's thumbnail and any request still pending for it.
        linkHolder.setPendingRequest(null);
        linkHolder.iconView.setImageDrawable(null);

        // Active file shares load a thumbnail, active folders get the folder icon, and inactive
        // shares keep the cleared, blank icon.
        if (isActive && !item.isFolder()) {
            linkHolder.loadIcon(share.getItem());
        } else if (isActive) {
            bindFolderIcon(linkHolder, item);
        }
    }

    /**
     * Sets the icon only when the item is a folder, repeating the check bindLink already made.
     */
    private void bindFolderIcon(LinkViewHolder linkHolder, MailItem item) {
        if (item.isFolder()) {
            linkHolder.iconView.setImageResource(R.drawable.ic_folder);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLinkHolder((LinkViewHolder) holder, position);
    }

    public void bindLinkHolder(LinkViewHolder holder, int position) {

        // Only one view type exists, since getItemViewType returns 0, so every row goes to
        // bindLink.
        final int viewType = holder.getItemViewType();
        switch (viewType) {
            default:
                bindLink(holder, position);
        }
    }

    @Override
    public LinkViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View rootView = inflater.inflate(R.layout.view_public_links_item, viewGroup, false);
        switch (viewType) {
            case RecyclerView.NO_POSITION:
            default:
                return new PublicLinksAdapter.LinkViewHolder(rootView);
        }
    }

    void setListener(PublicLinksListener listener) {
        this.listener = listener;
    }

    /**
     * No change notification is sent here, so the list redraws only when notified separately.
     */
    void setLinks(RealmResults links) {
        this.links = links;
    }

    @Override
    public int getItemCount() {
        return links == null ? 0 : links.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // A divider decoration is added on every attach, and earlier ones are not removed.
        recyclerView.addItemDecoration(new ListDividerDecoration(ContextCompat.getDrawable(context, R.drawable.context_menu_divider_inner), false));
    }

    interface PublicLinksListener {
        void onContextMenu(Share item);
        void onOpen(Share item);
    }

    /**
     * An inner class, so that its click handlers can read the adapter's listener and links.
     */
    class LinkViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        ImageView iconView, lockView, contextView;
        TextView titleView, dateView;
        com.android.volley.Request pendingRequest;

        LinkViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;

            iconView = itemView.findViewById(R.id.ivIcon);
            lockView = itemView.findViewById(R.id.ivLock);
            contextView = itemView.findViewById(R.id.ivContext);
            titleView = itemView.findViewById(R.id.tvTitle);
            dateView = itemView.findViewById(R.id.tvDate);

            contextView.setOnClickListener(this::onContextClick);
            rootView.setOnClickListener(this::onItemClick);
        }

        /**
         * Shows a placeholder image when the thumbnail fails to load.
         */
        private void showImageError(VolleyError error) {
            iconView.setImageResource(R.mipmap.ic_image);
            error.printStackTrace();
        }

        private void onContextClick(View view) {
            // Without a listener, or on a row being removed, clicks are ignored.
            if (listener == null || getAdapterPosition() == RecyclerView.NO_POSITION) return;
            listener.onContextMenu((Share) links.get(getAdapterPosition()));
        }

        private void onItemClick(View view) {
            if (listener == null || getAdapterPosition() == RecyclerView.NO_POSITION) return;
            listener.onOpen((Share) links.get(getAdapterPosition()));
        }

        /**
         * Requests the small thumbnail at the server's API URL joined with the item's path. Zero
         * width and height ask Volley not to scale the image. Every row's request is tagged
         * thumbnail, so cancelling that tag drops all pending loads together.
         */
        void loadIcon(MailItem item) {
            ImageRequest request = new ImageRequest(
                    serverConfig.getApiUrl() + item.getThumbnailUrl(ThumbnailSize.S),
                    iconView::setImageBitmap,
                    0, 0, null, null, this::showImageError);

            setPendingRequest(request);
            KeepitApplication.getInstance().addToQueue(request, "thumbnail");
        }

        // cancels the previous request of this row before keeping the new one
        public void setPendingRequest(Request pendingRequest) {
            if (this.pendingRequest != null) this.pendingRequest.cancel();
            this.pendingRequest = pendingRequest;
        }
    }

}
