/*
 * Opens a swipeable, full-screen preview of files, with the file source chosen by the intent
 * action. Browsing reads a folder's previewable files from Realm, filestream uses the items of a
 * parcelled item, and public links uses every shared non-folder item. Each path builds a
 * PreviewPagerAdapter and sets currentItem and itemPath, and onCreate then opens the pager on the
 * page whose path matches itemPath. The toolbar title follows the selected page. The Realm
 * instance opened in onCreate backs the queries and is closed in onDestroy.
 */
package com.aldedor.android.preview;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.aldedor.android.R;
import com.aldedor.android.activity.SecureBaseActivity;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

import unnamed.KeepitBaseApplication;
import unnamed.MailItem;
import unnamed.PreviewPagerAdapter;
import unnamed.Share;
import unnamed.SortSettings;

public class PreviewActivity extends SecureBaseActivity implements PreviewFragment.VisibilityListener {
    /**
     * Matched by prefix, so "image/" covers "image/png" and "image/jpeg", and the Realm queries
     * below use the same list with beginsWith.
     */
    private static final String[] PREVIEWABLE_MIME_PREFIXES = {
            "image/",
            "video/",
            "audio/",
            "text/x-vcard",
            "text/calendar",
            "message/rfc822"
    };

    private Toolbar toolbar;
    private CoordinatorLayout coordinatorLayout;
    private TextView titleView;

    private PreviewPagerAdapter pagerAdapter;
    private Realm realm;

    private MailItem currentItem;
    private String itemPath;

    /**
     * Returns false as soon as one prefix matches: "image/png" gives false and "application/pdf"
     * gives true. The mime string must not be null, because startsWith is called on it.
     */
    public static boolean isUnpreviewable(String mime) {
        for (String previewableMimePrefix : PREVIEWABLE_MIME_PREFIXES) {
            if (mime.startsWith(previewableMimePrefix)) {
                return false;
            }
        }
        return true;
    }

    private PreviewPagerAdapter createBrowsingAdapter(Bundle bundle) {
        // The pair holds the field names and the matching sort directions that are applied to the
        // results below.
        Pair<String[], Sort[]> sortPair = SortSettings.getInstance(getApplicationContext()).buildSortPair();
        String currentDeviceId = bundle.getString("deviceId", null);
        String currentSnapshotHash = bundle.getString("snapshotHash", null);
        String currentParentPath = bundle.getString("parentPath", null);

        itemPath = bundle.getString("itemPath", null);

        RealmQuery<MailItem> builder = realm.where(MailItem.class)
                .equalTo("deviceId", currentDeviceId)
                .equalTo("snapshotHash", currentSnapshotHash)
                .equalTo("parentPath", currentParentPath)
                .equalTo("isFolder", Boolean.FALSE)
                .equalTo("rtbf", Boolean.FALSE).beginGroup();

        // Builds an OR group with no or() before the first term: prefix0 OR prefix1 OR … gives
        // five or() calls for the six prefixes.
        for (int i = 0; i < PREVIEWABLE_MIME_PREFIXES.length; ++i) {
            if (i != 0) {
                builder = builder.or();
            }
            builder = builder.beginsWith("mimeType", PREVIEWABLE_MIME_PREFIXES[i]);
        }

        // This first match is only used to reach its parent folder, so the query must find at
        // least one previewable file.
        currentItem = builder.endGroup().findFirst();

        // Re-queries the parent's items with the same folder, rtbf and MIME filters, so the pager
        // holds every previewable file in that folder and not just the first one.
        builder = currentItem
                .getParent()
                .getItems().where()
                .equalTo("isFolder", Boolean.FALSE)
                .equalTo("rtbf", Boolean.FALSE).beginGroup();

        for (int i = 0; i < PREVIEWABLE_MIME_PREFIXES.length; ++i) {
            if (i != 0) {
                builder = builder.or();
            }
            builder = builder.beginsWith("mimeType", PREVIEWABLE_MIME_PREFIXES[i]);
        }

        // The results are live Realm results, so they depend on the realm field staying open until
        // onDestroy.
        RealmResults<MailItem> items = builder.endGroup().sort(sortPair.first, sortPair.second).findAll();

        return new PreviewPagerAdapter(getSupportFragmentManager(), items, "com.aldedor.android.activity.ACTION_PREVIEW_FROM_BROWSING");
    }

    private PreviewPagerAdapter createFilestreamAdapter(Bundle bundle) {
        currentItem = bundle.getParcelable("item");
        itemPath = bundle.getString("itemPath");
        // Uses the item's own child list as the pages, and itemPath from the extras picks the
        // starting page.
        return new PreviewPagerAdapter(getSupportFragmentManager(), currentItem.getItems(), "com.aldedor.android.activity.ACTION_PREVIEW_FROM_FILESTREAM");
    }

    private PreviewPagerAdapter createPublicLinksAdapter(Bundle bundle) {
        String currentGuid = bundle.getString("guid");
        // If no share has this guid, currentItem and itemPath stay unset, and indexOfItemPath then
        // opens the first page.
        Share currentSelectedShare = realm.where(Share.class).equalTo("guid", currentGuid).findFirst();
        if (currentSelectedShare != null) {
            currentItem = currentSelectedShare.getItem();
            itemPath = currentItem.getPath();
        }
        // This source passes the browsing action to the adapter.
        return new PreviewPagerAdapter(getSupportFragmentManager(), loadPublicLinkItems(), "com.aldedor.android.activity.ACTION_PREVIEW_FROM_BROWSING");
    }

    /**
     * Collects the items of every share with a non-folder item, sorted by share title, so the user
     * can swipe across all public links and not only the opened one.
     */
    private List loadPublicLinkItems() {
        List<MailItem> items = new ArrayList<>();
        RealmResults<Share> shares = realm.where(Share.class)
                .isNotNull("item")
                .equalTo("item.isFolder", false)
                .sort("title", Sort.ASCENDING).findAll();
        for (Share share : shares) {
            items.add(share.getItem());
        }
        return items;
    }

    /**
     * Linear search over the adapter's items. A null path or a path with no match gives 0, the
     * first page. For example, paths [a, b, c] and "b" give 1.
     */
    private int indexOfItemPath(String path) {
        if (path == null) {
            return 0;
        }

        for (int i = 0; i < pagerAdapter.getItems().size(); ++i) {
            if (((MailItem) pagerAdapter.getItems().get(i)).getPath().equals(path)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void setVisibility(int visibility) {
        toolbar.setVisibility(visibility);
    }

    @Override
    public CoordinatorLayout getCoordinatorLayout() {
        return coordinatorLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened before the intent is checked, so even an early finish() leaves an open instance,
        // and onDestroy closes it.
        this.realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration());

        Intent intent = getIntent();
        setContentView(R.layout.activity_preview);

        coordinatorLayout = findViewById(R.id.mainCoordinatorLayout);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        titleView = toolbar.findViewById(R.id.toolbar_title);

        // Without an action or extras there is nothing to show, so setup stops before any adapter
        // is built, and the activity closes.
        if ((intent == null) || (intent.getAction() == null) || (intent.getExtras() == null)) {
            finish();
            return;
        }

        // Each branch sets pagerAdapter and also the currentItem and itemPath used for the
        // starting page.
        switch (intent.getAction()) {
            case "com.aldedor.android.activity.ACTION_PREVIEW_FROM_BROWSING":
                pagerAdapter = createBrowsingAdapter(intent.getExtras());
                break;
            case "com.aldedor.android.activity.ACTION_PREVIEW_FROM_FILESTREAM":
                pagerAdapter = createFilestreamAdapter(intent.getExtras());
                break;
            case "com.aldedor.android.activity.ACTION_PREVIEW_FROM_PUBLICLINKS":
                pagerAdapter = createPublicLinksAdapter(intent.getExtras());
                break;
        }

        ViewPager viewPager = findViewById(R.id.preview_files_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(true, new ScalePageTransformer());
        // Keeps one page on each side alive, so the neighbours drawn by the transformer are ready
        // to show.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTitleText(pagerAdapter.getItemTitle(position));
            }
        });

        // The start position and title are set only when there are pages. Later titles come from
        // the page-change listener.
        if (pagerAdapter.getCount() > 0) {
            int position = indexOfItemPath(itemPath);
            viewPager.setCurrentItem(position, false);
            setTitleText(pagerAdapter.getItemTitle(position));
        }

    }

    @Override
    protected void onDestroy() {
        if (realm != null) {
            realm.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up returns RESULT_OK to the caller before the activity closes.
                setResult(RESULT_OK);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    /**
     * Scales the pages beside the current one down to at most 95% and moves them toward the centre
     * as they slide.
     */
    private class ScalePageTransformer implements ViewPager.PageTransformer {
        private int previewBorderMargin = 0;
        private float previewMinScale = 0.95f;
        private float previewMinAlpha = 1.0f;

        @Override
        public void transformPage(View page, float position) {
            float pageWidth = page.getWidth();
            float pageHeight = page.getHeight();
            float recoveryFactor = 1.0f;

            // Pages beyond one page width on either side are hidden. A NaN position also fails
            // both tests and is hidden.
            if (position < -1 || !(position <= 1)) {
                page.setAlpha(0);
            } else {
                // Scale shrinks with distance but never goes below 0.95: position 0.02 gives 0.98,
                // and 0.5 gives 0.95.
                float scale = Math.max(previewMinScale, 1 - Math.abs(position));
                float vertMargin = pageHeight * (1 - scale) / 2;
                float horzMargin = pageWidth * (1 - scale) / 2;
                if (position < 0) {
                    // For a 1000×1000 page at scale 0.95, each margin is 25, so the shift is 25 −
                    // 12.5 = 12.5, taken toward the centre on each side.
                    page.setTranslationX((horzMargin - vertMargin / 2) - previewBorderMargin);
                } else {
                    page.setTranslationX(-(horzMargin - vertMargin / 2) + previewBorderMargin);
                }
                page.setScaleX(scale);
                page.setScaleY(scale);

                // Interpolates alpha between previewMinAlpha and recoveryFactor. With both at 1.0,
                // every visible page has alpha 1 whatever its scale.
                page.setAlpha(previewMinAlpha +
                        (scale - previewMinScale) / (1 - previewMinScale) * (recoveryFactor - previewMinAlpha));
            }
        }
    }
}
