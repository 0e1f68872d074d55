/*
 * Hosts the account tab: it swaps a welcome screen or a profile screen into
 * fragment_user_container, depending on whether a non-anonymous user is signed in. Each onStart it
 * registers itself on MainActivity, so other code can switch pages through it. The menu and
 * inflater from onCreateOptionsMenu are kept so goProfilePage and goWelcomePage can rebuild the
 * menu later.
 */
package net.lannofen.emopic.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.avos.avoscloud.AVUser;

import net.lannofen.emopic.MainActivity;
import net.lannofen.emopic.R;

public class UserFragment extends Fragment {

    /**
     * Set in onCreateOptionsMenu; goProfilePage and goWelcomePage use them, so those methods must
     * not run before the menu has been created once.
     */
    private Menu mMenu;
    private MenuInflater mMenuInflater;

    public UserFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user, container, false);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity) getActivity()).mUserFragment = this;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        mMenu = menu;
        mMenuInflater = inflater;
        // A null or anonymous user gets the welcome page; any other user gets the profile page.
        if( null==AVUser.getCurrentUser() || AVUser.getCurrentUser().isAnonymous() ) {
            goWelcomePage();
        } else {
            goProfilePage();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                // action_add comes only from menu_profile and is delegated to the ProfileFragment
                // registered on the activity.
                ProfileFragment pf = ((MainActivity)getActivity()).mProfileFragment;
                pf.popupInsertWindow();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    public void goProfilePage(){
        // Swaps in the profile menu, clears the title, and replaces the container with a new
        // ProfileFragment on every call.
        mMenu.clear();
        mMenuInflater.inflate(R.menu.menu_profile, mMenu);
        MainActivity activity = (MainActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.removeAllTabs();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        activity.setTitle("");
        // Begin the transaction
        ProfileFragment fragment = new ProfileFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.replace(R.id.fragment_user_container, fragment);
        fragmentTransaction.commit();
    }

    public void goWelcomePage(){
        // The welcome page clears the menu and adds no items of its own.
        mMenu.clear();
        MainActivity activity = (MainActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.removeAllTabs();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        activity.setTitle("魔片");
        // Begin the transaction
        WelcomeFragment fragment = new WelcomeFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.replace(R.id.fragment_user_container, fragment);
        fragmentTransaction.commit();
    }
}
