/*
 * Checks the Messages tab (tabIndex 2): which Message rows are listed, how read ones are drawn,
 * and that a tap marks a message read and opens the icon preview. Users, icons, the launch and the
 * waiting all come from MeTabTest's helpers. message saves one row, and row finds a list child by
 * its content text.
 */
package net.lannofen.emopic;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import net.lannofen.emopic.model.IconModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Messages tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.Host.class, RealTabHost.Spec.class})
public class MessageTest {

    // content and icon are set only when given; the follow message passes neither.
    private static AVObject message(AVUser from, AVUser to, String type, String content, AVObject icon, boolean read)
            throws Exception {
        AVObject m = new AVObject("Message");
        m.put("from", from);
        m.put("to", to);
        m.put("type", type);
        if (content != null) m.put("content", content);
        if (icon != null) m.put("icon", icon);
        m.put("isRead", read);
        m.save();
        return m;
    }

    // Only laid-out children are searched, so null means no visible row shows that text.
    private static View row(ListView list, String content) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (content.equals(((TextView) v.findViewById(R.id.message_list_content)).getText().toString())) return v;
        }
        return null;
    }

    @Test
    public void messagesToMeReadOnesFadedTapMarksReadAndOpensPreview() throws Exception {
        // me signs up last, so me is current at launch. Two messages go to me, an unread comment
        // and a read follow, and one goes from me to Ann.
        AVUser ann = MeTabTest.user("ann@x.cn", "Ann", null);
        AVUser me = MeTabTest.user("me@x.cn", "Me", null);
        AVObject icon = MeTabTest.icon(me, "h1");
        final AVObject comment = message(ann, me, "comment", "好图", icon, false);
        message(ann, me, "follow", null, null, true);
        message(me, ann, "comment", "not mine", icon, false);

        final MainActivity a = MeTabTest.launch(2);
        final ListView list = (ListView) a.findViewById(R.id.message_list);
        // The test waits for exactly two rows, so the message sent to Ann must not be listed. The
        // follow row has no content field, so its text is built from Ann's nickname.
        MeTabTest.until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 2 && list.getChildCount() == 2
                        && row(list, "好图") != null && row(list, "@Ann关注了你") != null;
            }
        });
        App.idle();
        assertEquals("消息中心", a.getTitle().toString());
        View unread = row(list, "好图");
        assertEquals("Ann", ((TextView) unread.findViewById(R.id.message_list_nickname)).getText().toString());
        // Unread rows are drawn at full alpha and read ones at 0.3.
        assertEquals(1f, unread.getAlpha(), 0.01);
        assertEquals(0.3f, row(list, "@Ann关注了你").getAlpha(), 0.01);
        assertNull(row(list, "not mine"));

        // The row's child index serves as both position and id, which matches the adapter position
        // here because both rows are laid out from the top.
        int pos = list.indexOfChild(unread);
        list.performItemClick(unread, pos, pos);
        // The read flag is saved to the cloud, so the test fetches the row again until isRead
        // turns true.
        MeTabTest.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return comment.fetch().getBoolean("isRead");
            }
        });
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IconPreviewActivity.class.getName(), i.getComponent().getClassName());
        // The preview intent carries the message's icon, with that icon's file url as its image.
        IconModel m = (IconModel) i.getSerializableExtra("icon");
        assertEquals("h1", m.getHashKey());
        assertEquals(icon.getAVFile("file").getUrl(), m.getImage());
        // The preview built from that intent must in the end show its create-time line, containing
        // the expected word.
        final IconPreviewActivity p = Robolectric.buildActivity(IconPreviewActivity.class, i).setup().get();
        MeTabTest.until(new Callable<Boolean>() {
            public Boolean call() {
                TextView t = (TextView) p.findViewById(R.id.activity_preview_create_time);
                return t.isShown() && t.getText().toString().contains("上传");
            }
        });
    }
}
