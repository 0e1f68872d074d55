/*
 * Drives MainActivity under Robolectric with the real TabHost code, through the two shadows in
 * @Config, and checks the anonymous start, the tabIndex extra and what each back press does. Both
 * tests use SquareTest's static helpers start, user and menu. The tab helper reads both the tab
 * host and the view pager, so each tab check also asserts that the two agree. App.idle runs
 * between an action and its checks so that pending main-thread work finishes first.
 */
package net.lannofen.emopic;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.widget.AdapterView;
import android.widget.TabHost;

import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;

import net.lannofen.emopic.ui.fragments.FeedFragment;
import net.lannofen.emopic.ui.fragments.ProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static net.lannofen.emopic.SquareTest.*;
import static org.junit.Assert.*;

/** The start from the launcher, the tabIndex extra and the back order. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.Host.class, RealTabHost.Spec.class})
public class MainActivityTest {

    // Returns the current tab and fails the test if the ViewPager shows a different page, so every
    // tab check also proves the tab host and pager stay in step.
    private static int tab(ActionBarActivity a) {
        int t = ((TabHost) a.findViewById(android.R.id.tabhost)).getCurrentTab();
        assertEquals(t, ((ViewPager) a.findViewById(R.id.main_view_pager)).getCurrentItem());
        return t;
    }

    @Test
    public void startLogsInAnonymouslyAndBuildsTheTabs() throws Exception {
        // With no user signed in before the launch, start must leave an anonymous current user and
        // exactly one _Installation row.
        ActionBarActivity a = start(null);
        assertTrue(AVUser.getCurrentUser().isAnonymous());
        assertEquals(1, new AVQuery<AVObject>("_Installation").count());
        // The tab labels, left to right; App.texts gathers the texts found under the tab widget.
        assertEquals(Arrays.asList("广场", "我", "消息中心"), App.texts(a.findViewById(android.R.id.tabs)));
        assertEquals(0, tab(a));
        assertNotNull(a.findViewById(R.id.staggered_grid));
        // A second launch with tabIndex 2 must open on the third tab. The title is checked only
        // after App.idle lets pending main-thread work run.
        Intent extras = new Intent().putExtra("tabIndex", 2);
        a = start(extras);
        assertEquals(2, tab(a));
        App.idle();
        assertEquals("消息中心", a.getTitle().toString());
    }

    @Test
    public void backGoesToTheProfileThenTheBackStackThenLeaves() throws Exception {
        // user("me") signs up a user who becomes current, so tab 1 shows the profile grid and not
        // the welcome page.
        user("me");
        ActionBarActivity a = start(new Intent().putExtra("tabIndex", 1));
        assertEquals(1, tab(a));
        App.idle();
        AdapterView<?> g = (AdapterView<?>) a.findViewById(R.id.profile_folder_grid);
        // The add action appends an unsaved tile, taking the count from 1 to 2. The first back
        // press removes that tile, going back to 1, without finishing the activity.
        menu(a).performIdentifierAction(R.id.action_add, 0);
        App.idle();
        assertEquals(2, g.getAdapter().getCount());
        a.onBackPressed();
        App.idle();
        assertEquals(1, g.getAdapter().getCount());
        assertFalse(a.isFinishing());
        // Tapping the first folder pushes a FeedFragment onto the back stack (count 1). The second
        // back press pops it back to the ProfileFragment, and only the third back press, with
        // nothing left to undo, finishes the activity.
        g.performItemClick(g.getChildAt(0), 0, 0);
        App.idle();
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_user_container) instanceof FeedFragment);
        a.onBackPressed();
        App.idle();
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_user_container) instanceof ProfileFragment);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
