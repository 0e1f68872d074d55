/*
 * Exercises the Me tab of MainActivity against the AVOS cloud API. It covers the welcome page for
 * anonymous users, the sign-in and register popups, the profile's folder grid and album editing,
 * and another user's read-only profile reached from a preview. The static helpers user, icon,
 * launch and until are reused by MessageTest. user signs up and leaves that user current, so
 * whatever was signed up or logged in last decides what launch(1) shows. Most results arrive
 * asynchronously, so checks go through until, which fails the test if App.waitFor returns false.
 */
package net.lannofen.emopic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TabWidget;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.etsy.android.grid.StaggeredGridView;

import net.lannofen.emopic.adapter.StaggeredGridViewAdapter.QueryType;
import net.lannofen.emopic.model.FolderItem;
import net.lannofen.emopic.model.IconModel;
import net.lannofen.emopic.ui.fragments.FeedFragment;
import net.lannofen.emopic.ui.fragments.ProfileFragment;
import net.lannofen.emopic.ui.fragments.WelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Me tab, sign in / register, profile folders and album rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.Host.class, RealTabHost.Spec.class})
public class MeTabTest {
    // The bytes written into every temp image file by file(); avatars, covers and icons here all
    // upload this same content.
    static final byte[] GIF = {71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, 0, 0, 0, -1, -1, -1, 33, -7, 4, 1, 0,
            0, 0, 0, 44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59};

    // Saves an Avatar row whose file is a fresh upload; user() makes one of these whenever no
    // avatar is passed.
    static AVObject avatar() throws Exception {
        AVObject a = new AVObject("Avatar");
        a.put("file", file("avatar"));
        a.save();
        return a;
    }

    /** Signs a user up (now the current user) with an avatar, as registering gives. */
    static AVUser user(String email, String nick, AVObject avatar) throws Exception {
        // The email serves as both username and email, and the password is always pw, so a later
        // login as this user needs only the email.
        AVUser u = new AVUser();
        u.put("avatar", avatar != null ? avatar : avatar());
        u.setUsername(email);
        u.setPassword("pw");
        u.setEmail(email);
        u.put("nickname", nick);
        u.signUp();
        return u;
    }

    // Each call writes a new temp file, so uploads never share a local file; the cloud name is the
    // given name plus .gif.
    static AVFile file(String name) throws Exception {
        File f = File.createTempFile("img", ".gif");
        Files.write(f.toPath(), GIF);
        return AVFile.withFile(name + ".gif", f);
    }

    // Icons made here are always public (isPrivate false). by may be null, as it is for the cover
    // icon that seedWelcome makes.
    static AVObject icon(AVUser by, String hash) throws Exception {
        AVObject o = new AVObject("Icon");
        o.put("hashKey", hash);
        o.put("file", file(hash));
        o.put("createdBy", by);
        o.put("isPrivate", false);
        o.save();
        return o;
    }

    // Launches with the given tabIndex, then waits until the pager exists and the tab widget holds
    // all three tabs, so callers never work on a half-built tab bar.
    static MainActivity launch(int tab) throws Exception {
        Intent i = new Intent();
        i.putExtra("tabIndex", tab);
        final MainActivity a = App.launch(i);
        assertTrue(App.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.findViewById(R.id.main_view_pager) != null && a.findViewById(android.R.id.tabs) != null
                        && ((TabWidget) a.findViewById(android.R.id.tabs)).getTabCount() == 3;
            }
        }));
        return a;
    }

    // Waits for c to return true and fails the test if App.waitFor gives up first.
    static void until(Callable<Boolean> c) throws Exception {
        assertTrue(App.waitFor(c));
    }

    /** The Cover and Avatar the welcome page needs; returns the Avatar. */
    private AVObject seedWelcome() throws Exception {
        // The cover's icon has no creator; only the Avatar row is handed back to the caller.
        AVObject c = new AVObject("Cover");
        c.put("icon", icon(null, "cover"));
        c.save();
        return avatar();
    }

    private static Fragment shown(FragmentActivity a, int container) {
        return a.getSupportFragmentManager().findFragmentById(container);
    }

    // True only once the container holds an instance of cls whose view has been created; a
    // fragment that is added but has no view yet does not count.
    private static Callable<Boolean> shows(final FragmentActivity a, final int container, final Class<?> cls) {
        return new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = shown(a, container);
                return cls.isInstance(f) && f.getView() != null;
            }
        };
    }

    /** The profile grid, once it holds n tiles laid out. */
    private static GridView grid(final ProfileFragment p, final int n) throws Exception {
        // Requires both the adapter count and the laid-out child count to equal n, so later tile()
        // calls can reach each tile's views by index.
        until(new Callable<Boolean>() {
            public Boolean call() {
                GridView g = p.getView() == null ? null : (GridView) p.getView().findViewById(R.id.profile_folder_grid);
                return g != null && g.getAdapter().getCount() == n && g.getChildCount() == n;
            }
        });
        return (GridView) p.getView().findViewById(R.id.profile_folder_grid);
    }

    private static FolderItem item(GridView g, int i) {
        return (FolderItem) g.getAdapter().getItem(i);
    }

    // i is a child position. It matches the adapter position only while every tile is laid out,
    // which grid() checks for the small grids used here.
    private static View tile(GridView g, int i, int id) {
        return g.getChildAt(i).findViewById(id);
    }

    // Idles the main looper after the click, so handlers and posted work finish before the next
    // check.
    private static void click(View v) throws Exception {
        v.performClick();
        App.idle();
    }

    // The popup most recently shown in the application; the sign-in and register windows are both
    // read through this.
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void meTabWelcomeWhenAnonymousProfileWhenSignedInAndAddMakesNewTile() throws Exception {
        // Covers are seeded and no user exists yet, so the second tab, reached by clicking its tab
        // view, must show the welcome page with the sign-in button visible.
        seedWelcome();
        MainActivity a = launch(0);
        click(((TabWidget) a.findViewById(android.R.id.tabs)).getChildTabViewAt(1));
        until(shows(a, R.id.fragment_user_container, WelcomeFragment.class));
        assertTrue(a.findViewById(R.id.signin).isShown());

        // Signing up makes this user current, so a fresh launch on tab 1 gets the profile. The
        // activity's mProfileFragment must be the same instance the container shows.
        user("me@x.cn", "Me", null);
        final MainActivity b = launch(1);
        until(shows(b, R.id.fragment_user_container, ProfileFragment.class));
        assertSame(b.mProfileFragment, shown(b, R.id.fragment_user_container));
        assertTrue(b.mProfileFragment.mIsCurrentUser);
        // A new user's grid has one tile. The add item appends a second tile of type NEW, with
        // both its save and delete buttons shown.
        grid(b.mProfileFragment, 1);
        shadowOf(b).clickMenuItem(R.id.action_add);
        GridView g = grid(b.mProfileFragment, 2);
        assertEquals(FolderItem.FolderType.NEW, item(g, 1).getType());
        assertTrue(tile(g, 1, R.id.album_save).isShown());
        assertTrue(tile(g, 1, R.id.album_delete).isShown());
        // back drops the unsaved tile
        b.onBackPressed();
        // The activity stays open, because back only took away the extra tile.
        grid(b.mProfileFragment, 1);
        assertFalse(b.isFinishing());
    }

    @Test
    public void signInMistakesThenSignInAndRegisterOpenProfile() throws Exception {
        // Bob is registered with the seeded avatar. An anonymous logIn then replaces him as
        // current user, so the Me tab opens on the welcome page.
        AVObject avatar = seedWelcome();
        user("bob@x.cn", "Bob", avatar);
        com.avos.avoscloud.AVAnonymousUtils.logIn(null);
        final MainActivity a = launch(0);
        click(((TabWidget) a.findViewById(android.R.id.tabs)).getChildTabViewAt(1));
        until(shows(a, R.id.fragment_user_container, WelcomeFragment.class));
        click(a.findViewById(R.id.signin));
        final PopupWindow login = popup();
        assertTrue(login.isShowing());
        View v = login.getContentView();
        // An empty submit is rejected with the input toast. A wrong password then shows the
        // login-failed toast and leaves the anonymous user current.
        click(v.findViewById(R.id.login_ok));
        assertEquals("请正确输入邮箱和密码", ShadowToast.getTextOfLatestToast());
        type(v, R.id.login_email, "bob@x.cn");
        type(v, R.id.login_password, "bad");
        click(v.findViewById(R.id.login_ok));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return "登陆失败，请确认账号密码".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(AVUser.getCurrentUser().isAnonymous());
        // The right password closes the popup, opens the profile and makes bob the current user.
        type(v, R.id.login_password, "pw");
        click(v.findViewById(R.id.login_ok));
        until(shows(a, R.id.fragment_user_container, ProfileFragment.class));
        assertFalse(login.isShowing());
        assertEquals("bob@x.cn", AVUser.getCurrentUser().getUsername());

        // register: a new anonymous start, the avatar picked at random goes with the new user
        com.avos.avoscloud.AVAnonymousUtils.logIn(null);
        // Only one Avatar row exists, so the register popup's random pick can only be that avatar.
        // The test waits until its image is loaded before submitting.
        final MainActivity b = launch(1);
        until(shows(b, R.id.fragment_user_container, WelcomeFragment.class));
        click(b.findViewById(R.id.signup));
        final View r = popup().getContentView();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ((android.widget.ImageView) r.findViewById(R.id.register_avatar)).getDrawable() != null;
            }
        });
        type(r, R.id.register_email, "new@x.cn");
        type(r, R.id.register_password, "pw2");
        click(r.findViewById(R.id.register_ok));
        until(shows(b, R.id.fragment_user_container, ProfileFragment.class));
        // The stored user must carry that same avatar, be the current user, and accept the new
        // password on a fresh login.
        AVQuery<AVUser> q = AVUser.getQuery();
        q.whereEqualTo("username", "new@x.cn");
        AVUser u = q.getFirst();
        assertEquals(avatar.getObjectId(), u.getAVObject("avatar").getObjectId());
        assertEquals(u.getObjectId(), AVUser.getCurrentUser().getObjectId());
        assertNotNull(AVUser.logIn("new@x.cn", "pw2"));
    }

    @Test
    public void profileFoldersOpenFeedsAndAnotherUsersProfileIsReadOnly() throws Exception {
        // Ann owns one icon and the album AnnFav. Me owns the icon myhash and the album Best,
        // whose icons relation holds only Ann's icon.
        AVUser ann = user("ann@x.cn", "Ann", null);
        AVObject annIcon = icon(ann, "annhash");
        AVObject annAlbum = new AVObject("Album");
        annAlbum.put("owner", ann);
        annAlbum.put("name", "AnnFav");
        annAlbum.save();
        final AVUser me = user("me@x.cn", "Me", null);
        AVObject myIcon = icon(me, "myhash");
        AVObject album = new AVObject("Album");
        album.put("owner", me);
        album.put("name", "Best");
        album.getRelation("icons").add(annIcon);
        album.save();

        // Two tiles are expected: the upload folder first, then Best. Covers arrive later, so the
        // test waits for both covers and for Best's image to be drawn.
        final MainActivity a = launch(1);
        until(shows(a, R.id.fragment_user_container, ProfileFragment.class));
        final GridView g = grid(a.mProfileFragment, 2);
        assertEquals(FolderItem.FolderType.UPLOAD, item(g, 0).getType());
        assertEquals("Best", item(g, 1).getName());
        until(new Callable<Boolean>() {
            public Boolean call() {
                return item(g, 0).getCover() != null && item(g, 1).getCover() != null
                        && ((android.widget.ImageView) tile(g, 1, R.id.album_image)).getDrawable() != null;
            }
        });
        // The upload folder's cover is the file url of my own icon, while Best's cover comes from
        // its related icon, which is Ann's.
        assertEquals(myIcon.getAVFile("file").getUrl(), item(g, 0).getCover());
        assertEquals(annIcon.getAVFile("file").getUrl(), item(g, 1).getCover());

        // the upload folder, then back to the folders
        g.performItemClick(g.getChildAt(0), 0, 0);
        // The upload feed is opened with type UPLOAD and my object id. Back returns to the
        // folders, and the grid is read again through grid() because the old view may be gone.
        until(shows(a, R.id.fragment_user_container, FeedFragment.class));
        Bundle args = shown(a, R.id.fragment_user_container).getArguments();
        assertEquals(QueryType.UPLOAD, args.getSerializable("type"));
        assertEquals(me.getObjectId(), args.getString("userId"));
        a.onBackPressed();
        until(shows(a, R.id.fragment_user_container, ProfileFragment.class));
        GridView g2 = grid(a.mProfileFragment, 2);

        // the album's feed holds Ann's icon; its preview leads to Ann's profile
        g2.performItemClick(g2.getChildAt(1), 1, 1);
        // An album feed is keyed by COLLECTION and the album's objectId, not by a user id.
        until(shows(a, R.id.fragment_user_container, FeedFragment.class));
        args = shown(a, R.id.fragment_user_container).getArguments();
        assertEquals(QueryType.COLLECTION, args.getSerializable("type"));
        assertEquals(album.getObjectId(), args.getString("objectId"));
        final StaggeredGridView feed = (StaggeredGridView) shown(a, R.id.fragment_user_container).getView()
                .findViewById(R.id.staggered_grid);
        until(new Callable<Boolean>() {
            public Boolean call() {
                ListAdapter ad = feed.getAdapter();
                return ad != null && ad.getCount() == 1;
            }
        });
        // Tapping the only feed item records a start of IconPreviewActivity with Ann's icon.
        // Robolectric only records that start, so the test builds the activity itself from the
        // recorded intent.
        feed.performItemClick(feed.getChildAt(0), 0, 0);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IconPreviewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("annhash", ((IconModel) i.getSerializableExtra("icon")).getHashKey());
        final IconPreviewActivity p = Robolectric.buildActivity(IconPreviewActivity.class, i).setup().get();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return p.findViewById(R.id.activity_preview_create_user).isShown();
            }
        });
        // The creator link opens Ann's profile inside the preview's root frame, marked as not the
        // current user's.
        click(p.findViewById(R.id.activity_preview_create_user));
        until(shows(p, R.id.activity_preview_root_frame, ProfileFragment.class));
        ProfileFragment other = (ProfileFragment) shown(p, R.id.activity_preview_root_frame);
        assertFalse(other.mIsCurrentUser);
        GridView og = grid(other, 2);
        assertEquals("AnnFav", item(og, 1).getName());
        // Even after the insert popup call and a tap on the album name, Ann's tile shows neither
        // save nor delete.
        other.popupInsertWindow();
        click(tile(og, 1, R.id.album_name_edit));
        grid(other, 2);
        assertFalse(tile(og, 1, R.id.album_save).isShown());
        assertFalse(tile(og, 1, R.id.album_delete).isShown());
    }

    @Test
    public void albumRulesEmptyNameUnchangedRenameAndDelete() throws Exception {
        // albums is reused below for every count and getFirst on Album rows.
        final AVUser me = user("me@x.cn", "Me", null);
        final MainActivity a = launch(1);
        until(shows(a, R.id.fragment_user_container, ProfileFragment.class));
        final ProfileFragment p = a.mProfileFragment;
        grid(p, 1);
        final AVQuery<AVObject> albums = new AVQuery<AVObject>("Album");
        // a NEW tile saved without a name is dropped, nothing saved
        shadowOf(a).clickMenuItem(R.id.action_add);
        // grid(p, 2) waits for the NEW tile before its save is clicked. Saving with no name drops
        // the tile and writes no Album row.
        click(tile(grid(p, 2), 1, R.id.album_save));
        grid(p, 1);
        assertEquals(0, albums.count());
        // with a name: a cloud Album owned by the user
        shadowOf(a).clickMenuItem(R.id.action_add);
        // With a name typed in, save must create a cloud Album owned by the current user.
        GridView g = grid(p, 2);
        type(g.getChildAt(1), R.id.album_name_edit, "Cats");
        click(tile(g, 1, R.id.album_save));
        // The save is asynchronous, so the test waits until the row exists and the tile is bound
        // to the saved object, not merely renamed.
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return albums.count() == 1 && p.getView() != null
                        && ((GridView) p.getView().findViewById(R.id.profile_folder_grid)).getAdapter().getCount() == 2
                        && item((GridView) p.getView().findViewById(R.id.profile_folder_grid), 1).getAlbumObject() != null;
            }
        });
        AVObject cats = albums.getFirst();
        assertEquals("Cats", cats.getString("name"));
        assertEquals(me.getObjectId(), cats.getAVObject("owner").getObjectId());
        g = grid(p, 2);
        assertEquals("Cats", item(g, 1).getName());

        // rename with the name unchanged, or emptied: no save
        AVObject mark = new AVObject("Mark");
        // mark is saved after Cats, so its createdAt comes after Cats's last write. Any later save
        // of Cats would move its updatedAt past that time.
        mark.save();
        // Tapping the name enters edit mode and shows save. Saving with the name unchanged just
        // leaves edit mode.
        click(tile(g, 1, R.id.album_name_edit));
        assertTrue(tile(g, 1, R.id.album_save).isShown());
        click(tile(g, 1, R.id.album_save));
        assertFalse(tile(g, 1, R.id.album_save).isShown());
        click(tile(g, 1, R.id.album_name_edit));
        // An emptied name is refused too, so the row keeps the name Cats.
        type(g.getChildAt(1), R.id.album_name_edit, "");
        click(tile(g, 1, R.id.album_save));
        // Exactly one Cats row with updatedAt before mark's createdAt proves that neither the
        // unchanged save nor the emptied one wrote to the cloud.
        AVQuery<AVObject> q = new AVQuery<AVObject>("Album");
        q.whereLessThan("updatedAt", mark.getCreatedAt());
        q.whereEqualTo("name", "Cats");
        assertEquals(1, q.count());
        // a new name is saved
        click(tile(g, 1, R.id.album_name_edit));
        // A different name is written both to the cloud row and to the tile.
        type(g.getChildAt(1), R.id.album_name_edit, "Dogs");
        click(tile(g, 1, R.id.album_save));
        assertEquals("Dogs", albums.getFirst().getString("name"));
        assertEquals("Dogs", item(g, 1).getName());
        // delete removes the tile and the cloud Album
        click(tile(g, 1, R.id.album_name_edit));
        // Delete, reached from edit mode, removes both the tile and the cloud row.
        click(tile(g, 1, R.id.album_delete));
        grid(p, 1);
        assertEquals(0, albums.count());
        // a NEW tile bound to the deleted album's row: its name keeps no listener of that album
        shadowOf(a).clickMenuItem(R.id.action_add);
        // The new tile takes the grid row the deleted album used. Editing and deleting it must
        // only drop the tile, leaving the grid at one.
        g = grid(p, 2);
        click(tile(g, 1, R.id.album_name_edit));
        click(tile(g, 1, R.id.album_delete));
        grid(p, 1);
    }

    /** No Cover rows; a taken email; leaving and coming back; a cover answer after a rotation. */
    @Test
    public void welcomeWithoutCoversTakenEmailLeaveAndRotate() throws Exception {
        // Bob takes the email tried again below. An anonymous logIn follows, so the Me tab shows
        // the welcome page.
        user("bob@x.cn", "Bob", avatar());
        com.avos.avoscloud.AVAnonymousUtils.logIn(null);
        // should the page keep asking for a cover, a Cover row given later ends it
        Thread rescue = new Thread(() -> {
            try {
                // The thread seeds a Cover only after 20 seconds of sleep.
                Thread.sleep(20000);
                seedWelcome();
            } catch (Exception e) {
            }
        });
        rescue.start();
        MainActivity a = launch(1);
        until(shows(a, R.id.fragment_user_container, WelcomeFragment.class));
        // The welcome page must appear while the thread still sleeps. interrupt ends the sleep,
        // and the catch takes the InterruptedException, so seedWelcome is skipped.
        assertTrue("cover queries did not stop", rescue.isAlive());
        rescue.interrupt();
        rescue.join();
        // Registering an email that is already taken shows the taken-name toast; cancel then
        // closes the register popup.
        click(a.findViewById(R.id.signup));
        View r = popup().getContentView();
        type(r, R.id.register_email, "bob@x.cn");
        type(r, R.id.register_password, "x");
        click(r.findViewById(R.id.register_ok));
        assertEquals("注册失败，该用户名已被占用", ShadowToast.getTextOfLatestToast());
        click(r.findViewById(R.id.register_cancel));

        click(a.findViewById(R.id.signin));
        PopupWindow login = popup();
        // The Robolectric shadow keeps the controller that built the activity, and it is read here
        // by reflection. It drives a full pause, stop, restart, start and resume cycle while the
        // login popup is open, and cancel must still close that popup afterwards.
        ActivityController<?> c = ReflectionHelpers.getField(shadowOf(a), "controller");
        c.pause().stop().restart().start().resume();
        App.idle();
        click(login.getContentView().findViewById(R.id.login_cancel));
        assertFalse(login.isShowing());

        // A cover now exists. Sign-in is clicked and the activity is recreated at once, so any
        // answer to work started before the rotation lands after it; the new instance from c.get()
        // must still show the welcome page.
        seedWelcome();
        a.findViewById(R.id.signin).performClick();
        c.recreate();
        App.idle();
        until(shows((MainActivity) c.get(), R.id.fragment_user_container, WelcomeFragment.class));
    }
}
