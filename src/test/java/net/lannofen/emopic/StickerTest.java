/*
 * Follows the preview screen's link to the full comment list in StickerActivity, then checks that
 * list and the reply flow against the in-process backend. An IconPreviewTest instance seeds 12
 * comments, opens the icon, finds popups and waits, and App.texts reads a row's texts. Replies are
 * checked four ways: an empty one saves nothing, a real one lands at the top, it leaves a Message
 * and a _Push aimed at the author, and a comment with no author is answered as 匿名.
 */
package net.lannofen.emopic;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The preview's "还有 N 条评论" link opens every comment; a reply there is "@nick: text". */
@RunWith(RobolectricTestRunner.class)
public class StickerTest {

    @Test
    public void allCommentsAndReply() throws Exception {
        IconPreviewTest p = new IconPreviewTest();
        p.seed(12);
        p.openIcon();
        p.waitShown(R.id.activity_preview_sticker_more);
        p.a.findViewById(R.id.activity_preview_sticker_more).performClick();
        Intent in = shadowOf(p.a).getNextStartedActivity();
        StickerActivity s = Robolectric.buildActivity(StickerActivity.class, in).setup().get();
        ListView lv = (ListView) s.findViewById(R.id.sticker_list);
        p.waitRows(lv, 12);
        // Row 0 holds c11 and row 11 holds c0, so the list shows the newest comment first; a row's
        // first two texts are the author's nick, then the comment.
        assertEquals("[Carl, c11]", App.texts(lv.getAdapter().getView(0, null, lv)).subList(0, 2).toString());
        assertEquals("c0", App.texts(lv.getAdapter().getView(11, null, lv)).get(1));
        lv.getAdapter().getView(3, null, lv).findViewById(R.id.sticker_list_reply).performClick();
        assertEquals("@Carl", ((TextView) p.pop().findViewById(R.id.reply_title)).getText().toString());
        // an empty reply saves nothing
        p.type(R.id.reply_box, "", R.id.reply_ok);
        App.idle();
        assertEquals(12, IconPreviewTest.rows("Comment").size());
        lv.getAdapter().getView(3, null, lv).findViewById(R.id.sticker_list_reply).performClick();
        p.type(R.id.reply_box, "ok", R.id.reply_ok);
        // The reply should arrive as a 13th row, so the test waits for that count before reading
        // row 0.
        p.waitRows(lv, 13);
        View top = lv.getAdapter().getView(0, null, lv);
        // The reply, being newest, sits at row 0 under Ann's name, with its text prefixed by the
        // nick it answers.
        assertEquals("[Ann, @Carl: ok]", App.texts(top).subList(0, 2).toString());
        p.waitCount("_Push", 1);
        AVObject m = IconPreviewTest.rows("Message").get(0);
        assertEquals("reply @Carl: ok", m.getString("type") + " " + m.getString("content"));
        // The message and the push both target Carl's objectId, and the push uses it as its
        // channel.
        assertEquals(p.carl.getObjectId(), m.getAVUser("to").getObjectId());
        assertEquals(p.carl.getObjectId(), IconPreviewTest.rows("_Push").get(0).getString("channel"));
        assertEquals(6, IconPreviewTest.get(p.icon).getInt("readCount"));
        p.waitCount("IconUsage", 1);
        assertEquals(1, IconPreviewTest.rows("_Status").size());
        // a comment whose author is missing can be answered too
        AVObject x = new AVObject("Comment");
        x.put("comment", "x");
        x.put("icon", p.icon);
        x.save();
        // A new StickerActivity built from the same intent reloads the list, so the authorless
        // comment is counted: 13 + 1 = 14 rows.
        s = Robolectric.buildActivity(StickerActivity.class, in).setup().get();
        lv = (ListView) s.findViewById(R.id.sticker_list);
        p.waitRows(lv, 14);
        // The authorless comment is newest, so it is row 0.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.sticker_list_reply).performClick();
        assertEquals("@匿名", ((TextView) p.pop().findViewById(R.id.reply_title)).getText().toString());
        p.type(R.id.reply_box, "hi", R.id.reply_ok);
        p.waitRows(lv, 15);
        assertEquals("[Ann, @匿名: hi]", App.texts(lv.getAdapter().getView(0, null, lv)).subList(0, 2).toString());
    }
}
