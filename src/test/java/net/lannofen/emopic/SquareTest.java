/*
 * Covers the first tab of MainActivity, whose action bar has four tabs: a feed with random and
 * latest modes, the follows feed, the picks list and a web page list, plus the menu's switch and
 * search items. Static helpers seed the cloud with users, icons, statuses and picks, launch the
 * activity, find pages and menus, simulate pull gestures and read the hashes a grid holds;
 * MainActivityTest imports them statically. page selects an action-bar tab and returns the visible
 * child fragment of the TabFragment. Loads are awaited through App.waitFor before any check.
 */
package net.lannofen.emopic;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStatus;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.AVFile;

import net.lannofen.emopic.dataModel.ItemData;
import net.lannofen.emopic.model.IconModel;
import net.lannofen.emopic.ui.fragments.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The square tab and its feed, follows and picks pages, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.Host.class, RealTabHost.Spec.class})
public class SquareTest {
    // Created on first use and then reused by every later icon() call.
    private static File png;

    /** Signs a user up; that user becomes the current one. */
    static AVUser user(String name) throws Exception {
        // Unlike MeTabTest.user, no avatar is set. name serves as username, email and nickname,
        // and the password pw is what the AVUser.logIn calls below depend on.
        AVUser u = new AVUser();
        u.setUsername(name);
        u.setPassword("pw");
        u.setEmail(name);
        u.put("nickname", name);
        u.signUp();
        return u;
    }

    /** Saves an Icon with a small wide PNG file; kv: more fields. */
    static AVObject icon(AVUser by, String hash, Object... kv) throws Exception {
        if (png == null) {
            png = File.createTempFile("icon", ".png");
            FileOutputStream out = new FileOutputStream(png);
            // A 40 by 2 pixel bitmap gives the wide shape.
            Bitmap.createBitmap(40, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        AVObject o = new AVObject("Icon");
        o.put("hashKey", hash);
        o.put("file", AVFile.withFile(hash + ".png", png));
        o.put("createdBy", by);
        // kv alternates key and value, e.g. ("reportCount", 5) puts reportCount = 5. An odd length
        // throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        o.save();
        return o;
    }

    static String url(AVObject icon) {
        return icon.getAVFile("file").getUrl();
    }

    /** MainActivity from the launcher, once its three tabs are built. */
    static ActionBarActivity start(Intent extras) throws Exception {
        // Waits until the tab widget has three children, so no test starts on a half-built tab
        // bar.
        final ActionBarActivity a = App.launch(extras);
        assertTrue(App.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View t = a.findViewById(android.R.id.tabs);
                return t != null && ((ViewGroup) t).getChildCount() == 3;
            }
        }));
        return a;
    }

    /** The activity's options menu, as the action bar shows it. */
    static Menu menu(Activity a) {
        // The first shown ActionMenuView in the window holds the options items, so
        // performIdentifierAction on its menu acts like tapping an item.
        return find(a.getWindow().getDecorView(), ActionMenuView.class).getMenu();
    }

    @SuppressWarnings("unchecked")
    static <T> T find(View v, Class<T> c) {
        // Depth-first, with each view checked before its children. A hidden match is skipped, but
        // its children are still searched.
        if (c.isInstance(v) && v.isShown()) return (T) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    /** Selects an action-bar tab of the square and returns the visible page. */
    static Fragment page(ActionBarActivity a, int tab) throws Exception {
        // Selecting the tab and then idling lets the page become visible. The result is the first
        // visible child fragment of any TabFragment, or null if none is visible.
        ActionBar bar = a.getSupportActionBar();
        bar.selectTab(bar.getTabAt(tab));
        App.idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof TabFragment)
                for (Fragment p : f.getChildFragmentManager().getFragments())
                    if (p != null && p.isVisible()) return p;
        return null;
    }

    // Takes the next recorded start, so each call uses up one intent; it returns null when nothing
    // was started.
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Checks the intent opens the preview of that hash and image. */
    static void assertPreview(Intent i, String hash, String image) {
        assertEquals(IconPreviewActivity.class.getName(), i.getComponent().getClassName());
        IconModel m = (IconModel) i.getSerializableExtra("icon");
        assertEquals(hash, m.getHashKey());
        assertEquals(image, m.getImage());
        // from must be 0; the default of -1 makes a missing extra fail the test.
        assertEquals(0, i.getIntExtra("from", -1));
    }

    static List<String> hashes(AdapterView<?> g) {
        List<String> l = new ArrayList<String>();
        // Reads the adapter, not the views, so items that are not laid out count too.
        for (int i = 0; i < g.getAdapter().getCount(); i++) l.add(((ItemData) g.getAdapter().getItem(i)).mHashValue);
        return l;
    }

    // Waits for an exact count, then idles so rows are bound before hashes are read or items
    // clicked.
    static void waitCount(final AdapterView<?> g, final int n) throws Exception {
        assertTrue(App.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return g.getAdapter() != null && g.getAdapter().getCount() == n;
            }
        }));
        App.idle();
    }

    /** Drags over a pull-to-refresh view (dy > 0: down) and lets its delayed load start. */
    static void pull(View v, int dy) {
        // The drag goes down at y 150, then four moves in steps of dy/4, then up at 150+dy; with
        // dy -200 the moves go to 100, 50, 0 and -50. The looper then advances 1100 ms so the load
        // the view schedules after release can start.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 150, 0));
        for (int i = 1; i <= 4; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 150 + dy * i / 4, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 150 + dy, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    static List<String> range(String p, int from, int to) {
        List<String> l = new ArrayList<String>();
        // Counts up or down, both ends included. range("h", 25, 6) gives h25, h24, ..., h6, which
        // is 20 items; from equal to to gives a single item.
        for (int i = from; from < to ? i <= to : i >= to; i += from < to ? 1 : -1) l.add(p + i);
        return l;
    }

    @Test
    public void squareTabsSearchAndSwitch() throws Exception {
        // no icons: the random load finds none and its worker must not crash the app
        final List<Throwable> crashes = new ArrayList<Throwable>();
        // A default handler set before the launch collects uncaught exceptions from any thread and
        // is removed afterwards. Comparing the list's text puts any crash into the failure
        // message.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        ActionBarActivity a = start(null);
        App.idle();
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals("[]", crashes.toString());
        ActionBar bar = a.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(4, bar.getTabCount());
        Class<?>[] pages = {FeedFragment.class, FollowsFragment.class, OurPicksFragment.class, WebPageListFragment.class};
        // Pages are visited from last to first, so even selecting tab 0 is a real change of
        // selection; each visible page must be of the expected class.
        for (int i = 3; i >= 0; i--) assertEquals(pages[i], page(a, i).getClass());
        Menu m = menu(a);
        assertEquals("随便看看", m.findItem(R.id.action_switch).getTitle().toString());
        // Each press toggles the switch item's title, so two presses bring back the first title.
        m.performIdentifierAction(R.id.action_switch, 0);
        assertEquals("最新的", m.findItem(R.id.action_switch).getTitle().toString());
        m.performIdentifierAction(R.id.action_switch, 0);
        assertEquals("随便看看", m.findItem(R.id.action_switch).getTitle().toString());
        // Submitting a query in the expanded search view must start SearchableActivity with
        // ACTION_SEARCH and that query.
        MenuItem s = m.findItem(R.id.action_search);
        s.expandActionView();
        ((SearchView) s.getActionView()).setQuery("cat", true);
        Intent i = started();
        assertEquals(SearchableActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, i.getAction());
        assertEquals("cat", i.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void feedRandomThenLatestPagesReloadsOpensPreviewAndHidesFiltered() throws Exception {
        // me signs up last and stays current. Other owns 26 listed icons, h0 to h25; h25 was
        // reported only by its owner, with a count of 4, and still appears in the results below.
        AVUser other = user("other"), me = user("me");
        for (int i = 0; i < 25; i++) icon(other, "h" + i);
        AVObject theirs = icon(other, "h25", "reportedBy", Arrays.asList(other.getObjectId()), "reportCount", 4);
        // filtered out: reported by me, reported 5 times, private, readCount -1
        icon(other, "x1", "reportedBy", Arrays.asList(other.getObjectId(), me.getObjectId()));
        icon(other, "x2", "reportCount", 5);
        icon(other, "x3", "isPrivate", true);
        icon(other, "x4", "readCount", -1);
        ActionBarActivity a = start(null);
        final AdapterView<?> g = (AdapterView<?>) a.findViewById(R.id.staggered_grid);
        // Random mode loads first. Its order is not checked, only that every hash starts with h,
        // so no x icon is shown.
        assertTrue(App.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return g.getAdapter().getCount() > 0;
            }
        }));
        App.idle();
        for (String h : hashes(g)) assertTrue(h, h.startsWith("h"));
        // Latest mode shows a first page of 20, newest first, h25 down to h6. A pull up (dy -200)
        // then loads h5 to h0, for 26 in all.
        menu(a).performIdentifierAction(R.id.action_switch, 0);
        waitCount(g, 20);
        assertEquals(range("h", 25, 6), hashes(g));
        View ptr = a.findViewById(R.id.pull_refresh_list);
        pull(ptr, -200);
        waitCount(g, 26);
        assertEquals(range("h", 25, 0), hashes(g));
        // h26 is newer than all the others, so a pull down reloads from the top: the grid resets
        // to one page of 20 headed by h26.
        AVObject n = icon(other, "h26");
        pull(ptr, 200);
        assertTrue(App.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return g.getAdapter().getCount() == 20 && hashes(g).get(0).equals("h26");
            }
        }));
        // Tapping the first tile opens the preview for h26 with its file url.
        g.performItemClick(g.getChildAt(0), 0, 0);
        assertPreview(started(), "h26", url(n));
        // restarts while the random load still waits for the backend: only the last load's items
        synchronized (Class.forName("com.avos.avoscloud.Store")) {
            menu(a).performIdentifierAction(R.id.action_switch, 0);
            menu(a).performIdentifierAction(R.id.action_switch, 0);
        }
        waitCount(g, 20);
        assertEquals(range("h", 26, 7), hashes(g));
        // Paging now reaches h0, giving 27 items.
        pull(ptr, -200);
        waitCount(g, 27);
        assertEquals(range("h", 26, 0), hashes(g));
    }

    @Test
    public void followsShowIconsOfFollowedUsersStatusesPaged() throws Exception {
        // me follows only ann. Statuses are sent while their author is logged in, hence the logIn
        // switches, and me logs in last so the page loads as me.
        AVUser ann = user("ann"), bob = user("bob"), me = user("me");
        AVObject f = new AVObject("_Follower");
        f.put("user", ann);
        f.put("follower", me);
        f.save();
        AVUser.logIn("ann", "pw");
        // ann sends 22 statuses, a0 to a21, and bob, who is not followed, sends one.
        for (int i = 0; i < 22; i++) status("a" + i, ann);
        AVUser.logIn("bob", "pw");
        status("b0", bob);
        AVUser.logIn("me", "pw");
        ActionBarActivity a = start(null);
        final AdapterView<?> g = (AdapterView<?>) page(a, 1).getView().findViewById(R.id.staggered_grid);
        // The first page holds 20, newest first, a21 down to a2; a pull up adds a1 and a0.
        waitCount(g, 20);
        assertEquals(range("a", 21, 2), hashes(g));
        View ptr = page(a, 1).getView().findViewById(R.id.pull_refresh_list);
        pull(ptr, -200);
        waitCount(g, 22);
        assertEquals(range("a", 21, 0), hashes(g));
        // A new status a22 is sent, and a pull down resets the grid to one page of a22 down to a3.
        AVUser.logIn("ann", "pw");
        status("a22", ann);
        AVUser.logIn("me", "pw");
        pull(ptr, 200);
        assertTrue(App.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return g.getAdapter().getCount() == 20 && hashes(g).get(0).equals("a22");
            }
        }));
        assertEquals(range("a", 22, 3), hashes(g));
    }

    /** The followed user comments on a new icon: the data the preview sends to followers. */
    private static void status(String hash, AVUser by) throws Exception {
        // Each status is a new icon plus a Comment on it. The status data refers to both, and the
        // follows grid lists the icon's hash.
        AVObject icon = icon(by, hash), c = new AVObject("Comment");
        c.put("comment", "nice");
        c.put("icon", icon);
        c.put("createdBy", by);
        c.save();
        AVStatus s = new AVStatus();
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("type", "comment");
        data.put("comment", c);
        data.put("icon", icon);
        s.setData(data);
        // No callback is passed, so callers rely on their later waits to see the status arrive.
        AVStatus.sendStatusToFollowersInBackgroud(s, null);
    }

    @Test
    public void ourPicksListTopPickItemsByIndexWithHtmlCaptions() throws Exception {
        // Two picks are made: rank 1 with one item and rank 2 with three. Three rows are awaited,
        // so the rank 2 pick is the one listed, its rows in index order p0, p1, p2. The empty
        // caption adds no text, so App.texts yields two strings.
        AVUser me = user("me");
        AVObject[] icons = {icon(me, "p0"), icon(me, "p1"), icon(me, "p2")};
        pick(1, item(icons[0], 0, "old", false));
        pick(2, item(icons[2], 2, "third", false), item(icons[0], 0, "first\nline", true), item(icons[1], 1, "", false));
        ActionBarActivity a = start(null);
        final ListView l = (ListView) page(a, 2).getView().findViewById(R.id.picks_list);
        waitCount(l, 3);
        assertEquals(Arrays.asList("first\nline", "third"), App.texts(l));
        // Row 2 holds index 2, whose icon is p2.
        l.performItemClick(l.getChildAt(2), 2, 2);
        assertPreview(started(), "p2", url(icons[2]));
    }

    // fontSize is the same for every item; only bold comes from the argument.
    private static AVObject item(AVObject icon, int index, String caption, boolean bold) throws Exception {
        AVObject o = new AVObject("PickItem");
        o.put("icon", icon);
        o.put("index", index);
        o.put("caption", caption);
        o.put("fontSize", 5);
        o.put("fontBold", bold);
        o.save();
        return o;
    }

    // Every item is added to the items relation and saved together with the pick; item() has
    // already saved each one.
    private static void pick(int rank, AVObject... items) throws Exception {
        AVObject p = new AVObject("OurPick");
        p.put("rank", rank);
        for (AVObject i : items) p.getRelation("items").add(i);
        p.save();
    }

    /** Rotation keeps the feed and follows pages; pulling down on their new views still reloads. */
    @Test
    public void feedAndFollowsReloadOnPullAfterRotation() throws Exception {
        // me follows ann, who has one status a0. The follows page is selected first and loaded
        // before the activity is recreated.
        AVUser ann = user("ann"), me = user("me");
        AVObject f = new AVObject("_Follower");
        f.put("user", ann);
        f.put("follower", me);
        f.save();
        AVUser.logIn("ann", "pw");
        status("a0", ann);
        AVUser.logIn("me", "pw");
        ActionBarActivity a = start(null);
        // Both page instances are kept so that after recreation the test can assert the same
        // fragments come back. b is taken from the kept page's new activity.
        Fragment[] pages = {page(a, 1), page(a, 0)};
        waitCount((AdapterView<?>) pages[0].getView().findViewById(R.id.staggered_grid), 1);
        a.recreate();
        App.idle();
        ActionBarActivity b = (ActionBarActivity) pages[0].getActivity();
        AVUser.logIn("ann", "pw");
        status("a1", ann);
        AVUser.logIn("me", "pw");
        // The first pass checks follows at tab 1 and the second the feed at tab 0. On each, a pull
        // down on the new view must reload to 2 items, since both a0 and a1 exist by then.
        for (int i = 0; i < 2; i++) {
            assertSame(pages[i], page(b, 1 - i));
            pull(pages[i].getView().findViewById(R.id.pull_refresh_list), 200);
            waitCount((AdapterView<?>) pages[i].getView().findViewById(R.id.staggered_grid), 2);
        }
    }

    /** Pick items without an icon, or whose icon has no file: rows bind, a tap opens nothing. */
    @Test
    public void ourPicksItemsWithoutIconOrFile() throws Exception {
        // bare is an Icon with no file. The pick holds an item with no icon, one with that
        // fileless icon, and a normal one.
        AVUser me = user("me");
        AVObject bare = new AVObject("Icon");
        bare.put("hashKey", "nofile");
        bare.save();
        pick(1, item(null, 0, "no icon", false), item(bare, 1, "no file", false), item(icon(me, "p2"), 2, "ok", false));
        ActionBarActivity a = start(null);
        ListView l = (ListView) page(a, 2).getView().findViewById(R.id.picks_list);
        waitCount(l, 3);
        // All three rows bind, but texts lists only the captions of the two items that have an
        // icon. Tapping the first two rows starts no activity.
        assertEquals(Arrays.asList("no file", "ok"), App.texts(l));
        l.performItemClick(l.getChildAt(0), 0, 0);
        l.performItemClick(l.getChildAt(1), 1, 1);
        assertNull(started());
    }
}
