/*
 * Tests IconPreviewActivity against the cloud store. Each test seeds users, an Icon and comments
 * through the AVOS classes. It then opens the activity with an Intent carrying an IconModel extra
 * and a from code, or with one captured from a real caller. Actions go through popup windows
 * (comment, reply, report, album, share) and through onOptionsItemSelected for menu items. The
 * outcome is checked both on screen and in stored rows such as Comment, Message, _Push, IconUsage,
 * Complaint and Album. Work started by the activity finishes later, so checks on loaded state poll
 * with App.waitFor or wait for App.idle before reading.
 */
package net.lannofen.emopic;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIImpl;

import net.lannofen.emopic.model.IconModel;
import net.lannofen.emopic.ui.fragments.ProfileFragment;
import net.lannofen.emopic.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The preview and sharing, opened with the extras the app's callers send. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.Host.class, RealTabHost.Spec.class})
public class IconPreviewTest {
    // The activity under test. Each open call replaces it, and the view, menu and popup helpers
    // read from the latest one.
    IconPreviewActivity a;
    AVUser ann, bob, carl;
    AVObject icon;
    // Counts the images made so far. Each png is 40 + n pixels wide, so every file differs and has
    // its own MD5. The third png, for example, is 43 by 30.
    int n;

    File png() throws Exception {
        File f = File.createTempFile("img", ".png");
        f.deleteOnExit();
        // The width uses ++n, so the first image is already 41 wide, and n afterwards holds the
        // width offset of the image just written.
        ImageIO.write(new BufferedImage(40 + ++n, 30, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    // Signs up a user whose username, email and nickname all equal nick, with password pw and an
    // Avatar object holding a new png. The user who signed up last, Ann in seed, is the one
    // treated as current.
    AVUser user(String nick) throws Exception {
        AVObject av = new AVObject("Avatar");
        av.put("file", AVFile.withFile("a.png", png()));
        AVUser u = new AVUser();
        u.setUsername(nick);
        u.setPassword("pw");
        u.setEmail(nick);
        u.put("nickname", nick);
        u.put("avatar", av);
        u.signUp();
        return u;
    }

    /** Users Bob (uploader), Carl and Ann (current); Bob's icon with `comments` comments by Carl. */
    void seed(int comments) throws Exception {
        bob = user("Bob");
        carl = user("Carl");
        ann = user("Ann");
        icon = icon(bob, png(), false);
        for (int i = 0; i < comments; i++) comment(carl, "c" + i);
    }

    // Saves an Icon keyed by its file's MD5, so it can be found from the hash extra or from
    // downloaded bytes. readCount 5 and usedAt at epoch zero are starting values; the comment test
    // expects both to have moved.
    AVObject icon(AVUser by, File f, boolean priv) throws Exception {
        AVObject o = new AVObject("Icon");
        o.put("hashKey", Util.getMd5ByFile(f));
        o.put("file", AVFile.withFile("i.png", f));
        o.put("createdBy", by);
        o.put("readCount", 5);
        o.put("usedAt", new Date(0));
        o.put("isPrivate", priv);
        o.save();
        return o;
    }

    // Attaches the comment to the icon field, so icon must be set, by seed or directly, before
    // this is called.
    AVObject comment(AVUser by, String text) throws Exception {
        AVObject c = new AVObject("Comment");
        c.put("comment", text);
        c.put("icon", icon);
        c.put("createdBy", by);
        c.save();
        return c;
    }

    IconPreviewActivity open(Intent in) throws Exception {
        // setup() takes the activity through create, start and resume, so loading has begun by the
        // time this returns.
        a = Robolectric.buildActivity(IconPreviewActivity.class, in).setup().get();
        return a;
    }

    /** The extras the grids send (hash + file URL, from 0); the browser (URL) and a local path: no hash. */
    IconPreviewActivity open(String image, String hash) throws Exception {
        IconModel m = new IconModel();
        m.setImage(image);
        m.setHashKey(hash);
        Intent in = new Intent(RuntimeEnvironment.getApplication(), IconPreviewActivity.class);
        in.putExtra("icon", m);
        in.putExtra("from", 0);
        return open(in);
    }

    // Opens the seeded icon by file URL and hash, then waits until the uploader's name view is
    // visible before any test step runs.
    IconPreviewActivity openIcon() throws Exception {
        open(icon.getAVFile("file").getUrl(), icon.getString("hashKey"));
        waitShown(R.id.activity_preview_create_user);
        return a;
    }

    void waitShown(final int id) throws Exception {
        assertTrue(App.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.findViewById(id).getVisibility() == View.VISIBLE;
            }
        }));
    }

    // The class name is the assertion message, so a timeout names the table that never reached the
    // count.
    void waitCount(final String cls, final int count) throws Exception {
        assertTrue(cls, App.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return rows(cls).size() == count;
            }
        }));
    }

    // Checks that an adapter exists before counting, because the list may have none yet.
    void waitRows(final ListView lv, final int count) throws Exception {
        assertTrue(App.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lv.getAdapter() != null && lv.getAdapter().getCount() == count;
            }
        }));
    }

    static List<AVObject> rows(String cls) throws Exception {
        return new AVQuery<AVObject>(cls).find();
    }

    // Fetches a fresh copy by class and object id, so assertions see stored values and not the
    // local object's fields.
    static AVObject get(AVObject o) throws Exception {
        return AVObject.createWithoutData(o.getClassName(), o.getObjectId()).fetch();
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // Content view of the most recent popup window. The comment, reply, report, album and share
    // popups are all read through it.
    View pop() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    // Looks up the latest popup again for the click, then fills its text box and presses its
    // button.
    void type(int box, String s, int button) {
        ((EditText) pop().findViewById(box)).setText(s);
        pop().findViewById(button).performClick();
    }

    // Reads the activity's private mMenu field by reflection, since the test has no other handle
    // on the options menu.
    boolean enabled(int item) {
        return ((Menu) ReflectionHelpers.getField(a, "mMenu")).findItem(item).isEnabled();
    }

    // Calls the handler directly with a bare RoboMenuItem, so only the item id reaches the
    // activity.
    void menu(int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
    }

    void waitImage() throws Exception {
        assertTrue(App.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) a.findViewById(R.id.activity_preview_gif_view)).getDrawable() != null;
            }
        }));
    }

    // After idling, a ProfileFragment must fill the root frame for someone other than the current
    // user. Its userId argument is returned so callers can check whose profile opened.
    String profile() throws Exception {
        App.idle();
        ProfileFragment p = (ProfileFragment) a.getSupportFragmentManager().findFragmentById(R.id.activity_preview_root_frame);
        assertFalse(p.mIsCurrentUser);
        return p.getArguments().getString("userId");
    }

    ListView list() {
        return (ListView) a.findViewById(R.id.activity_preview_sticker_list);
    }

    // Builds a fresh row view from the adapter, so clicks on its children run the listeners for
    // that position.
    View row(int i) {
        return list().getAdapter().getView(i, null, list());
    }

    @Test
    public void knownIconFromFeed() throws Exception {
        // Eleven comments, c0 to c10, plus the reply re make twelve. The list shows ten, newest
        // first: re, then c10 down to c2. That leaves c1 and c0 behind the more link, hence the
        // count of 2.
        seed(11);
        AVObject re = comment(carl, "re");
        re.put("userReplied", bob);
        re.save();
        final MainActivity main = App.launch(null);
        assertTrue(App.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AdapterView g = (AdapterView) main.findViewById(R.id.staggered_grid);
                return g != null && g.getAdapter() != null && g.getAdapter().getCount() > 0;
            }
        }));
        AdapterView g = (AdapterView) main.findViewById(R.id.staggered_grid);
        // Clicking the first grid item must start the preview with from 0. That captured Intent is
        // then opened as-is.
        g.performItemClick(null, 0, 0);
        Intent in = shadowOf(main).getNextStartedActivity();
        assertEquals(0, in.getIntExtra("from", -1));
        open(in);
        waitShown(R.id.activity_preview_create_user);
        waitRows(list(), 10);
        waitImage();
        assertTrue(text(R.id.activity_preview_create_time).matches("于 .+ 上传 来自"));
        assertEquals("@Bob", text(R.id.activity_preview_create_user));
        // A reply row shows the commenter, then @ and the replied-to user, then the text.
        assertEquals("[Carl, @Bob: , re]", App.texts(row(0)).subList(0, 3).toString());
        assertEquals("c10", App.texts(row(1)).get(1));
        assertEquals("c2", App.texts(row(9)).get(1));
        assertEquals("还有 2 条评论", text(R.id.activity_preview_sticker_more));
        // Ann did not upload the icon, so share, collect and report are enabled and delete is not.
        assertTrue(enabled(R.id.action_share) && enabled(R.id.action_collect) && enabled(R.id.action_report));
        assertFalse(enabled(R.id.action_delete));
        // the link opens all comments; the uploader's and a commenter's names open their profiles
        a.findViewById(R.id.activity_preview_sticker_more).performClick();
        Intent st = shadowOf(a).getNextStartedActivity();
        assertEquals(StickerActivity.class.getName(), st.getComponent().getClassName());
        assertEquals(icon.getString("hashKey"), st.getStringExtra("hashKey"));
        // Row 1 is c10 by Carl, so its avatar must open Carl's profile.
        row(1).findViewById(R.id.sticker_list_avatar).performClick();
        assertEquals(carl.getObjectId(), profile());
        a.findViewById(R.id.activity_preview_create_user).performClick();
        assertEquals(bob.getObjectId(), profile());
    }

    @Test
    public void uploadUnknownLocalAndRemote() throws Exception {
        seed(0);
        ann.put("avatar", null); // a user with no avatar record
        // a local file: its MD5 is unknown, so the upload link shows; upload saves a new Icon
        File f = png();
        // png() has just incremented n, so w is this image's width, which the upload must store.
        int w = 40 + n;
        open(f.getAbsolutePath(), null);
        waitShown(R.id.activity_preview_upload_link);
        // Share stays disabled while the image is not a known Icon.
        assertFalse(enabled(R.id.action_share));
        waitImage();
        a.findViewById(R.id.activity_preview_upload_link).performClick();
        waitShown(R.id.activity_preview_create_user);
        assertEquals("@Ann", text(R.id.activity_preview_create_user));
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_preview_new_message).getVisibility());
        // After the upload Ann is the creator, so delete is enabled and the new-comment view is
        // shown.
        assertTrue(enabled(R.id.action_delete));
        AVObject up = new AVQuery<AVObject>("Icon").whereEqualTo("hashKey", Util.getMd5ByFile(f)).getFirst();
        // The new Icon stores the file's byte length and the image's pixel size, here w by 30.
        assertEquals(f.length(), ((Number) up.get("size")).longValue());
        assertEquals(w, up.getInt("width"));
        assertEquals(30, up.getInt("height"));
        assertEquals(ann.getObjectId(), up.getAVUser("createdBy").getObjectId());
        assertNotNull(up.getAVFile("file").getUrl());
        waitCount("IconUsage", 1);
        // a remote image (the browser sends only the URL): MD5 of the downloaded bytes finds a
        // private Icon, which the upload revives for the current user
        AVObject priv = icon(bob, png(), true);
        open(priv.getAVFile("file").getUrl(), null);
        waitShown(R.id.activity_preview_upload_link);
        waitImage();
        a.findViewById(R.id.activity_preview_upload_link).performClick();
        waitShown(R.id.activity_preview_create_user);
        priv = get(priv);
        assertFalse(priv.getBoolean("isPrivate"));
        assertEquals(ann.getObjectId(), priv.getAVUser("createdBy").getObjectId());
        // Three Icons exist: the seeded one, the local upload, and the private one, which was
        // updated rather than duplicated.
        assertEquals(3, rows("Icon").size());
    }

    @Test
    public void commentAndReplyNotifyTheRightUser() throws Exception {
        seed(1);
        // Ann gets a follower before commenting, and after the comment exactly one _Status row is
        // expected.
        AVObject fol = new AVObject("_Follower");
        fol.put("user", ann);
        fol.put("follower", carl);
        fol.save();
        openIcon();
        waitRows(list(), 1);
        // With only one comment there is nothing more to show, so the more link is gone.
        assertEquals(View.GONE, a.findViewById(R.id.activity_preview_sticker_more).getVisibility());
        // empty text: toast, nothing saved
        a.findViewById(R.id.activity_preview_new_message).performClick();
        // Empty text is caught before any save: a toast appears, and Comment still has only its
        // one seeded row after idling.
        type(R.id.message_box, "", R.id.msg_ok);
        assertEquals("评论内容不允许为空", ShadowToast.getTextOfLatestToast());
        App.idle();
        assertEquals(1, rows("Comment").size());
        // a comment notifies the uploader
        a.findViewById(R.id.activity_preview_new_message).performClick();
        type(R.id.message_box, "hi", R.id.msg_ok);
        waitRows(list(), 2);
        waitCount("_Push", 1);
        // The Message row records type, content, recipient and sender. Bob, the uploader, receives
        // it, and the push goes to a channel named by his object id.
        AVObject m = rows("Message").get(0);
        assertEquals("comment hi " + bob.getObjectId() + " " + ann.getObjectId(), m.getString("type") + " "
                + m.getString("content") + " " + m.getAVUser("to").getObjectId() + " " + m.getAVUser("from").getObjectId());
        assertEquals(bob.getObjectId(), rows("_Push").get(0).getString("channel"));
        // readCount goes from the seeded 5 to 7, and usedAt moves off epoch zero.
        assertEquals(7, get(icon).getInt("readCount"));
        assertTrue(((Date) get(icon).get("usedAt")).getTime() > 0);
        assertEquals(1, rows("_Status").size());
        waitCount("IconUsage", 1);
        // a reply to Carl's comment notifies Carl; the usage row is counted up, not duplicated
        row(1).findViewById(R.id.sticker_list_reply).performClick();
        // Rows are newest first, so after Ann's hi, row 1 is Carl's seeded c0, and the reply popup
        // names him.
        assertEquals("@Carl", ((TextView) pop().findViewById(R.id.reply_title)).getText().toString());
        type(R.id.reply_box, "yo", R.id.reply_ok);
        waitRows(list(), 3);
        waitCount("_Push", 2);
        m = rows("Message").get(1);
        assertEquals("reply " + carl.getObjectId(), m.getString("type") + " " + m.getAVUser("to").getObjectId());
        assertEquals(carl.getObjectId(), rows("_Push").get(1).getString("channel"));
        AVObject yo = new AVQuery<AVObject>("Comment").whereEqualTo("comment", "yo").getFirst();
        assertEquals(carl.getObjectId(), yo.getAVUser("userReplied").getObjectId());
        // The reply stores both whom it answers and which comment it answers, here the seeded c0.
        assertEquals(rows("Comment").get(0).getObjectId(), yo.getAVObject("commentReplied").getObjectId());
        // The second use of the icon raises count on the existing IconUsage row to 2 instead of
        // adding a row.
        assertTrue(App.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return rows("IconUsage").size() == 1 && rows("IconUsage").get(0).getInt("count") == 2;
            }
        }));
        // a reply to one's own comment notifies nobody
        row(1).findViewById(R.id.sticker_list_reply).performClick();
        // Row 1 is now Ann's own hi, with yo in row 0. Replying to it adds a comment but no new
        // Message.
        type(R.id.reply_box, "me", R.id.reply_ok);
        waitRows(list(), 4);
        App.idle();
        assertEquals(2, rows("Message").size());
    }

    @Test
    public void reportOncePerUserThenClose() throws Exception {
        seed(0);
        openIcon();
        // The Other item opens a text box. The reason and the typed text are stored in one
        // Complaint, and the activity finishes once the report is saved.
        menu(R.id.action_report_other);
        type(R.id.report_box, "spam", R.id.report_ok);
        assertTrue(App.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.isFinishing();
            }
        }));
        AVObject c = rows("Complaint").get(0);
        assertEquals("Other spam", c.getString("reason") + " " + c.getString("comment"));
        // reportCount rises by one for each accepted report, and reportedBy lists each reporter's
        // id in the order they reported.
        assertEquals(1, get(icon).getInt("reportCount"));
        // the same user's second report is ignored
        openIcon();
        // Ann's second report, even with a different fixed reason, saves nothing and leaves the
        // activity open.
        menu(R.id.action_report_porngraphy);
        App.idle();
        assertFalse(a.isFinishing());
        assertEquals(1, rows("Complaint").size());
        // another user's report with a fixed reason counts
        AVUser.logIn("Carl", "pw");
        openIcon();
        menu(R.id.action_report_violence);
        App.idle();
        assertTrue(a.isFinishing());
        assertEquals("Violence", rows("Complaint").get(1).getString("reason"));
        assertEquals(2, get(icon).getInt("reportCount"));
        assertEquals("[" + ann.getObjectId() + ", " + carl.getObjectId() + "]", get(icon).getList("reportedBy").toString());
    }

    @Test
    public void collectIntoAlbum() throws Exception {
        seed(0);
        // The album is owned by Ann, the current user, so the picker is expected to list it.
        AVObject album = new AVObject("Album");
        album.put("owner", ann);
        album.put("name", "fav");
        album.save();
        openIcon();
        menu(R.id.action_collect);
        ListView lv = (ListView) pop().findViewById(R.id.pop_album_list);
        waitRows(lv, 1);
        assertTrue(App.texts(lv.getAdapter().getView(0, null, lv)).contains("fav"));
        // Pressing OK without a selection shows a toast. After row 0 is picked, OK adds the icon
        // to the album's icons relation.
        pop().findViewById(R.id.album_ok).performClick();
        assertEquals("请先选择一个相薄", ShadowToast.getTextOfLatestToast());
        lv.performItemClick(null, 0, 0);
        pop().findViewById(R.id.album_ok).performClick();
        App.idle();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        List<AVObject> in = get(album).getRelation("icons").getQuery().find();
        assertEquals(icon.getObjectId(), in.get(0).getObjectId());
    }

    @Test
    public void deleteOwnIcon() throws Exception {
        seed(0);
        // Replaces the seeded icon with one Ann uploaded, so she owns it: delete is enabled and
        // report is disabled.
        icon = icon(ann, png(), false);
        comment(carl, "c");
        openIcon();
        assertTrue(enabled(R.id.action_delete));
        assertFalse(enabled(R.id.action_report));
        // one's own comment notifies nobody
        a.findViewById(R.id.activity_preview_new_message).performClick();
        type(R.id.message_box, "mine", R.id.msg_ok);
        waitRows(list(), 2);
        waitCount("IconUsage", 1);
        assertEquals(0, rows("Message").size());
        // one's own name opens the Me tab
        a.findViewById(R.id.activity_preview_create_user).performClick();
        Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), in.getComponent().getClassName());
        assertEquals(1, in.getIntExtra("tabIndex", 0));
        // Confirming deletion makes the icon private instead of removing the row. It also deletes
        // its comments and usage rows and returns the screen to the upload state with the creator
        // details hidden.
        menu(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitShown(R.id.activity_preview_upload_link);
        assertTrue(get(icon).getBoolean("isPrivate"));
        waitCount("Comment", 0);
        waitCount("IconUsage", 0);
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(View.GONE, a.findViewById(R.id.activity_preview_create_time).getVisibility());
    }

    @Test
    public void shareToWeChat() throws Exception {
        seed(0);
        // lastReq is a static field on the SDK class. It is cleared first so the asserts see only
        // requests from this test.
        WXAPIImpl.lastReq = null;
        openIcon();
        // The share request carries thumbData, so the test waits for mThumb to load before opening
        // the share popup.
        assertTrue(App.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ReflectionHelpers.getField(a, "mThumb") != null;
            }
        }));
        menu(R.id.action_share);
        pop().findViewById(R.id.share_wx).performClick();
        SendMessageToWX.Req r = (SendMessageToWX.Req) WXAPIImpl.lastReq;
        // share_wx sends scene 0 with a fixed title and description and a page URL ending in the
        // icon's objectID.
        assertEquals(0, r.scene);
        assertEquals("来自魔片 来自魔片", r.message.title + " " + r.message.description);
        assertTrue(((WXWebpageObject) r.message.mediaObject).webpageUrl.endsWith("objectID=" + icon.getObjectId()));
        assertNotNull(r.message.thumbData);
        menu(R.id.action_share);
        // share_pyq sends scene 1 and uses the typed text as the title, again with a thumbnail.
        type(R.id.share_box, "看", R.id.share_pyq);
        r = (SendMessageToWX.Req) WXAPIImpl.lastReq;
        assertEquals(1, r.scene);
        assertEquals("看", r.message.title);
        assertNotNull(r.message.thumbData);
    }
}
