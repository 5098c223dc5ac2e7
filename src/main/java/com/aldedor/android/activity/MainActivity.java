/*
 * Hosts the main screen: a toolbar with its own title view, a navigation drawer holding a
 * sorting-and-filtering list, a breadcrumb bar and a content frame in which fragments are swapped.
 * Drawer clicks route to showDevicesFragment or showOrAddFragment, which either show a fragment
 * already registered under the same tag or replace the content frame, clearing the back stack and
 * crumbs first when asked. Folder browsing pushes a crumb and a back-stack entry named
 * "BrowsingFragment" together, so crumb count and back-stack depth move in step.
 * onBackStackChanged caches the depth in backStackCount and toggles breadcrumb visibility and
 * sorting from the top entry. Actions arriving in the launching intent are handled in onResume,
 * and the intent is cleared once handled.
 */
package com.aldedor.android.activity;

import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.android.volley.VolleyError;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;
import com.aldedor.android.fragment.DevicesFragment;
import com.aldedor.android.view.BreadcrumbLayout;

import unnamed.AccountSettingsFragment;
import unnamed.AppConfigStore;
import unnamed.AppPreferences;
import unnamed.BaseFragment;
import unnamed.BrowsingFragment;
import unnamed.DrawerItemAnimator;
import unnamed.FileStreamFragment;
import unnamed.FilterSortAdapter;
import unnamed.FilterSortListener;
import unnamed.FilterSortWrapperAdapter;
import unnamed.KeepitResources;
import unnamed.MailListFragment;
import unnamed.ImportStatus;
import unnamed.PublicLinksFragment;
import unnamed.RestoreImportFragment;
import unnamed.ResponseCallback;
import unnamed.SettingsFragment;
import unnamed.SmsMmsBackup;
import unnamed.StringCallback;
import unnamed.WhatsNewDialogFragment;

public class MainActivity extends SecureBaseActivity implements BaseFragment.TitleListener,
                                                                BrowsingFragment.FolderListener,
                                                                FragmentManager.OnBackStackChangedListener,
                                                                WhatsNewDialogFragment.WhatsNewDialogListener
{
    private FrameLayout contentFrame;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Holds one crumb per opened folder; its crumb count is set against the back-stack depth to
     * decide how many entries to pop.
     */
    private BreadcrumbLayout breadcrumbLayout;
    private AppPreferences settings;
    private TextView titleView;
    private BaseFragment currentFragment;

    /**
     * Navigation deferred until the drawer has finished closing; set by showOrAddFragment when
     * immediate is false, run once and cleared by the drawer toggle's onDrawerClosed.
     */
    private Runnable pendingAction;
    /**
     * Back-stack depth as of the last onBackStackChanged; saved and restored across recreation so
     * syncBreadcrumbs can compare it with the live depth before a back press.
     */
    private int backStackCount;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        settings = AppPreferences.getInstance(this);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.mainCoordinatorLayout);
        contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        breadcrumbLayout = (BreadcrumbLayout) findViewById(R.id.breadcrumbLayout);
        // Selecting and reselecting a crumb both pop back to it; unselecting needs no action.
        breadcrumbLayout.setOnBreadcrumbSelectedListener(new BreadcrumbLayout.OnBreadcrumbSelectedListener()
        {

            @Override
            public void onCrumbReselected(BreadcrumbLayout.Crumb crumb)
            {
                navigateToCrumb(crumb);
            }

            @Override
            public void onCrumbSelected(BreadcrumbLayout.Crumb crumb)
            {
                navigateToCrumb(crumb);
            }

            @Override
            public void onCrumbUnselected(BreadcrumbLayout.Crumb crumb)
            {
            }

        });

        // Removed again in onDestroy; every stack change refreshes backStackCount and the crumb
        // visibility.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_top_menu_hamburger);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        // The action bar's own title is hidden because the title is drawn by titleView inside the
        // toolbar layout, which is where setTitle writes.
        ab.setDisplayShowTitleEnabled(false);

        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);

        // Find our drawer view
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Also builds the drawer's sorting list through setupSortingList, so it must run before
        // anything reads that list's adapter.
        setupViewTypeIcon(drawer);

        ActionBarDrawerToggle navDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        {
            @Override
            public void onDrawerClosed(View view)
            {
                super.onDrawerClosed(view);

                // The deferred fragment change runs only after the close completes, then is
                // cleared so a later close cannot run it again.
                if (pendingAction != null)
                {
                    pendingAction.run();
                    pendingAction = null;
                }
            }

            @Override
            public void onDrawerOpened(View v)
            {
                super.onDrawerOpened(v);
            }
        };

        // A second listener alongside the toggle: every drawer close, however it was triggered,
        // broadcasts that the sorting and filtering choices are applied.
        drawer.addDrawerListener(new DrawerLayout.DrawerListener()
        {
            @Override
            public void onDrawerOpened(View drawerView)
            {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                sendSortingBroadcast();
            }

            @Override
            public void onDrawerStateChanged(int newState)
            {
            }
        });

        // With the toggle's indicator off, the hamburger icon set above stays, and clicks go to
        // openNavDrawer instead of the toggle's own handler.
        navDrawerToggle.setDrawerIndicatorEnabled(false);
        toolbar.setNavigationOnClickListener(view -> openNavDrawer(drawer, view));
        navDrawerToggle.syncState();

        // The account check and resource fetch start before the devices fragment is shown; the
        // fetch result arrives later through its callback.
        initAccountState();
        showDevicesFragment();
    }

    private void navigateToCrumb(BreadcrumbLayout.Crumb crumb)
    {
        // Pops one back-stack entry per crumb after the chosen one. Example: with 4 crumbs and a
        // tap on position 1, count = 4 - 1 - 1 = 2 pops; tapping the last crumb gives 0 and pops
        // nothing. popBackStackImmediate applies each pop before the next iteration.
        int count = breadcrumbLayout.getCrumbCount() - crumb.getPosition() - 1;
        for (int i = 0; i < count; i++)
        {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Enable/Disable sorting and filtering and reset if requested
     */
    private void setSortingDisabled(boolean disable, boolean resetSorting)
    {
        RecyclerView rv = (RecyclerView) findViewById(R.id.rvSortingAndFiltering);
        FilterSortWrapperAdapter adp = (FilterSortWrapperAdapter) rv.getAdapter();

        // Returns without change while the list has no adapter.
        if (adp == null)
        {
            return;
        }

        // On reset, sections are reapplied and the saved list settings reset before the data is
        // reloaded, so the reload reads the reset settings.
        if (resetSorting)
        {
            ((FilterSortAdapter) adp.getWrappedAdapter()).reapplySections();
            settings.resetListSettings();
            ((FilterSortAdapter) adp.getWrappedAdapter()).reloadData();
        }

        ((FilterSortAdapter) adp.getWrappedAdapter()).interactive = !disable;
        rv.setEnabled(!disable);
        rv.setClickable(!disable);
    }

    /**
     * Show/Hide breadcrumbs layout
     */
    private void updateBreadcrumbVisibility()
    {
        int visibility = View.GONE;

        // Only the top entry decides: crumbs and sorting are live only when it was pushed by
        // onFolderSelected under the name "BrowsingFragment". Any other top entry, or an empty
        // stack, hides the crumbs and disables sorting with a reset.
        if (backStackCount > 0)
        {
            String fragmentClassName = getSupportFragmentManager().getBackStackEntryAt(backStackCount - 1).getName();

            if (fragmentClassName != null && fragmentClassName.equals("BrowsingFragment"))
            {
                visibility = View.VISIBLE;
            }
        }

        breadcrumbLayout.setVisibility(visibility);

        if (visibility == View.VISIBLE)
        {
            setSortingDisabled(false, false);
        }
        else
        {
            setSortingDisabled(true, true);
        }
    }

    private void initAccountState()
    {
        // When this package is the system default SMS app, a stored default-app package exists and
        // no import is running, the system is asked to make the stored package the default.
        if (SmsMmsBackup.getDefaultSmsPackage().equalsIgnoreCase("com.aldedor.android"))
        {
            if (!settings.getDefaultSmsApp().isEmpty() && !ImportStatus.isImporting)
            {
                requestDefaultSmsApp();
            }
        }

        // On success the menu is rebuilt when the search setting is on, so onCreateOptionsMenu
        // re-reads the fresh searchEnabled flag; errors are ignored.
        KeepitApplication.getInstance().getNetworkManager().fetchResources(new ResponseCallback()
        {
            public void onAccountInfo(KeepitResources accountInfo)
            {
                if (settings.isBSearchEnabled())
                {
                    supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onError(VolleyError error)
            {
            }

            @Override
            public void onResponse(Object response)
            {
                // The generic response is cast to KeepitResources and handed to onAccountInfo.
                onAccountInfo((KeepitResources) response);
            }
        });
    }

    private static void openNavDrawer(DrawerLayout drawer, View view)
    {
        // Always opens from the start edge.
        drawer.openDrawer(GravityCompat.START);
    }
    
    private void setupViewTypeIcon(DrawerLayout drawer)
    {
        ImageView iv_view_type = (ImageView) drawer.findViewById(R.id.ivViewType);
        int iconResourceId;
        // The icon mirrors the saved layout preference; onClickNavDrawer flips both when the icon
        // is tapped.
        if(settings.isGridViewType())
    	{
    		iconResourceId = R.drawable.ic_grid_view_drawer;
    	}
    	else
    	{
    		iconResourceId = R.drawable.ic_list_view_drawer;
    	}
        iv_view_type.setImageResource(iconResourceId);
        setupSortingList(drawer);

    }
    
    private void setupSortingList(DrawerLayout drawer)
    {
    	LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
    	RecyclerView rv = (RecyclerView)drawer.findViewById(R.id.rvSortingAndFiltering);
    	rv.setHasFixedSize(false);
    	FilterSortListener fl = new FilterSortListener(null);
        // Groups start expanded; the listener is attached only after the layout manager, adapter
        // and animator are in place.
        fl.setGroupsExpanded(true);
    	// The returned wrapper is the FilterSortWrapperAdapter that setSortingDisabled casts back
    	// to reach the FilterSortAdapter.
    	RecyclerView.Adapter adp = fl.createWrappedAdapter(new FilterSortAdapter(fl, this));
        SimpleItemAnimator animator = new DrawerItemAnimator();
        // Change animations are off, so updated rows are redrawn in place without a cross-fade.
        animator.setSupportsChangeAnimations(false);
        rv.setLayoutManager(llm);
    	rv.setAdapter(adp);
        rv.setItemAnimator(animator);
        fl.attachRecyclerView(rv);
    }

    private void showFragment(Fragment fragment, String tag)
    {
        // Serves as the deferred action in showOrAddFragment, so the replace happens after the
        // drawer has closed.
        replaceFragment(fragment, tag);
    }

    /**
     * Shows existing fragment instead
     * of creating a new one if exists
     */
    private void showOrAddFragment(final Fragment fragment, final String tag, boolean immediate, boolean resetCrumbs)
    {
        // A fragment already registered under the tag is shown again and the passed-in fragment is
        // discarded, leaving back stack and crumbs untouched.
        if (getSupportFragmentManager().getFragments() != null)
        {
            for (Fragment f : getSupportFragmentManager().getFragments())
            {
                if (f != null && tag.equals(f.getTag()))
                {
                    showExistingFragment(f);
                    return;
                }
            }

            // Reached only when nothing matched: with resetCrumbs set, every entry is popped and
            // every crumb removed before the new fragment goes in.
            if (resetCrumbs && getSupportFragmentManager().getBackStackEntryCount() > 0)
            {
                popAllBackStack();
                breadcrumbLayout.removeAllCrumbs();
            }
        }

        // Every shown caller passes true; with false, the replace is deferred through
        // pendingAction until the drawer closes.
        if (immediate)
        {
            replaceFragment(fragment, tag);
        }
        else
        {
            pendingAction = () -> showFragment(fragment, tag);
        }
    }

    private void syncBreadcrumbs()
    {
        // Called before the back press is handled. A difference of zero or less means no push is
        // still unprocessed, so the last crumb is dropped to match the entry the press pops.
        // Example: live depth 3, cached 3, so diff 0 and the crumb at count - 1 is removed.
        int stackDiff = getSupportFragmentManager().getBackStackEntryCount() - backStackCount;

        if (stackDiff <= 0)
        {
            breadcrumbLayout.removeCrumbAt(breadcrumbLayout.getCrumbCount() - 1);
        }
    }

    private void replaceFragment(Fragment fragment, String tag)
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The entry is named by the tag rather than "BrowsingFragment", so
        // updateBreadcrumbVisibility hides the crumbs while it is on top.
        ft.replace(contentFrame.getId(), fragment, tag).addToBackStack(tag);
        ft.commit();
    }

    private void refreshFileStreamVisibility()
    {
        // Redraw the options menu and update the file stream entry in the drawer
        supportInvalidateOptionsMenu();
        View v = findViewById(R.id.llFileStream);
        // When the drawer entry is absent only the menu is refreshed.
        if (v != null)
        {
            v.setVisibility(settings.isBSearchEnabled() ? View.VISIBLE : View.GONE);
        }
    }

    private void showDevicesFragment()
    {
        if (getSupportFragmentManager().getFragments() != null)
        {
            for (Fragment f : getSupportFragmentManager().getFragments())
            {
                // Same lookup as showOrAddFragment, keyed on the devices tag.
                if (f != null && DevicesFragment.Companion.getTag().equals(f.getTag()))
                {
                    showExistingFragment(f);
                    return;
                }
            }
        }

        // Without a match, the stack and crumbs are cleared, and the devices fragment replaces the
        // content without a back-stack entry, so it sits below any later entries.
        popAllBackStack();
        breadcrumbLayout.removeAllCrumbs();

        Fragment devicesFragment = new DevicesFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(contentFrame.getId(), devicesFragment, DevicesFragment.Companion.getTag());
        ft.commit();
    }

    private void requestDefaultSmsApp()
    {
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, settings.getDefaultSmsApp());
        // Request code 0 is one of the codes onActivityResult forwards to the restore/import
        // fragment.
        startActivityForResult(intent, 0);
    }

    private int popAllBackStack()
    {
        return popBackStackFrom(0);
    }

    private int popBackStackFrom(int position)
    {
        // popBackStack is asynchronous, so the depth is read once and count - position pops are
        // queued; returns that number, or 0 when position is at or past the depth. Example: depth
        // 5, position 2 queues 3 pops.
        int count = getSupportFragmentManager().getBackStackEntryCount();

        if (position >= count)
        {
            return 0;
        }

        int size = 0;

        for (int i = position; i < count; i++)
        {
            getSupportFragmentManager().popBackStack();
            size++;
        }

        return size;
    }

    private void showExistingFragment(Fragment f)
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Only changes visibility; the fragment is not moved or re-added and no back-stack entry
        // is created.
        ft.show(f);
        ft.commit();
    }

    private void showMessages()
    {
        showOrAddFragment(new MailListFragment(), MailListFragment.TAG, true, true);
    }

    public void onClickNavDrawer(View view)
    {
        // Cases that break fall through to closing the drawer; cases that return leave it open.
        switch (view.getId())
        {
            case R.id.llDevices:
                showDevicesFragment();
                break;

            case R.id.llPublicLinks:
                showOrAddFragment(new PublicLinksFragment(), PublicLinksFragment.Companion.getCanonicalName(), true, true);
                break;

            case R.id.llFileStream:
                showOrAddFragment(new FileStreamFragment(), FileStreamFragment.TAG, true, true);
                break;

            case R.id.llFavorites:
                // Favorites has no action here but still closes the drawer.
                break;

            case R.id.ivHelp:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.cloudvault.example")));
                break;

            case R.id.ivMessages:
                showMessages();
                break;

            case R.id.ivSettings:
                showOrAddFragment(new SettingsFragment(), SettingsFragment.Companion.getTag(), true, true);
                break;

            case R.id.ivUserSettings:
                (new AccountSettingsFragment()).show(getSupportFragmentManager(), AccountSettingsFragment.Companion.getTag());
                return; // avoid closing nav drawer

            // Flips the saved layout, updates the tapped icon and broadcasts VIEW_TYPE locally so
            // receivers can lay their lists out again; the drawer stays open.
            case R.id.ivViewType:
                int iconResourceId;
            	if(settings.isGridViewType())
            	{
            		settings.setGridViewType(false);
            		iconResourceId = R.drawable.ic_list_view_drawer;
            	}
            	else
            	{
            		settings.setGridViewType(true);
            		iconResourceId = R.drawable.ic_grid_view_drawer;
            	}
                ((ImageView) view).setImageResource(iconResourceId);
            	LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.aldedor.android.receiver.VIEW_TYPE"));
            	return;

            default:
                // Unknown ids are ignored and the drawer stays open.
                return;
        }

        closeNavDrawer();
    }

    private void closeNavDrawer()
    {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    @Override
    public void setTitle(String title)
    {
        // Writes to the toolbar's own TextView because the action bar title is hidden.
        titleView.setText(title);
    }

    public void pushBreadcrumb(String folderName)
    {
        // The crumb's text and tag are both the folder name.
        breadcrumbLayout.addCrumb(breadcrumbLayout.newCrumb().setText(folderName).setTag(folderName), true);
    }

    @Override
    public void onFolderSelected(String deviceId, String snapTime, String path, String folderName)
    {
        // The crumb and the back-stack entry are added together so navigateToCrumb's arithmetic
        // holds; the entry name is what updateBreadcrumbVisibility checks, and the folder name
        // serves as the fragment tag.
        BrowsingFragment fragment = new BrowsingFragment();
        Bundle args = new Bundle();
        args.putString("deviceId", deviceId);
        args.putString("path", path);
        args.putString("snaptime", snapTime);
        pushBreadcrumb(folderName);
        fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("BrowsingFragment");
        transaction.replace(contentFrame.getId(), fragment, folderName);
        transaction.commit();
    }

    @Override
    public CoordinatorLayout getCoordinatorLayout()
    {
        return coordinatorLayout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Codes 0 and 1 go to the restore/import fragment if one is attached under its tag; the
        // superclass still receives every result.
        if (requestCode == 0 || requestCode == 1)
        {
            Fragment f = getSupportFragmentManager().findFragmentByTag(RestoreImportFragment.Companion.getTag());
            if (f != null)
            {
                f.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // An open drawer takes the back press; otherwise crumbs are trimmed before the system pops
        // the stack.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            syncBreadcrumbs();
            super.onBackPressed();
        }
    }

    @Override
    public void onBackStackChanged()
    {
        backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        updateBreadcrumbVisibility();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);

        final MenuItem searchViewItem = menu.findItem(R.id.searchView);
        // Search shows only when both the local setting and the fetched resources allow it;
        // initAccountState invalidates the menu after fetching so this is re-evaluated.
        searchViewItem.setVisible(settings.isBSearchEnabled() && KeepitApplication.getInstance().getNetworkManager().getResources().searchEnabled);

        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) searchViewItem.getActionView();


        if (searchView != null)
        {
        	// Binds the SearchView to this activity's searchable configuration, so a submitted
        	// query arrives as an ACTION_SEARCH intent that onResume handles.
        	searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            final View searchEditFrame = searchView.findViewById(R.id.search_edit_frame);

            // The toolbar title hides while the search field is expanded and returns when it
            // collapses; currentVisibility starts at -1, which matches no View visibility value,
            // so the first layout always applies.
            searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                int currentVisibility = -1;

                @Override
                public void onGlobalLayout()
                {
                    int newVisibility = searchEditFrame.getVisibility();

                    if (newVisibility != currentVisibility)
                    {
                        titleView.setVisibility(newVisibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                        currentVisibility = newVisibility;
                    }
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Detaches the back-stack listener and cancels every notification this app has posted.
        getSupportFragmentManager().removeOnBackStackChangedListener(this);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null)
        {
            nm.cancelAll();
        }
    }

    @Override
    public void onDismiss()
    {
        // Dismissing the what's-new dialog closes the activity.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Stored so that onResume, which follows, reads the new action.
        setIntent(intent);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the depth saved in onSaveInstanceState, with 0 when absent.
        backStackCount = savedInstanceState.getInt("backStackCount", 0);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        KeepitApplication.initialized = false;

        refreshFileStreamVisibility();

        // Handled actions fall through to setIntent(null), so the next resume finds no intent;
        // unknown actions return and leave the intent in place.
        Intent intent = getIntent();
        if (intent == null)
        {
            return;
        }

        String action = intent.getAction();
        if (action == null)
        {
            return;
        }

        switch (action)
        {
            case "com.aldedor.android.objectstore.restore.IMPORT_NOTIFICATION":
                showImportFragment();
                break;

            case "com.aldedor.android.backup.BACKUP_NOTIFICATION_CLICK":
                showBackupFragment();
                break;

            case Intent.ACTION_SEARCH:
                // The SearchView's query lists the matching files in the file stream.
                FileStreamFragment searchFragment = new FileStreamFragment();
                searchFragment.setArguments(intent.getExtras());
                // The tag carries the query, so each distinct query gets its own fragment while a
                // repeated query shows the existing one. Example: the query "cat" uses tag
                // FileStreamFragment.TAG + "cat".
                showOrAddFragment(searchFragment, FileStreamFragment.TAG + intent.getStringExtra(SearchManager.QUERY), true, true);
                break;

            default:
                return;
        }

        setIntent(null);
    }

    public void showImportFragment()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        RestoreImportFragment restoreImportFragment = new RestoreImportFragment();
        currentFragment = restoreImportFragment;

        try
        {
            currentFragment = restoreImportFragment.getClass().newInstance();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        transaction.replace(R.id.content_frame, restoreImportFragment, RestoreImportFragment.Companion.getTag());
        // The entry has a null name, so updateBreadcrumbVisibility hides the crumbs while it is on
        // top.
        transaction.addToBackStack(null);

        transaction.commit();
    }

    public void showBackupFragment()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        BaseFragment backupFragment = new SettingsFragment();
        currentFragment = backupFragment;

        try
        {
            currentFragment = backupFragment.getClass().newInstance();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        // Unlike the import screen, no back-stack entry is added here.
        transaction.replace(R.id.content_frame, backupFragment, SettingsFragment.Companion.getTag());
        transaction.commit();
    }

    @Override
    public void onConfirm()
    {
        // Records that the what's-new dialog was acknowledged.
        AppConfigStore.Companion.get(getApplicationContext()).setWhatsNewShown(true);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("backStackCount", backStackCount);
    }

    /**
     * When we close the nav drawer, we want to let other listeners know that
     * the sorting and filtering has been applied.
     */
    private void sendSortingBroadcast()
    {
        Intent sendIntent = new Intent("com.aldedor.android.receiver.SORTING_AND_FILTERING");
        LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
    }
}
