/*
 * Shows a two-page pager with buildings at position 0 and groups at position 1 under a tab strip,
 * and drives a toolbar menu that switches between a browsing mode and a multi-select edit mode.
 * Selections live in the static selectMap maps of BuildingFragment and GroupFragment. Edit mode
 * clears them, the page adapters fill them, and the delete action copies their keys, asks for
 * confirmation, returns to browsing mode and sends the ids through OkHttpHelper. Expanding the
 * search item sets the static isSearchFocus flag and sends query text to both page adapters'
 * filters. The menu items are only assigned in onCreateOptionsMenu, so the mode switches need the
 * menu to exist first.
 */
package com.mineTro.vrcameraphone.mainpage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mineTro.vrcameraphone.BackHandledFragment;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.applications.BaseActivity;
import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.helpers.AlertHelper;
import com.mineTro.vrcameraphone.helpers.FileUtils;
import com.mineTro.vrcameraphone.helpers.OkHttpHelper;
import com.mineTro.vrcameraphone.helpers.PermissionHelper;
import com.mineTro.vrcameraphone.helpers.ToastHelper;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.model.ErrorResp;
import com.mineTro.vrcameraphone.view.DialogTransparent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps direct references to both page fragments so menu actions, search and mode switches can
 * reach their adapters and layouts without asking the fragment manager.
 */
public class MainTabFragment extends BackHandledFragment {

    /**
     * Many branches read getCurrentItem to choose between the building page (0) and the group page
     * (1), so these indices must match the order pages are added to the adapter.
     */
    public ViewPager viewPager;
    TabLayout tabLayout;
    BuildingFragment buildingFragment;
    public GroupFragment groupFragment;
    /**
     * Assigned only in onCreateOptionsMenu and null before it; generalMode, editMode and the
     * search listeners use them directly.
     */
    MenuItem search, edit, delete;
    /**
     * A no-arg Handler binds to the looper of the thread that builds the fragment; it carries
     * network results back for UI work and delays the search result checks.
     */
    Handler handler = new Handler();
    SearchView searchView;
    Context context;


    /**
     * These flags are static, so they are shared by every instance and readable from other
     * classes; isEditMode decides what onBackClick does, and isSearchFocus suppresses the group
     * tutorial and gates the empty-result layouts.
     */
    public static boolean isShowFunctionButton = true;
    public static boolean isEditMode = false;
    public static boolean isSearchFocus = false;

    /**
     * Created near the end of onCreateView; both the page-change listener and the search collapse
     * listener may show it.
     */
    DialogTransparent dialogTransparent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cached so onHiddenChanged and onBackClick can reach the activity without calling
        // getContext again.
        context = getContext();
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);
        MainActivity mainActivity = (MainActivity) context;
        View view = inflater.inflate(R.layout.fragment_main_tab, container, false);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        FragmentManager childManager = getChildFragmentManager();
        ViewPagerAdapter adapter = new ViewPagerAdapter(childManager);
        // Fresh instances are only defaults; the loop below swaps in any page fragment the child
        // manager kept across recreation.
        buildingFragment = new BuildingFragment();
        groupFragment = new GroupFragment();
        // Page fragments that the child manager still holds are reused, since the pager attaches those.
        for (Fragment fragment : childManager.getFragments()) {
            if (fragment instanceof BuildingFragment) {
                buildingFragment = (BuildingFragment) fragment;
            } else if (fragment instanceof GroupFragment) {
                groupFragment = (GroupFragment) fragment;
            }
        }
        // Adding order fixes the positions: building page is 0 and group page is 1, matching every
        // getCurrentItem check in this class.
        adapter.addFragment(buildingFragment, getString(R.string.building));
        adapter.addFragment(groupFragment, getString(R.string.group));
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The group tutorial shows at most once: its stored flag is cleared before the
                // dialog is shown, so later visits skip it, and it is held back while search is
                // active.
                if (position == 1) {
                    BaseApplication application = (BaseApplication) BaseApplication.getAppContext();
                    if (!isSearchFocus) {
                        if (application.getBooleanDataFromDb("DB_KEY_TEACH_GROUP")) {
                            application.setBooleanDataToDb("DB_KEY_TEACH_GROUP", false);
                            dialogTransparent.show();
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Tabs are built from the adapter's page titles, so this has to follow setAdapter.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(Globals.enterpriseColor);

        // Gives the tab views fixed ids by reaching into the TabLayout's first child, its tab
        // strip; only positions 0 and 1 get an id.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (tabLayout.getTabAt(i) != null) {
                if (i == 0) {
                    View tabItem = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
                    tabItem.setId(R.id.tabLivetour);
                } else if (i == 1) {
                    View tabItem = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
                    tabItem.setId(R.id.tabGroup);
                }
            }
        }

        // Built after the page listener is registered; the listener only runs on a later page
        // change, by which time the dialog exists.
        dialogTransparent = new DialogTransparent(getContext(), R.layout.dialog_tutorial);
        dialogTransparent.setBodyText(getContext().getString(R.string.tutorial_alertTitle_group),
                getContext().getString(R.string.tutorial_alertDes_group));
        dialogTransparent.setBodyIcon(R.drawable.tutorial_group);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Users for whom PermissionHelper.isV1User is true cannot stay on the group page:
                // the pager is pushed back to page 0 and the tabs are rebuilt from the adapter so
                // the selected tab matches the page.
                if (tab.getPosition() == 1 && PermissionHelper.isV1User()) {
                    viewPager.setCurrentItem(0);
                    tabLayout.setupWithViewPager(viewPager);

                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        ((BaseActivity) context).addTextToActionBar(context.getString(R.string.app_name)).setActionBarElevation(hidden ? 10 : 0);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handles delete, edit, search and home; any other item falls through to the superclass.
        int id = item.getItemId();
        switch (id) {
            case R.id.delete:
                // Delete acts on the selection of whichever page is showing.
                if (viewPager.getCurrentItem() == 1) {
                    //check has selected item.
                    final int selectCount = GroupFragment.selectMap.size();
                    // With nothing selected the click is consumed without any dialog.
                    if (selectCount == 0) {
                        return true;
                    }

                    // The title is built from the count at click time, for example 3 selections
                    // give the delete string, " 3 " and the items string.
                    Utils.askAlertShow(getContext(), getContext().getString(R.string.delete) + " " + selectCount + " " + getContext().getString(R.string.items),
                            getContext().getString(R.string.delete_confirm_multi_group), getContext().getString(R.string.delete), getContext().getString(R.string.cancel), new Utils.AlertDialogCallback() {
                                @Override
                                public void alertDialogCallback() {
                                    OkHttpHelper okHttpHelper = new OkHttpHelper(getContext());
                                    // Keys are copied when the user confirms, in the map's
                                    // iteration order, because generalMode below clears the map;
                                    // swapping these steps would send an empty array.
                                    String[] groupArr = new String[GroupFragment.selectMap.size()];
                                    Iterator<String> iterator = GroupFragment.selectMap.keySet().iterator();
                                    int i = 0;
                                    while (iterator.hasNext()) {
                                        groupArr[i] = iterator.next();
                                        i++;
                                    }

                                    // The UI returns to browsing mode before the server replies,
                                    // so a failed delete still leaves edit mode and drops the
                                    // selection.
                                    generalMode();
                                    okHttpHelper.deleteGroup(groupArr, new OkHttpHelper.HttpResultListener() {
                                        @Override
                                        public void onResult(final boolean isSuccess, final String errorString, final Object errorObj) {
                                            // The result is posted to the handler so the toast and
                                            // alerts run on its looper whatever thread calls
                                            // onResult.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // If the fragment was detached while the request
                                                    // ran, getContext is null and nothing is shown.
                                                    if (getContext() == null) {
                                                        return;
                                                    }
                                                    if (!isSuccess) {

                                                        // The upgrade prompt only appears for the adminv2
                                                        // user type with one of the three listed error
                                                        // codes; the error toast below is shown on every
                                                        // failure, with or without the prompt.
                                                        if (errorObj != null && Globals.userType.equals("adminv2")) {
                                                            ErrorResp errorResp = (ErrorResp) errorObj;

                                                            if ((errorResp.getCode() == 2023
                                                                    || errorResp.getCode() == 2025
                                                                    || errorResp.getCode() == 1025)
                                                                    && Globals.userType.equals("adminv2")) {

                                                                Utils.askAlertShow(getContext(), getContext().getString(R.string.alert_title_remind), getContext().getString(R.string.alert_body_ask_upgrade), new Utils.AlertDialogCallback() {
                                                                    @Override
                                                                    public void alertDialogCallback() {
                                                                        ((MainActivity) getContext()).openMweb();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                        Toast.makeText(getContext(), errorString, Toast.LENGTH_SHORT).show();
                                                    } else {

                                                        ToastHelper.showToastWithIcon(getContext(), getContext().getString(R.string.copyPano_success), R.drawable.success);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                } else {
                    // Building page branch; it follows the group branch, plus the account check
                    // and removal of local files.
                    final int selectCount = BuildingFragment.selectMap.size();
                    if (selectCount == 0) {
                        return true;
                    }

                    //是YC帳號,不給刪除
                    if(UserData.isYcAccount()){
                        Toast.makeText(getContext(),getContext().getString(R.string.ycDelete), Toast.LENGTH_SHORT).show();
                        return true;
                    }

                    Utils.askAlertShow(getContext(), getContext().getString(R.string.delete) + " " + selectCount + " " + getContext().getString(R.string.items),
                            getContext().getString(R.string.delete_confirm_multi_building), getContext().getString(R.string.delete), getContext().getString(R.string.cancel), new Utils.AlertDialogCallback() {
                                @Override
                                public void alertDialogCallback() {
                                    OkHttpHelper okHttpHelper = new OkHttpHelper(getContext());
                                    // Final because the callback reuses the ids to find local
                                    // folders to remove.
                                    final String[] buildingArr = new String[BuildingFragment.selectMap.size()];
                                    Iterator<String> iterator = BuildingFragment.selectMap.keySet().iterator();
                                    int i = 0;
                                    while (iterator.hasNext()) {
                                        buildingArr[i] = iterator.next();
                                        i++;
                                    }

                                    generalMode();
                                    okHttpHelper.deleteBuilding(buildingArr, new OkHttpHelper.HttpResultListener() {
                                        @Override
                                        public void onResult(final boolean isSuccess, final String errorString, final Object errorObj) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Local cleanup runs before the context check, so
                                                    // folders are removed even if the fragment has been
                                                    // detached; the path is plain concatenation, for
                                                    // example id b1 gives Globals.SECOND_FOLDER followed
                                                    // by b1, so any separator must already end
                                                    // SECOND_FOLDER.
                                                    if (isSuccess) {
                                                        for (String buildingId : buildingArr) {
                                                            File file = new File(Globals.SECOND_FOLDER + buildingId);
                                                            if (file.exists()) {
                                                                FileUtils.deleteRecursive(BaseApplication.getAppContext(), file);
                                                            }
                                                        }
                                                        if (getContext() == null) {
                                                            return;
                                                        }
                                                        ToastHelper.showToastWithIcon(getContext(), getContext().getString(R.string.copyPano_success), R.drawable.success);
                                                    } else {
                                                        // On failure nothing needs cleanup, so the context
                                                        // check comes first.
                                                        if (getContext() == null) {
                                                            return;
                                                        }
                                                        if (errorObj != null && Globals.userType.equals("adminv2")) {
                                                            ErrorResp errorResp = (ErrorResp) errorObj;

                                                            if ((errorResp.getCode() == 2023
                                                                    || errorResp.getCode() == 2025
                                                                    || errorResp.getCode() == 1025)
                                                                    && Globals.userType.equals("adminv2")) {

                                                                Utils.askAlertShow(getContext(), getContext().getString(R.string.alert_title_remind), getContext().getString(R.string.alert_body_ask_upgrade), new Utils.AlertDialogCallback() {
                                                                    @Override
                                                                    public void alertDialogCallback() {
                                                                        ((MainActivity) getContext()).openMweb();
                                                                    }
                                                                });
                                                            }
                                                        }

                                                        Toast.makeText(getContext(), errorString, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                }
                // The click is consumed whether the user confirms or cancels the dialog.
                return true;
            case R.id.edit:
                // Entering edit mode needs a network connection and an account for which
                // PermissionHelper.isExpired is false; an expired account gets the denial alert,
                // whose callback calls openMweb.
                if (!Utils.haveInternet(getContext())) {
                    Toast.makeText(getContext(), getContext().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
                    return true;
                }

                if (PermissionHelper.isExpired()) {
                    AlertHelper.showFunctionDeniedAlert(getContext(), 3, new Utils.AlertDialogCallback() {
                        @Override
                        public void alertDialogCallback() {
                            ((MainActivity) getActivity()).openMweb();
                        }
                    });
                    return true;
                }
                editMode();
                return true;
            // Consumed here; expanding the search view is handled by the expand listener set in
            // onCreateOptionsMenu.
            case R.id.search:
                return true;
            // editMode shows the back button, so the home click is the toolbar way out of edit
            // mode.
            case android.R.id.home:
                generalMode();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Recreates a null map so later size and keySet calls work, then redraws both lists; it needs
     * both page fragments to already have an mAdapter.
     */
    void clearSelectItem() {
        if (BuildingFragment.selectMap == null) {
            BuildingFragment.selectMap = new HashMap<>();
        } else {
            BuildingFragment.selectMap.clear();
        }

        if (GroupFragment.selectMap == null) {
            GroupFragment.selectMap = new HashMap<>();
        } else {
            GroupFragment.selectMap.clear();
        }
        buildingFragment.mAdapter.notifyDataSetChanged();
        groupFragment.mAdapter.notifyDataSetChanged();
    }

    /**
     * Restores the browsing toolbar, tabs and add cards; it uses the cached menu items, so it only
     * works after onCreateOptionsMenu has run.
     */
    void generalMode() {
        clearSelectItem();

        groupFragment.showAddCard(true);
        buildingFragment.showAddCard(true);
        tabLayout.setVisibility(View.VISIBLE);
        isEditMode = false;
        isShowFunctionButton = true;
        MainActivity mainActivity = (MainActivity) getContext();
        mainActivity.getToolBar().setBackgroundResource(R.drawable.border_layout);
        // The start-shoot hint comes back only while its stored flag is still set.
        if (((BaseApplication) BaseApplication.getAppContext()).getBooleanDataFromDb("DB_KEY_TEACH_START_SHOOT")) {
            mainActivity.getTeachStartShoot().setVisibility(View.VISIBLE);
        }

        search.setVisible(true);
        edit.setVisible(true);
        delete.setVisible(false);
        mainActivity.addTextToActionBar("VR Maker");
        mainActivity.setAppBarTextColor(Color.BLACK);
        mainActivity.setNavigationShow(true);

        mainActivity.getToolBar().getNavigationIcon().setColorFilter(ContextCompat.getColor(mainActivity, R.color.black_85), PorterDuff.Mode.SRC_ATOP);
        mainActivity.showBackButton(false);

        // On API 21 and 22 the status bar is set to gray, above 22 Utils.setStatusBar receives -1,
        // and below 21 it is left unchanged.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            Utils.setStatusBar(getActivity(), Color.GRAY);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            Utils.setStatusBar(getActivity(), -1);
        }

        if (viewPager.getCurrentItem() == 0) {
            buildingFragment.mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirror of generalMode: hides the tab strip, add cards, search and edit items, shows delete
     * and the back button, and paints the toolbar in the enterprise colour.
     */
    void editMode() {
        clearSelectItem();

        groupFragment.showAddCard(false);
        buildingFragment.showAddCard(false);
        tabLayout.setVisibility(View.GONE);
        isEditMode = true;
        isShowFunctionButton = false;
        MainActivity mainActivity = (MainActivity) getContext();
        mainActivity.getToolBar().setBackgroundColor(Globals.enterpriseColor);
        mainActivity.getTeachStartShoot().setVisibility(View.GONE);
        search.setVisible(false);
        edit.setVisible(false);
        delete.setVisible(true);
        mainActivity.addTextToActionBar(getContext().getString(R.string.select_items));
        mainActivity.setAppBarTextColor(Color.WHITE);
        mainActivity.setNavigationShow(false);
        mainActivity.showBackButton(true);
        mainActivity.getToolBar().getNavigationIcon().setColorFilter(ContextCompat.getColor(mainActivity, R.color.color_white), PorterDuff.Mode.SRC_ATOP);

        if (viewPager.getCurrentItem() == 0) {
            buildingFragment.mAdapter.notifyDataSetChanged();
        }

        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainActivity.getWindow().setStatusBarColor(Globals.enterpriseColor);
        }
    }

    /**
     * Reads the selection of the current page; 0 shows the select-items prompt, any other count
     * shows the number before the selected text, for example 2 gives "2 " followed by that string.
     */
    void refreshActionBarTextSelectCount() {
        int selectCount;
        if (viewPager.getCurrentItem() == 1) {
            selectCount = GroupFragment.selectMap.size();
        } else {
            selectCount = BuildingFragment.selectMap.size();
        }
        MainActivity mainActivity = (MainActivity) getContext();
        if (selectCount == 0) {
            mainActivity.addTextToActionBar(getContext().getString(R.string.select_items));
        } else if (selectCount == 1) {
            mainActivity.addTextToActionBar(selectCount + " " + getContext().getString(R.string.items_selected));
        } else {
            mainActivity.addTextToActionBar(selectCount + " " + getContext().getString(R.string.items_selected));
        }

        mainActivity.setAppBarTextColor(Color.WHITE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items are looked up after inflating so the fields hold this menu's instances.
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);

        search = menu.findItem(R.id.search);
        edit = menu.findItem(R.id.edit);
        delete = menu.findItem(R.id.delete);

        MenuItemCompat.setOnActionExpandListener(search,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // isSearchFocus is set before search(null) so any later delayed result
                        // check sees search as active.
                        isSearchFocus = true;
                        edit.setVisible(false);
                        MainActivity mainActivity = (MainActivity) getContext();
                        mainActivity.setNavigationShow(false);
                        mainActivity.getTeachStartShoot().setVisibility(View.GONE);

                        groupFragment.showAddCard(false);
                        buildingFragment.showAddCard(false);

                        // A null query clears both filters and hides both empty-result layouts at
                        // once.
                        search(null);

                        if (searchView != null) {
                            Utils.setCursorColor((EditText) searchView.findViewById(androidx.appcompat.R.id.search_src_text));
                        }

                        return true; // Return true to expand action view
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        isSearchFocus = false;
                        edit.setVisible(true);

                        MainActivity mainActivity = (MainActivity) getContext();

                        // Navigation and tutorials are restored only if the activity reports this
                        // fragment as current, compared by simple class name.
                        if (mainActivity.getCurrentFragment().equals(MainTabFragment.class.getSimpleName())) {
                            mainActivity.setNavigationShow(true);
                            BaseApplication application = (BaseApplication) BaseApplication.getAppContext();
                            if (application.getBooleanDataFromDb("DB_KEY_TEACH_START_SHOOT")) {
                                mainActivity.getTeachStartShoot().setVisibility(View.VISIBLE);
                            }
                            // The group tutorial can appear here because page selection held it
                            // back while search was active.
                            if (viewPager.getCurrentItem() == 1) {
                                if (application.getBooleanDataFromDb("DB_KEY_TEACH_GROUP")) {
                                    application.setBooleanDataToDb("DB_KEY_TEACH_GROUP", false);
                                    dialogTransparent.show();
                                }
                            }
                        }

                        buildingFragment.getSearchResultsLayout().setVisibility(View.GONE);
                        groupFragment.getSearchResultsLayout().setVisibility(View.GONE);

                        groupFragment.showAddCard(true);
                        buildingFragment.showAddCard(true);

                        // search("") with a non-null query still posts the delayed checks, but
                        // isSearchFocus is already false, so they hide the layouts; the lines
                        // after hide them right away too.
                        searchView.setIconified(true);
                        search("");

                        buildingFragment.getSearchResultsLayout().setVisibility(View.GONE);
                        groupFragment.getSearchResultsLayout().setVisibility(View.GONE);

                        return true; // Return true to collapse action view

                    }
                });

        // Get the SearchView and set the query listener
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        // Query text changes reach the page filters through queryListener.
        searchView.setOnQueryTextListener(queryListener);

    }

    /**
     * Collapsing runs onMenuItemActionCollapse, which restores the browsing UI; before the menu
     * exists this does nothing.
     */
    public void closeSearch() {
        if (search != null) {
            search.collapseActionView();
        }
    }

    /**
     * Empty text is turned into null so clearing the box hides the empty-result layouts at once;
     * returning false leaves the SearchView's default handling in place.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            if (newText.equals("")) {
                search(null);
            } else {
                search(newText);
            }

            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };

    /**
     * Returns early before onCreateView has set the pager. Adapter filters publish results
     * asynchronously, so counts are read after 100 ms; for example a query with no building
     * matches while search is active shows the building empty-result layout once that delay has
     * passed.
     */
    public void search(String query) {
        if (viewPager == null) {
            return;
        }

        buildingFragment.mAdapter.getFilter().filter(query);
        groupFragment.mAdapter.getFilter().filter(query);

        if (query != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isSearchFocus && buildingFragment.mAdapter.getCount() == 0) {
                        buildingFragment.getSearchResultsLayout().setVisibility(View.VISIBLE);
                    } else {
                        buildingFragment.getSearchResultsLayout().setVisibility(View.GONE);
                    }
                }
            }, 100);
        } else {
            buildingFragment.getSearchResultsLayout().setVisibility(View.GONE);
        }

        if (query != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isSearchFocus && groupFragment.mAdapter.getCount() == 0) {
                        groupFragment.getSearchResultsLayout().setVisibility(View.VISIBLE);
                    } else {
                        groupFragment.getSearchResultsLayout().setVisibility(View.GONE);
                    }
                }
            }, 100);
        } else {
            groupFragment.getSearchResultsLayout().setVisibility(View.GONE);
        }
    }

    /**
     * Each page refreshes only if it exists, then the tab indicator is set again from
     * Globals.enterpriseColor.
     */
    public void refresh() {
        if (buildingFragment != null) {
            buildingFragment.refresh();
        }

        if (groupFragment != null) {
            groupFragment.refresh();
        }

        setThemeColor();
    }

    public void setThemeColor() {
        if (tabLayout != null) {
            tabLayout.setSelectedTabIndicatorColor(Globals.enterpriseColor);
        }
    }

    public BuildingFragment getBuildingFragment() {
        return buildingFragment;
    }

    public GroupFragment getGroupFragment() {
        return groupFragment;
    }

    /**
     * Holds the pages and their titles in two parallel lists indexed by pager position.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the manager has no fragment for the
            // position; otherwise it reattaches the stored one, which is why onCreateView reuses
            // existing page fragments.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Both lists grow together so a position always matches a fragment with its title.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }


    /**
     * Back leaves edit mode first; only in browsing mode does it ask the activity to quit.
     */
    public void onBackClick() {

        if (isEditMode) {
            generalMode();
        } else {
            ((MainActivity) context).quitApp();
        }
    }

}
