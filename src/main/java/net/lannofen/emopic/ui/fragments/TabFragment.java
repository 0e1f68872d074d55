/*
 * The square tab: action-bar tabs switch the pages (feed, follows, picks, web sites) shown in
 * tab_fragment_container. The tabs are (re)added whenever this fragment's menu is built, since the
 * other main tabs remove them when theirs is. Pages live in the child fragment manager; support
 * 25.3.1 keeps retained nested fragments, so FeedFragment's setRetainInstance is fine there.
 */
package net.lannofen.emopic.ui.fragments;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import net.lannofen.emopic.MainActivity;
import net.lannofen.emopic.R;
import net.lannofen.emopic.SearchableActivity;

public class TabFragment extends Fragment implements ActionBar.TabListener {

    /**
     * Index i is tab i, page tag "page" + i, and newPage(i); these three must stay in the same
     * order.
     */
    private static final String[] LABELS = {"热门", "关注", "精选", "网站"};
    /**
     * Remembers the last chosen tab, so the tabs rebuilt in onCreateOptionsMenu come back with the
     * same one selected.
     */
    private int mSelected = 0;
    /** Title of the switch item: the label of the feed's current mode. */
    private String mSwitchTitle = "随便看看";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the items that other fragments put in the shared menu before this fragment's own
        // menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.menu_tab, menu);
        menu.findItem(R.id.action_switch).setTitle(mSwitchTitle);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Intent intent = new Intent(getActivity(), SearchableActivity.class);
                    intent.setAction(Intent.ACTION_SEARCH);
                    intent.putExtra(SearchManager.QUERY, query);
                    startActivity(intent);
                    // Collapses the search box after the search screen has been started. Returning
                    // true marks the submit as handled.
                    MenuItemCompat.collapseActionView(searchItem);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
        }

        // The cast assumes a MainActivity host; any other host throws here.
        MainActivity activity = (MainActivity) getActivity();
        activity.setTitle("魔片");
        ActionBar actionBar = activity.getSupportActionBar();
        // All tabs are removed before adding, so rebuilding the menu never duplicates them.
        actionBar.removeAllTabs();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Copied first because addTab with true can call onTabSelected, which rewrites mSelected
        // while the loop is still running.
        int selected = mSelected;
        for (int i = 0; i < LABELS.length; i++) {
            actionBar.addTab(actionBar.newTab().setText(LABELS[i]).setTabListener(this), i == selected);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_switch) {
            // The feed is tagged "page0". Before tab 0 has been shown, nothing is found and the
            // title stays unchanged.
            FeedFragment feed = (FeedFragment) getChildFragmentManager().findFragmentByTag("page0");
            if (feed != null && feed.getView() != null) {
                // Whatever SwitchType returns is kept, so the next menu rebuild shows the same
                // title.
                mSwitchTitle = feed.SwitchType();
                item.setTitle(mSwitchTitle);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Shows the page of the selected tab, creating it once, and hides the others. */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ignored) {
        mSelected = tab.getPosition();
        FragmentManager fm = getChildFragmentManager();
        // Uses its own transaction on the child manager. The activity-level transaction passed in
        // as a parameter is not used.
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < LABELS.length; i++) {
            Fragment page = fm.findFragmentByTag("page" + i);
            if (i != mSelected) {
                if (page != null) {
                    ft.hide(page);
                }
            } else if (page == null) {
                // Each page is created the first time its tab is chosen. After that it is only
                // hidden and shown, so its state survives tab switches.
                ft.add(R.id.tab_fragment_container, newPage(i), "page" + i);
            } else {
                ft.show(page);
            }
        }
        ft.commit();
    }

    private static Fragment newPage(int index) {
        switch (index) {
            case 0:
                return new FeedFragment();
            case 1:
                return new FollowsFragment();
            case 2:
                return new OurPicksFragment();
            default:
                // Index 3, or any larger index, gives the web sites page.
                return new WebPageListFragment();
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
