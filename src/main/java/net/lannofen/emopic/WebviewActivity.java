/*
 * An in-app browser that loads the URL from the intent, keeps an editable address box in step with
 * navigation, and opens long-pressed image content in IconPreviewActivity. onStart loads the page
 * only while the WebView has no URL, so returning to the activity does not reload it. initWebview
 * runs before initUrlBox and the load because listeners in both use mWebView and mUrlBox. Both the
 * Back key and the on-screen back button walk WebView history.
 */
package net.lannofen.emopic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Selection;
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import net.lannofen.emopic.model.IconModel;

public class WebviewActivity extends ActionBarActivity {

    private WebView mWebView;
    private EditText mUrlBox;
    /**
     * Last long-pressed image URL, handed to the preview as the image of an IconModel.
     */
    private String imgurl = "";
    /**
     * The page URL as last requested; the address box compares against it to skip reloading an
     * unchanged address.
     */
    private String mPageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
    }

    @Override
    public void onStart() {
        // The first start finds mWebView null; later starts skip this block as long as the WebView
        // already has a URL.
        if (mWebView == null
                || mWebView.getUrl() == null
                || "".equals(mWebView.getUrl())) {
            String url = getIntent().getExtras().getString("url");
            if (!url.startsWith("http")) {
                url = "http://" + url;
            }
            mPageUrl = url;
            initWebview();
            initUrlBox();
            mWebView.loadUrl(mPageUrl);
            mUrlBox.setText(mPageUrl);
        }
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared before inflating so repeated calls do not add duplicate items.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_webview, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                mWebView.reload();
                break;
            case R.id.action_close:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back that the WebView did not take, e.g. with the address box focused, walks its history
        // too.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void initUrlBox() {
        mUrlBox = (EditText) findViewById(R.id.webview_url);
        mUrlBox.setText(mPageUrl);
        // Moves the cursor to the end of the address text.
        CharSequence text = mUrlBox.getText();
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable) text;
            Selection.setSelection(spanText, text.length());
        }
        mUrlBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                String url = mUrlBox.getText().toString().trim();
                // Acts on the keyboard Go action or Enter; blank input or the current URL is
                // consumed without loading, other input is loaded after hiding the keyboard.
                if (actionId == EditorInfo.IME_ACTION_GO
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (url != null && !"".equals(url)) {
                        if (url.equals(mPageUrl)) {
                            handled = true;
                        } else {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

                            // Same scheme rule as in onStart.
                            mPageUrl = url.startsWith("http") ? url : "http://" + url;
                            mWebView.loadUrl(mPageUrl);
                            handled = true;
                        }
                    } else {
                        handled = true;
                    }
                }
                return handled;
            }
        });
        findViewById(R.id.webview_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            }
        });
    }

    private void initWebview() {
        mWebView = (WebView) findViewById(R.id.icon_webview);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean handled = false;
                WebView.HitTestResult hitTestResult = ((WebView) v).getHitTestResult();
                // Long press on an image: open it in the icon preview
                if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE
                        || hitTestResult.getType() == WebView.HitTestResult.IMAGE_ANCHOR_TYPE
                        || hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    // The hit result's extra is the URL the preview opens; the long press is
                    // consumed only for the listed hit types.
                    imgurl = hitTestResult.getExtra().toString();

                    IconModel icon = new IconModel();
                    icon.setImage(imgurl);
                    Bundle tmpbundle = new Bundle();
                    tmpbundle.putSerializable("icon", icon);
                    tmpbundle.putInt("from", 0);
                    Intent tmpintent = new Intent(WebviewActivity.this, IconPreviewActivity.class);
                    tmpintent.putExtras(tmpbundle);
                    startActivity(tmpintent);
                    handled = true;
                }
                return handled;
            }
        });
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Back goes through WebView history first; when none remains the event is left
                // unhandled, so the activity handles Back normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                        handled = true;
                    }
                }
                return handled;
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this WebView instead of being handed to another app, and
                // the address box shows it.
                mUrlBox.setText(url);
                mPageUrl = url;
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The action bar title follows the loaded page's title.
                setTitle(view.getTitle());
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error the address text is focused, selected and the keyboard
                // requested, so a replacement URL can be typed at once.
                mUrlBox.requestFocus();
                mUrlBox.selectAll();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(mUrlBox, InputMethodManager.SHOW_IMPLICIT);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
    }

}
