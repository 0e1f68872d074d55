/*
 * Drives the web sites page, the in-app browser and comment search from MainActivity. Activities
 * the app starts are not launched automatically. Each test takes the started intent and builds
 * that activity itself, then checks what the web view loaded or which preview was requested.
 */
package net.lannofen.emopic;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.HashSet;

import static net.lannofen.emopic.SquareTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The web sites page, the browser and search, reached from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.Host.class, RealTabHost.Spec.class})
public class BrowserSearchTest {

    /** Types an address into the web page's box and presses Go; returns the browser it opens. */
    private static WebviewActivity go(Activity a, String address) throws Exception {
        ((EditText) a.findViewById(R.id.web_url_box)).setText(address);
        a.findViewById(R.id.web_go).performClick();
        // Go must have started an activity; browser() then reads the intent it started.
        return browser();
    }

    private static WebviewActivity browser() throws Exception {
        Intent i = started();
        assertEquals(WebviewActivity.class.getName(), i.getComponent().getClassName());
        // Robolectric does not launch the activity for a started intent, so the test builds it
        // from that intent.
        WebviewActivity w = Robolectric.buildActivity(WebviewActivity.class, i).setup().get();
        App.idle();
        return w;
    }

    private static ShadowWebView web(Activity w) {
        return shadowOf((WebView) w.findViewById(R.id.icon_webview));
    }

    @Test
    public void siteTileAndGoOpenTheBrowser() throws Exception {
        ActionBarActivity a = start(null);
        // Page 3 is the web sites tab.
        page(a, 3);
        AdapterView<?> g = (AdapterView<?>) a.findViewById(R.id.grid_view_pagelist);
        assertEquals(Arrays.asList("百度", "必应", "谷歌", "Giphy"), App.texts(g));
        // Position 3 is the Giphy tile, whose URL is checked below.
        g.performItemClick(g.getChildAt(3), 3, 3);
        WebviewActivity w = browser();
        assertEquals("http://giphy.com", w.getIntent().getStringExtra("url"));
        assertEquals("http://giphy.com", web(w).getLastLoadedUrl());
        w = go(a, "example.com/cats");
        assertEquals("example.com/cats", w.getIntent().getStringExtra("url"));
        assertEquals("http://example.com/cats", web(w).getLastLoadedUrl());
    }

    @Test
    public void browserAddressBoxBackMenuTitleAndLongPress() throws Exception {
        ActionBarActivity a = start(null);
        page(a, 3);
        WebviewActivity w = go(a, "http://example.com/");
        WebView v = (WebView) w.findViewById(R.id.icon_webview);
        ShadowWebView s = shadowOf(v);
        // Runs the page-load callbacks, after which the address box holds the loaded URL.
        s.performSuccessfulPageLoadClientCallbacks();
        EditText box = (EditText) w.findViewById(R.id.webview_url);
        assertEquals("http://example.com/", box.getText().toString());
        // a blank address loads nothing
        box.setText("  ");
        box.onEditorAction(EditorInfo.IME_ACTION_GO);
        // The last loaded URL is unchanged, so the blank address loaded nothing.
        assertEquals("http://example.com/", s.getLastLoadedUrl());
        box.setText("example.org");
        box.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.org", s.getLastLoadedUrl());
        box.setText("https://example.net/x");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The Enter key submits too, and an address that already has a scheme is loaded as is.
        assertEquals("https://example.net/x", s.getLastLoadedUrl());
        // a link loads here and shows in the box; the page's title becomes the activity's
        s.getWebViewClient().shouldOverrideUrlLoading(v, "http://example.net/y");
        assertEquals("http://example.net/y", box.getText().toString());
        assertEquals("http://example.net/y", s.getLastLoadedUrl());
        App.idle();
        assertEquals(v.getTitle(), w.getTitle().toString());
        w.findViewById(R.id.webview_back).performClick();
        // With no history, the back button does not call goBack.
        assertEquals(0, s.getGoBackInvocations());
        s.setCanGoBack(true);
        w.findViewById(R.id.webview_back).performClick();
        assertEquals(1, s.getGoBackInvocations());
        // the Back key walks history with the address box focused too
        box.requestFocus();
        w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Down and up together count as one more goBack, from 1 to 2.
        assertEquals(2, s.getGoBackInvocations());
        // long press: a link is ignored, an image opens the preview
        s.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://example.net/z"));
        // (the WebView's engine hands a long press to the listener; Robolectric's has none)
        assertFalse(s.getOnLongClickListener().onLongClick(v));
        // A long press on a link starts no activity.
        assertNull(started());
        s.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "http://example.net/a.gif"));
        assertTrue(s.getOnLongClickListener().onLongClick(v));
        // The image preview gets no hash, only the image URL.
        assertPreview(started(), null, "http://example.net/a.gif");
        menu(w).performIdentifierAction(R.id.action_refresh, 0);
        assertEquals(1, s.getReloadInvocations());
        assertFalse(w.isFinishing());
        menu(w).performIdentifierAction(R.id.action_close, 0);
        // Refresh reloads without finishing; only close finishes the browser.
        assertTrue(w.isFinishing());
    }

    @Test
    public void searchFindsEachIconOfMatchingCommentsOnceOrNothing() throws Exception {
        AVUser me = user("me");
        AVObject a = icon(me, "ha"), b = icon(me, "hb"), c = icon(me, "hc");
        comment(a, "A funny cat");
        comment(a, "cat again");
        // Matches regardless of case: "CAT" counts for the query "cat".
        comment(b, "my CAT");
        comment(c, "a dog");
        Activity m = start(null);
        SearchableActivity s = search(m, "cat");
        final AdapterView<?> g = (AdapterView<?>) s.findViewById(R.id.search_gridview);
        waitCount(g, 2);
        // Icon a has two matching comments but must appear once, and c matches nothing. A set is
        // compared because the result order is not fixed.
        assertEquals(new HashSet<String>(Arrays.asList("ha", "hb")), new HashSet<String>(hashes(g)));
        // The click position is looked up by hash, because the order is not fixed.
        int i = hashes(g).indexOf("hb");
        g.performItemClick(g.getChildAt(i), i, i);
        assertPreview(started(), "hb", url(b));
        s = search(m, "zebra");
        App.idle();
        assertEquals(0, ((AdapterView<?>) s.findViewById(R.id.search_gridview)).getAdapter().getCount());
        // Even an empty result keeps the title built from the query.
        assertEquals("搜索: zebra", s.getTitle().toString());
    }

    private static void comment(AVObject icon, String text) throws Exception {
        AVObject o = new AVObject("Comment");
        o.put("comment", text);
        o.put("icon", icon);
        o.put("createdBy", AVUser.getCurrentUser());
        // Saved synchronously, so the comment exists before the search starts.
        o.save();
    }

    /** Searches from the square's menu and starts the search screen the app asked for. */
    private static SearchableActivity search(Activity m, String query) throws Exception {
        MenuItem item = menu(m).findItem(R.id.action_search);
        // Submitting with true goes through TabFragment's query listener, which starts the search
        // screen and collapses the item.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        // Built from the intent the submit started, since Robolectric does not launch it.
        SearchableActivity s = Robolectric.buildActivity(SearchableActivity.class, started()).setup().get();
        App.idle();
        return s;
    }
}
