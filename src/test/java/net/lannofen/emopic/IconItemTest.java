/*
 * Runs an IconDownloadTask on its own thread for a cloud Icon object, then waits for the single
 * message the task posts to a Handler on the main looper. The message's what is 0 when the Icon
 * has a file and 1 when it has none. Its obj is the same ItemData the task was given. The filled
 * ItemData is then added to GifGridViewAdapter, and the test waits until the tile's image view has
 * a drawable.
 */
package net.lannofen.emopic;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.litesuits.android.async.IconDownloadTask;

import net.lannofen.emopic.adapter.GifGridViewAdapter;
import net.lannofen.emopic.dataModel.ItemData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;

/** IconDownloadTask builds an icon's ItemData; GifGridViewAdapter shows it in a tile. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.Host.class, RealTabHost.Spec.class})
public class IconItemTest {
    // Bytes written to x.gif in the cache directory and uploaded as the icon's file.
    private static final byte[] GIF = {71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, 0, 0, 0, -1, -1, -1,
            33, -7, 4, 1, 0, 0, 0, 0, 44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59};
    // Holds copies of the messages the handler received. Message.obtain(m) copies each one because
    // the looper recycles the original after handleMessage returns.
    private final ArrayList<Message> got = new ArrayList<Message>();

    // Starts the task with a handler whose only job is to record the messages it receives. The
    // wait succeeds only when exactly one message has arrived. assertSame then checks that the
    // task sent back the very ItemData it filled.
    private ItemData run(AVObject icon) throws Exception {
        Handler h = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                got.add(Message.obtain(m));
            }
        };
        ItemData d = new ItemData();
        // Cleared before the thread starts, so a message left over from an earlier run cannot
        // satisfy the wait.
        got.clear();
        new Thread(new IconDownloadTask(icon, d, h)).start();
        assertTrue(App.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return got.size() == 1;
            }
        }));
        assertSame(d, got.get(0).obj);
        return d;
    }

    @Test
    public void downloadTaskFeedsGifGrid() throws Exception {
        Activity act = App.launch(null);
        File f = new File(act.getCacheDir(), "x.gif");
        FileOutputStream out = new FileOutputStream(f);
        out.write(GIF);
        out.close();
        AVFile file = AVFile.withFile("x.gif", f);
        file.save();
        AVObject icon = new AVObject("Icon");
        icon.put("hashKey", "abc");
        icon.put("file", file);
        icon.save();

        // The saved Icon is queried back, and d.mObj must be that same fetched instance.
        // mHashValue must come from its hashKey and mUrl from its file.
        AVObject found = new AVQuery<AVObject>("Icon").getFirst();
        ItemData d = run(found);
        assertEquals(0, got.get(0).what); // MSG_SUCCESS
        assertSame(found, d.mObj);
        assertEquals("abc", d.mHashValue);
        assertEquals(file.getUrl(), d.mUrl);

        GifGridViewAdapter adapter = new GifGridViewAdapter(act);
        adapter.items.add(d);
        assertEquals(1, adapter.getCount());
        // The tile is a ViewGroup whose first child is the ImageView. Its drawable is set later,
        // so the test waits for it instead of checking straight away.
        View tile = adapter.getView(0, null, new FrameLayout(act));
        // getView gives the image view the item index as its id
        final ImageView img = (ImageView) ((ViewGroup) tile).getChildAt(0);
        assertTrue(App.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return img.getDrawable() != null;
            }
        }));

        // This Icon has no file and is never saved. The task reports failure, yet run still
        // returns the ItemData, and the adapter accepts it as a second item.
        AVObject noFile = new AVObject("Icon");
        noFile.put("hashKey", "def");
        adapter.items.add(run(noFile));
        assertEquals(1, got.get(0).what); // MSG_FAILURE
        // an item without a URL gets a tile too, and that tile can be reused for an image
        View blank = adapter.getView(1, null, new FrameLayout(act));
        assertNotNull(blank);
        assertNotNull(adapter.getView(0, blank, new FrameLayout(act)).getTag());
    }
}
