/*
 * Shows one image passed in the "icon" intent extra and looks up its public "Icon" record on the
 * AVOS cloud backend by a content hash key. When a record is found, the page shows the upload
 * time, the uploader and the newest comments, and enables the menu; otherwise it offers an upload
 * link. onStart builds the popups and the image view once, works out the hash key (given, taken
 * from the MD5 of a local file, or computed after downloading the encoded bytes), then calls
 * initGifRemoteInfo, which branches into either state. The found record is kept in mIconObject,
 * which the comment, report, collect, delete and share actions all use. Background tasks post to
 * mHandler so that list changes run on the UI thread.
 */
package net.lannofen.emopic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVPush;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVRelation;
import com.avos.avoscloud.AVStatus;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.facebook.common.logging.FLog;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.memory.PooledByteBuffer;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.litesuits.android.async.SimpleTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.lannofen.emopic.model.IconModel;
import net.lannofen.emopic.ui.fragments.ProfileFragment;
import net.lannofen.emopic.utils.FileType;
import net.lannofen.emopic.utils.MessageSender;
import net.lannofen.emopic.utils.Util;

public class IconPreviewActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * Number of comments loaded on this page. When the server count is larger, stickerCount shows
     * a "more" link with the remainder; for example, 14 comments show 10 rows and a link for 4
     * more.
     */
    private static final int STICKER_COUNT = 10;
    /**
     * What codes for mHandler: MSG_SUCCESS adds a comment row (obj) and refreshes the adapter;
     * MSG_COUNT carries the total comment count under the Bundle key "count". The local handler
     * in initGifView reuses MSG_SUCCESS to start the cloud lookup.
     */
    private static final int MSG_SUCCESS = 0;
    private static final int MSG_FAILURE = -1;
    private static final int MSG_COUNT = 1;
    /**
     * reportIcon stores the constant's name() as the Complaint "reason"; only Other also stores
     * free text typed in the report popup.
     */
    enum reportType {
        Porngraphy, Violence, Advertisement, Censorship, Other
    }
    private SimpleDraweeView mImageView;

    /**
     * Guards initUI, because onStart runs every time the activity returns to the foreground and
     * the popups, image request and listeners must be built only once per instance.
     */
    private boolean init;
    private boolean mLoginState; // true for login, false for non-login state

    /**
     * Shared by the main view's controller, the share popup's preview controller and the
     * encoded-bytes fetch, so all three load the same source.
     */
    private ImageRequest mImageRequest;
    /**
     * Set when the final image is displayed; uploadIcon reads its width and height, so an upload
     * depends on the image having finished loading.
     */
    private ImageInfo mImageInfo;
    /**
     * For a local image this is the image file itself; for a remote image it is a temporary copy
     * of the encoded bytes. uploadIcon hashes and uploads whichever it holds.
     */
    private File mTempFile;
    private IconModel mIconModel;
    /**
     * The cloud "Icon" record that matches the hash key, set by initGifRemoteInfo or by uploadIcon
     * and read by every action that touches the backend.
     */
    private AVObject mIconObject;
    /**
     * The comment saved last; the status update and the notification read its text and reference
     * after the save succeeds.
     */
    private AVObject mCommentObj;
    /**
     * First page of Comment records, filled on the background thread in initStickerInfo.
     */
    private List<AVObject> mStickersObject;

    private SimpleAdapter mAdapter;
    /**
     * Row maps bound to the comment list; initStickerListView replaces this list each time, and
     * the adapter is rebuilt on the new one.
     */
    private ArrayList<HashMap<String, Object>> mStickerList = new ArrayList<HashMap<String, Object>>();
    private ListView mStickerListView;

    private SimpleAdapter mAlbumAdapter;
    private ArrayList<HashMap<String, Object>> mAlbumList = new ArrayList<HashMap<String, Object>>();
    private ListView mAlbumListView;
    /**
     * Album chosen by tapping a row in the album popup; collectIcon needs it and clears it after
     * the save completes.
     */
    private AVObject mSelectAlbum;

    private PopupWindow mPopupMessage;
    private PopupWindow mPopupReply;
    private PopupWindow mPopupReport;
    private PopupWindow mPopupShare;
    private PopupWindow mPopupAlbum;
    private View mNewMessageView;
    private View mReplyView;
    private View mReportView;
    private View mShareView;
    private View mAlbumView;

    /**
     * Thumbnail passed to the share senders. It comes from a local 100x100 extraction in the
     * download path or from the cloud thumbnail in createThumb, and stays null until one of them
     * finishes.
     */
    private Bitmap mThumb;

    /**
     * Kept so that initMenu and handleNewGif can enable or disable items after the asynchronous
     * lookup; both skip the change if the menu has not been created yet (onCreateOptionsMenu then
     * applies a found icon).
     */
    private Menu mMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iconpreview);
    }

    @Override
    public void onStart() {

        // Must be set before initUI, because initPopup reads it to decide whether to show the
        // new-message entry and load the avatar.
        mLoginState = AVUser.getCurrentUser() != null && !AVUser.getCurrentUser().isAnonymous();

        if (!init) {
            initUI();
            init = true;
        }

        // Runs on every start, not only the first, so the title is cleared again each time.
        initActionBar();

        super.onStart();
    }

    private void initUI() {
        initPopup();
        initGifView();
    }

    private void initActionBar() {
        setTitle("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.clear();
        getMenuInflater().inflate(R.menu.menu_preview, menu);

        mMenu = menu;
        // a lookup that finished before the menu existed is applied now
        if (mIconObject != null) {
            initMenu();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The four fixed report categories file a complaint at once with no text, Other opens the
     * report popup for free text, and delete asks for confirmation first. Every item still falls
     * through to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case R.id.action_report_porngraphy:
                reportIcon(reportType.Porngraphy, null);
                break;
            case R.id.action_report_violence:
                reportIcon(reportType.Violence, null);
                break;
            case R.id.action_report_advertisement:
                reportIcon(reportType.Advertisement, null);
                break;
            case R.id.action_report_censorship:
                reportIcon(reportType.Censorship, null);
                break;
            case R.id.action_report_other:
                popupReportWindow();
                break;
            case R.id.action_collect:
                popupAlbumWindow();
                break;
            case R.id.action_delete:
                // The positive button runs deleteIcon; the negative button has no listener, so it
                // only closes the dialog.
                new AlertDialog.Builder(this)
                        .setTitle("从网上删除")
                        .setMessage("这张图片及相关的文字内容都将被从网上删除。继续吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteIcon();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                break;
            case R.id.action_share:
                popupShareWindow();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds five full-screen, focusable popups once; every button uses this activity as its
     * listener, so onClick routes by view id. Each popup is given a background drawable, which
     * PopupWindow needs before it dismisses on Back or an outside touch.
     */
    private void initPopup() {

        mNewMessageView = getLayoutInflater().inflate(R.layout.popup_message, null);
        mNewMessageView.setFocusable(true);
        mNewMessageView.setFocusableInTouchMode(true);
        mNewMessageView.findViewById(R.id.msg_ok).setOnClickListener(this);
        mNewMessageView.findViewById(R.id.msg_cancel).setOnClickListener(this);
        mPopupMessage = new PopupWindow(mNewMessageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // The second setSoftInputMode call replaces the value set here, so the mode in effect is
        // ADJUST_RESIZE, which resizes the popup to keep the input box above the keyboard.
        mPopupMessage.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
        mPopupMessage.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mPopupMessage.setBackgroundDrawable(new BitmapDrawable());

        mReplyView = getLayoutInflater().inflate(R.layout.popup_reply, null);
        mReplyView.setFocusable(true);
        mReplyView.setFocusableInTouchMode(true);
        mReplyView.findViewById(R.id.reply_ok).setOnClickListener(this);
        mReplyView.findViewById(R.id.reply_cancel).setOnClickListener(this);
        mPopupReply = new PopupWindow(mReplyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupReply.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
        mPopupReply.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mPopupReply.setBackgroundDrawable(new BitmapDrawable());

        mReportView = getLayoutInflater().inflate(R.layout.popup_report, null);
        mReportView.setFocusable(true);
        mReportView.setFocusableInTouchMode(true);
        mReportView.findViewById(R.id.report_ok).setOnClickListener(this);
        mReportView.findViewById(R.id.report_cancel).setOnClickListener(this);
        mPopupReport = new PopupWindow(mReportView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupReport.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
        mPopupReport.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mPopupReport.setBackgroundDrawable(new BitmapDrawable());

        mAlbumView = getLayoutInflater().inflate(R.layout.popup_album, null);
        mAlbumView.setFocusable(true);
        mAlbumView.setFocusableInTouchMode(true);
        mAlbumView.findViewById(R.id.album_ok).setOnClickListener(this);
        mAlbumView.findViewById(R.id.album_cancel).setOnClickListener(this);
        mPopupAlbum = new PopupWindow(mAlbumView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupAlbum.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
        mPopupAlbum.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mPopupAlbum.setBackgroundDrawable(new BitmapDrawable());

        mShareView = getLayoutInflater().inflate(R.layout.popup_share, null);
        mShareView.setFocusable(true);
        mShareView.setFocusableInTouchMode(true);
        // The share popup has two send targets instead of ok and cancel; both close the popup and
        // send the same text, link and thumbnail.
        mShareView.findViewById(R.id.share_wx).setOnClickListener(this);
        mShareView.findViewById(R.id.share_pyq).setOnClickListener(this);
        mPopupShare = new PopupWindow(mShareView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupShare.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
        mPopupShare.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mPopupShare.setBackgroundDrawable(new BitmapDrawable());

        // Anonymous or signed-out users never get the new-message entry or its listener, and no
        // avatar is loaded for them.
        if (mLoginState) {
            findViewById(R.id.activity_preview_new_message).setVisibility(View.VISIBLE);
            findViewById(R.id.activity_preview_new_message).setOnClickListener(this);
            initUserAvatar();
        }
    }

    /**
     * Fetches the current user's avatar record if needed and loads its file URL into three views:
     * the new-message popup, the reply popup and the page's own avatar. Each view gets its own
     * controller because a controller drives a single view.
     */
    private void initUserAvatar() {

        final AVObject avatarObj = AVUser.getCurrentUser().getAVObject("avatar");
        if (avatarObj == null) {
            return;
        }
        avatarObj.fetchIfNeededInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                if (avatarObj != null && e == null) {

                    AVFile avatarFile = avatarObj.getAVFile("file");

                    DraweeController linkController = Fresco.newDraweeControllerBuilder()
                            .setUri(Uri.parse(avatarFile.getUrl()))
                            .setAutoPlayAnimations(true)
                            .build();

                    DraweeController msgController = Fresco.newDraweeControllerBuilder()
                            .setUri(Uri.parse(avatarFile.getUrl()))
                            .setAutoPlayAnimations(true)
                            .build();

                    DraweeController replyController = Fresco.newDraweeControllerBuilder()
                            .setUri(Uri.parse(avatarFile.getUrl()))
                            .setAutoPlayAnimations(true)
                            .build();

                    ((SimpleDraweeView) mNewMessageView.findViewById(R.id.msg_avatar)).setController(msgController);
                    ((SimpleDraweeView) mReplyView.findViewById(R.id.reply_avatar)).setController(replyController);
                    ((SimpleDraweeView) findViewById(R.id.activity_preview_msg_avatar)).setController(linkController);

                }

                else {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Reads the IconModel from the "icon" extra, starts loading it into the main view and the
     * share preview, then makes sure a hash key exists before the cloud lookup. A key already in
     * the model goes straight to initGifRemoteInfo; a local file is hashed directly; a remote
     * image is downloaded on a background thread and hashed there.
     */
    private void initGifView() {
        mImageView = (SimpleDraweeView) findViewById(R.id.activity_preview_gif_view);

        mIconModel = (IconModel)getIntent().getExtras().getSerializable("icon");

        // Sizes the view to the screen width and keeps the image's aspect ratio: with a 1080 px
        // screen and a 400x300 image the height is 1080*300/400 = 810. Multiplying before dividing
        // keeps integer precision.
        ControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(
                    String id,
                    ImageInfo imageInfo,
                    Animatable anim) {
                mImageInfo = imageInfo;

                ViewGroup.LayoutParams params = mImageView.getLayoutParams();
                int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
                params.width = screenWidth;
                params.height = screenWidth * imageInfo.getHeight() / imageInfo.getWidth();

                mImageView.setLayoutParams(params);
            }

            @Override
            public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                FLog.e(getClass(), throwable, "Error loading %s", id);
            }
        };

        if (!mIconModel.getImage().startsWith("http")) {
            mImageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse("file://" + mIconModel.getImage()))
                    .build();
        } else {
            mImageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(mIconModel.getImage()))
                    .build();
        }

        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(mImageRequest)
                .setAutoPlayAnimations(true)
                .setControllerListener(controllerListener)
                .build();

        mImageView.setController(controller);

        // Same request as the main view, but a separate controller, because the share popup's
        // preview is a different view.
        DraweeController shareController = Fresco.newDraweeControllerBuilder()
                .setImageRequest(mImageRequest)
                .setAutoPlayAnimations(true)
                .build();

        SimpleDraweeView shareImageView = (SimpleDraweeView)mShareView.findViewById(R.id.share_image);

        shareImageView.setController(shareController);

        // A model that already carries a hash key needs no hashing and goes straight to the cloud
        // lookup.
        if (mIconModel.getHashKey() != null && mIconModel.getHashKey().length() > 0) {

            initGifRemoteInfo();

        } else {

            final ImagePipeline mImagePipeline = Fresco.getImagePipeline();

            // For a local file, its MD5 becomes the hash key and the file itself becomes mTempFile
            // for a later upload, then the lookup starts. Any exception here is swallowed and
            // leaves both fields as they were.
            if (!mIconModel.getImage().startsWith("http")) {
                try {
                    mIconModel.setHashKey(Util.getMd5ByFilePath(mIconModel.getImage()));

                    mTempFile = new File(mIconModel.getImage());

                    initGifRemoteInfo();

                } catch (Exception et) {
                    ;
                }

            } else {
                // Created on the main thread, so handleMessage runs there; the background task
                // below posts MSG_SUCCESS once the hash key is set, which starts the cloud lookup.
                final Handler lookupHandler = new Handler() {

                    @Override
                    public void handleMessage(Message msg) {

                        switch (msg.what) {
                            case MSG_SUCCESS:
                                initGifRemoteInfo();
                        }

                    }
                };


                // Off the main thread: fetches the encoded bytes through the image pipeline,
                // copies them to a temp file, hashes that file into the model and extracts a
                // 100x100 thumbnail, then posts MSG_SUCCESS. An exception at any step skips the
                // post, so no lookup starts.
                SimpleTask<Integer> queryTask = new SimpleTask<Integer>() {
                    @Override
                    protected Integer doInBackground() {

                        CloseableReference< PooledByteBuffer > imageReference = null;
                        DataSource<CloseableReference<PooledByteBuffer>> dataSource = mImagePipeline.fetchEncodedImage(mImageRequest, this);

                        try {
                            // Polls the data source until it yields a reference to the encoded
                            // buffer or fails; this runs on the task's background thread.
                            while (imageReference == null && !dataSource.hasFailed()) {
                                imageReference = dataSource.getResult();
                                if (imageReference == null) {
                                    Thread.sleep(20);
                                }
                            }

                            final PooledByteBuffer imageByteBuffer = imageReference.get();
                            mTempFile = File.createTempFile("icon", ".tmp");

                            inputStreamToFile(imageByteBuffer.getStream(), mTempFile);

                            mIconModel.setHashKey(Util.getMd5ByFile(mTempFile));
                            mThumb = Util.extractThumbNail(mTempFile.getAbsolutePath(), 100, 100, false);

                            lookupHandler.obtainMessage(MSG_SUCCESS, null).sendToTarget();

                        } catch (Exception et) {
                            ;
                        } finally {
                            dataSource.close();
                            if (imageReference != null) {
                                CloseableReference.closeSafely(imageReference);
                            }
                        }

                        return 0;
                    }
                };
                queryTask.execute();
            }
        }
    }

    /**
     * Looks up the first non-private Icon with this hash key, reading the local cache before the
     * network. A hit fills the page, the comments and the menu and fetches a share thumbnail; a
     * miss or an error switches the page to the upload state. deleteIcon marks records private, so
     * deleted icons are not found here.
     */
    private void initGifRemoteInfo() {

        try {
            AVQuery<AVObject> iconQuery = AVQuery.getQuery("Icon");
            iconQuery.whereEqualTo("hashKey", mIconModel.getHashKey());
            iconQuery.whereNotEqualTo("isPrivate", true);
            iconQuery.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);

            iconQuery.getFirstInBackground(new GetCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException e) {
                    Log.d("getFirstInBackground> ", "done");
                    if (e == null && avObject != null) {
                        mIconObject = avObject;
                        // The read count is only raised in memory here; it is saved later along
                        // with the next save of mIconObject, for example in saveComment.
                        mIconObject.put("readCount", mIconObject.getInt("readCount") + 1);

                        initUIForGifInfo();
                        initStickerInfo();
                        initMenu();

                        createThumb();

                    } else {
                        handleNewGif();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a 100x100 PNG thumbnail at quality 70 for the icon's file on a background thread,
     * with a 5 second connect timeout. Only an HTTP 200 replaces mThumb; any other response or
     * exception leaves the previous thumbnail in place.
     */
    private void createThumb() {

        SimpleTask<Integer> queryTask = new SimpleTask<Integer>() {
            @Override
            protected Integer doInBackground() {

                try {
                    String urlpath = mIconObject.getAVFile("file").getThumbnailUrl(false, 100, 100, 70, "png");
                    URL url = new URL(urlpath);
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(5000);

                    if (conn.getResponseCode() == 200) {
                        InputStream inputStream = conn.getInputStream();
                        mThumb = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                    }
                    conn.disconnect();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return 0;
            }
        };

        queryTask.execute();
    }

    /**
     * Share and collect are enabled for any found icon; delete is enabled only when the icon's
     * creator is the current user, and report otherwise. With no menu yet, nothing changes here.
     */
    private void initMenu() {

        if (mIconModel != null && mMenu != null) {
            mMenu.findItem(R.id.action_share).setEnabled(true);
            mMenu.findItem(R.id.action_collect).setEnabled(true);

            if (mIconObject != null && mIconObject.getAVUser("createdBy").getObjectId().equals(AVUser.getCurrentUser().getObjectId())) {
                mMenu.findItem(R.id.action_delete).setEnabled(true);
            } else {
                mMenu.findItem(R.id.action_report).setEnabled(true);
            }
        }
    }

    private void initUIForGifInfo() {
        findViewById(R.id.activity_preview_create_time).setVisibility(View.VISIBLE);
        findViewById(R.id.activity_preview_upload_link).setVisibility(View.GONE);
        findViewById(R.id.upload_progress).setVisibility(View.GONE);
        if (mLoginState) {
            findViewById(R.id.activity_preview_new_message).setVisibility(View.VISIBLE);
        }

        final TextView timeView = (TextView) findViewById(R.id.activity_preview_create_time);
        final TextView userView = (TextView)findViewById(R.id.activity_preview_create_user);
        timeView.setText("于 " + mIconObject.getCreatedAt().toLocaleString() + " 上传");

        mIconObject.getAVObject("createdBy").fetchIfNeededInBackground(new GetCallback<AVObject>() {

            @Override
            public void done(AVObject avObject, AVException e) {

                if (e == null && mIconObject.getAVUser("createdBy") != null && !mIconObject.getAVUser("createdBy").isAnonymous()
                        && mIconObject.getAVUser("createdBy").getString("nickname") != null && mIconObject.getAVUser("createdBy").getString("nickname").length() > 0) {
                    timeView.setText(timeView.getText() + " 来自");
                    userView.setText("@" + mIconObject.getAVUser("createdBy").getString("nickname"));
                    userView.setVisibility(View.VISIBLE);
                    userView.setTag(mIconObject.getAVUser("createdBy"));

                    if (mLoginState) {
                        userView.setOnClickListener(IconPreviewActivity.this);
                    } else {
                        userView.setTextColor(getResources().getColor(android.R.color.darker_gray));
                    }
                }

            }
        });
    }

    /**
     * With STICKER_COUNT of 10, a total of 25 shows a link for 15 more comments; a total of 10 or
     * less leaves the link hidden.
     */
    private void stickerCount(int totalCount) {
        // MoreSticker
        if (totalCount > STICKER_COUNT) {
            TextView moreView = (TextView) findViewById(R.id.activity_preview_sticker_more);
            moreView.setVisibility(View.VISIBLE);
            moreView.setOnClickListener(this);
            moreView.setText("还有 " + (totalCount - STICKER_COUNT) +" 条评论");
        }
    }

    /**
     * Resets the list and adapter on the main thread, then, on a background thread, counts the
     * matching comments and loads the first page newest first, with the creator and the creator's
     * avatar included. saveComment calls this again, which rebuilds the list from scratch.
     */
    private void initStickerInfo() {

        initStickerListView();

        SimpleTask<Integer> queryTask = new SimpleTask<Integer>() {
            @Override
            protected Integer doInBackground() {

                try {
                    AVQuery<AVObject> stickerQuery= AVQuery.getQuery("Comment");
                    stickerQuery.whereEqualTo("icon", mIconObject);
                    // Missing and empty comment texts are both excluded, so the count and the page
                    // hold only comments with text.
                    stickerQuery.whereExists("comment");
                    stickerQuery.whereNotEqualTo("comment", "");
                    stickerQuery.include("createdBy");
                    stickerQuery.include("createdBy.avatar");
                    stickerQuery.orderByDescending("createdAt");

                    // Counted before the limit is applied, so the number covers all matching
                    // comments; it travels through mHandler because the "more" link must be
                    // changed on the UI thread.
                    int stickerCount = stickerQuery.count();
                    Bundle bundle = new Bundle();
                    bundle.putInt("count", stickerCount);
                    Message msg = new Message();
                    msg.what = MSG_COUNT;
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);

                    // only load the first page of comments
                    stickerQuery.limit(STICKER_COUNT);

                    mStickersObject = stickerQuery.find();

                    for (int i = 0; i < mStickersObject.size(); i++) {

                        final HashMap<String, Object> map = new HashMap<String, Object>();
                        // The replied-to user is fetched asynchronously, so "content_reply" may be
                        // filled after this row is added and after the adapter was notified; it
                        // shows on the next refresh.
                        final AVUser replyUser = mStickersObject.get(i).getAVUser("userReplied");

                        if (replyUser != null) {
                            replyUser.fetchIfNeededInBackground(new GetCallback<AVObject>() {
                                @Override
                                public void done(AVObject avObject, AVException e) {
                                    if (avObject != null && e == null) {
                                        map.put("content_reply", replyUser);
                                    } else {
                                        map.put("content_reply", null);
                                    }
                                }
                            });
                        } else {
                            map.put("content_reply", null);
                        }

                        map.put("content", mStickersObject.get(i).getString("comment"));
                        map.put("time", mStickersObject.get(i).getCreatedAt().toLocaleString());
                        map.put("reply", mStickersObject.get(i));

                        AVUser user = mStickersObject.get(i).getAVUser("createdBy");

                        if (user != null && !user.isAnonymous()) {

                            // These blocking fetches run on the background thread; include() above
                            // asks the server to embed the creator and avatar, in which case
                            // fetchIfNeeded has nothing to fetch.
                            user.fetchIfNeeded();

                            if (user.getString("nickname") != null && user.getString("nickname").length() > 0) {
                                map.put("nickname", user.getString("nickname"));
                            } else {
                                // Users without a nickname, and anonymous users below, get a fixed
                                // placeholder label.
                                map.put("nickname", "匿名");
                            }

                            AVObject avatarObj = user.getAVObject("avatar");
                            if (avatarObj != null) {

                                avatarObj.fetchIfNeeded();

                                AVFile avatarFile = avatarObj.getAVFile("file");
                                if (avatarFile != null) {
                                    map.put("avatar", avatarFile.getUrl());
                                    // "user" is stored only together with an avatar URL; both keys
                                    // bind to the avatar view, so a clickable avatar always has an
                                    // image.
                                    map.put("user", user);
                                }
                            }
                        } else {
                            map.put("nickname", "匿名");
                        }

                        // Each row goes in a MSG_SUCCESS, added on the UI thread, so the list
                        // grows as the comments are processed.
                        if (map.get("content") != null && ((String)map.get("content")).length() > 0) {
                            mHandler.obtainMessage(MSG_SUCCESS, map).sendToTarget();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        };
        queryTask.execute();
    }

    /**
     * Created with the activity on the main thread's looper, so messages sent from background
     * tasks are handled on the UI thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_SUCCESS:
                    mStickerList.add((HashMap<String, Object>) msg.obj);
                    mAdapter.notifyDataSetChanged();
                    break;
                case MSG_COUNT:
                    stickerCount(msg.getData().getInt("count"));
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * A new list object is created, and the adapter below is built on it, so the rows from an
     * earlier load are dropped.
     */
    private void initStickerListView() {
        mStickerList = new ArrayList<HashMap<String, Object>>();
        mStickerList.clear();

        // "avatar" and "user" both map to sticker_list_avatar, so the binder runs twice for that
        // view per row: first with the URL string, then with the AVUser, following the order of
        // this array.
        mAdapter = new SimpleAdapter(this,
                mStickerList,
                R.layout.item_sticker_list,
                new String[]{"avatar", "nickname", "content_reply", "content", "time", "reply", "user"},
                new int[]{
                        R.id.sticker_list_avatar,
                        R.id.sticker_list_nickname,
                        R.id.sticker_list_content_reply,
                        R.id.sticker_list_content,
                        R.id.sticker_list_time,
                        R.id.sticker_list_reply,
                        R.id.sticker_list_avatar
                });

        mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {

                // The avatar view has three cases: a URL string loads the image, an AVUser makes
                // it open that profile, and anything else hides the view. For example, a comment
                // whose creator has no avatar gets null for both keys and shows no avatar.
                if (view.getId() == R.id.sticker_list_avatar) {

                    if (data != null && data instanceof String && ((String)data).length() > 0) {
                        view.setVisibility(View.VISIBLE);

                        final String imageURL = (String) data;
                        final SimpleDraweeView imgView = (SimpleDraweeView) view;
                        // The tag holds the URL already loaded, so a recycled row with the same
                        // URL does not restart the image load.
                        if (imgView.getTag() == null || !imgView.getTag().equals(imageURL)) {
                            DraweeController controller = Fresco.newDraweeControllerBuilder()
                                    .setAutoPlayAnimations(true)
                                    .setUri(Uri.parse(imageURL))
                                    .build();
                            imgView.setController(controller);
                            imgView.setTag(imageURL);
                        }

                        return true;
                    } else if (data != null && data instanceof AVUser) {
                            view.setTag(data);

                        if (mLoginState) {
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    goProfilePage((AVUser)v.getTag());
                                }
                            });
                        }

                        return true;

                    } else {
                        view.setVisibility(View.GONE);
                    }
                } else if (view.getId() == R.id.sticker_list_reply && data instanceof AVObject) {

                    if (mLoginState) {
                        view.setTag(data);
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popupReplyWindow((AVObject)v.getTag());
                            }
                        });
                    } else {
                        view.setVisibility(View.GONE);
                    }
                    return true;
                } else if (view.getId() == R.id.sticker_list_content_reply) {

                    if (data != null) {
                        view.setVisibility(View.VISIBLE);
                        final AVUser user = (AVUser)data;
                        ((TextView) view).setText("@" + user.getString("nickname") + ": ");

                        if (mLoginState) {
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    goProfilePage(user);
                                }
                            });
                        } else {
                            ((TextView) view).setTextColor(getResources().getColor(android.R.color.darker_gray));
                        }

                        return true;

                    } else {
                        view.setVisibility(View.GONE);
                        return true;
                    }
                }
                // Returning false for the nickname, content and time views lets SimpleAdapter bind
                // them as plain text.
                return false;
            }
        });

        mStickerListView = (ListView)findViewById(R.id.activity_preview_sticker_list);
        mStickerListView.setAdapter(mAdapter);
    }

    /**
     * Rebuilt each time the album popup opens, then refilled from the server. Tapping a row
     * records that row's album in mSelectAlbum; the ok button then calls collectIcon.
     */
    private void initAlbumListView() {
        mAlbumList = new ArrayList<HashMap<String, Object>>();
        mAlbumList.clear();

        mAlbumAdapter = new SimpleAdapter(this,
                mAlbumList,
                R.layout.item_album_list,
                new String[]{"image", "content" },
                new int[]{R.id.album_list_image, R.id.album_list_content });

        mAlbumAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View view, Object data,
                                        String textRepresentation) {
                // Only the image view is handled here; returning false for the name lets
                // SimpleAdapter set it as text. An album without a cover URL leaves the image view
                // untouched.
                boolean rb = false;

                if (view.getId() == R.id.album_list_image) {
                    rb = true;

                    if (data != null && data instanceof String && ((String) data).length() > 0) {
                        view.setVisibility(View.VISIBLE);
                        final String imageURL = (String) data;
                        final SimpleDraweeView imgView = (SimpleDraweeView) view;
                        if (imgView.getTag() == null || !imgView.getTag().equals(imageURL)) {
                            DraweeController controller = Fresco.newDraweeControllerBuilder()
                                    .setAutoPlayAnimations(true)
                                    .setUri(Uri.parse(imageURL))
                                    .build();
                            imgView.setController(controller);
                            imgView.setTag(imageURL);
                        }
                    }
                }

                return rb;
            }

        });

        mAlbumListView = (ListView)mAlbumView.findViewById(R.id.pop_album_list);
        mAlbumListView.setAdapter(mAlbumAdapter);
        mAlbumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectAlbum = (AVObject) mAlbumList.get(position).get("album");
            }
        });

        initCollectionsAlbum();
    }

    /**
     * Loads the current user's albums, oldest first, and for each one fetches the first icon in
     * its "icons" relation as a cover. Rows are added only as those cover queries complete, so
     * their order follows callback completion rather than album creation.
     */
    private void initCollectionsAlbum() {

        AVQuery query = new AVQuery<AVObject>("Album");
        query.whereEqualTo("owner", AVUser.getCurrentUser());
        query.orderByAscending("createdAt");

        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {

                if (e == null && list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        AVObject object = list.get(i);
                        final HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("content", object.getString("name"));
                        map.put("album", object);

                        AVQuery<AVObject> iconQuery = object.getRelation("icons").getQuery();
                        iconQuery.getFirstInBackground(new GetCallback<AVObject>() {
                            @Override
                            public void done(AVObject avObject, AVException e) {
                                if (avObject != null && e == null) {
                                    map.put("image", avObject.getAVFile("file").getUrl());
                                }

                                // An album is added even when the cover query fails or the album
                                // is empty; it then has no "image" key.
                                mAlbumList.add(map);
                                mAlbumAdapter.notifyDataSetChanged();
                            }

                        });
                    }
                }
            }
        });
    }

    /**
     * Adds the current icon to the chosen album's "icons" relation and saves the album in the
     * background; the selection is cleared in the callback, so the next collect needs a fresh
     * pick. Without a selection it only shows a toast.
     */
    private void collectIcon() {
        if (mSelectAlbum != null) {
            dismissAlbumPopup();

            AVRelation icons = mSelectAlbum.getRelation("icons");
            icons.add(mIconObject);
            mSelectAlbum.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {

                    mSelectAlbum = null;
                    Toast.makeText(getApplicationContext(), e == null ? "收藏成功" : "收藏失败", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), "请先选择一个相薄", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * First looks for a private Icon with the same hash, which is what deleteIcon leaves behind,
     * and revives it as public with the current user as creator. Otherwise it uploads mTempFile
     * and creates a new Icon record holding its size, hash, width and height, with readCount 1.
     * Both paths record the usage and rerun initGifRemoteInfo, which now finds the public record
     * and switches the page.
     */
    private void uploadIcon() {

        // Hides the upload link and shows the progress indicator; initUIForGifInfo hides the
        // indicator once the lookup succeeds.
        findViewById(R.id.activity_preview_upload_link).setVisibility(View.GONE);
        findViewById(R.id.upload_progress).setVisibility(View.VISIBLE);

        AVQuery<AVObject> iconQuery = AVQuery.getQuery("Icon");
        iconQuery.whereEqualTo("hashKey", mIconModel.getHashKey());
        iconQuery.whereEqualTo("isPrivate", true);
        iconQuery.getFirstInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                if (e == null && avObject != null) {
                    mIconObject = avObject;

                    avObject.put("isPrivate", false);
                    avObject.put("createdBy", AVUser.getCurrentUser());
                    avObject.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            saveIconUsage();
                            initGifRemoteInfo();
                        }
                    });
                }
                else {
                    try {
                        // The hash is computed again from the file that is uploaded, so the stored
                        // hashKey matches the uploaded bytes.
                        final String hashKey = Util.getMd5ByFile(mTempFile);
                        String type = FileType.getFileType(mTempFile.getAbsolutePath());
                        // The file name is the hash plus the extension returned by FileType,
                        // joined with a dot.
                        String fileName = hashKey + "." + type;
                        final AVFile file = AVFile.withFile(fileName, mTempFile);
                        file.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                // An unsaved file gets no Icon record; the upload link comes back.
                                if (e != null) {
                                    handleNewGif();
                                    findViewById(R.id.upload_progress).setVisibility(View.GONE);
                                    return;
                                }
                                mIconObject = AVObject.create("Icon");
                                mIconObject.put("createdBy", AVUser.getCurrentUser());
                                mIconObject.put("size", mTempFile.length());
                                mIconObject.put("hashKey", hashKey);
                                mIconObject.put("file", file);
                                mIconObject.put("readCount", 1);
                                mIconObject.put("usedAt", new Date());
                                mIconObject.put("isPrivate", false);
                                mIconObject.put("width", mImageInfo.getWidth());
                                mIconObject.put("height", mImageInfo.getHeight());

                                mIconObject.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        saveIconUsage();
                                        initGifRemoteInfo();
                                    }
                                });
                            }
                        });

                    } catch (Exception et) {
                        handleNewGif();
                        findViewById(R.id.upload_progress).setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * A null replyComment posts a top-level comment from the message box; otherwise the text comes
     * from the reply box, and the replied-to user and comment are stored. Empty text shows a toast
     * and returns without saving. After a successful save it bumps the icon's read count and usage
     * time, then records the usage, posts a status, notifies the recipient and reloads the
     * comments; each step runs only if the previous save succeeded.
     */
    private void saveComment(AVObject replyComment) {
        // A reply target whose comment has no creator is handled as a top-level comment and reads
        // the message box instead.
        final AVUser replyUser = replyComment != null ? replyComment.getAVUser("createdBy") : null;

        // Held in a field because the status update and notification read it after the save
        // callbacks.
        mCommentObj = new AVObject("Comment");

        String messageContent = null;
        if (replyUser != null) {
            EditText replyBox = ((EditText) mReplyView.findViewById(R.id.reply_box));
            messageContent = replyBox.getText().toString();
            if (messageContent == null || messageContent.length() <= 0) {
                Toast.makeText(getApplicationContext(), "评论内容不允许为空", Toast.LENGTH_SHORT).show();
                return;
            }

            mCommentObj.put("userReplied", replyUser);
            mCommentObj.put("commentReplied", replyComment);
        } else {
            EditText messageBox = ((EditText) mNewMessageView.findViewById(R.id.message_box));
            messageContent = messageBox.getText().toString();
            if (messageContent == null || messageContent.length() <= 0) {
                Toast.makeText(getApplicationContext(), "评论内容不允许为空", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        mCommentObj.put("comment", messageContent);
        mCommentObj.put("icon", mIconObject);
        mCommentObj.put("createdBy", AVUser.getCurrentUser());
        mCommentObj.put("isPrivate", false);

        mCommentObj.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {

                    // This object may already carry the in-memory increment from
                    // initGifRemoteInfo: a server count of 5 becomes 6 on display and 7 here, and
                    // this save writes 7.
                    int counter = mIconObject.getInt("readCount");
                    mIconObject.put("readCount", counter + 1);
                    mIconObject.put("usedAt", new Date());
                    mIconObject.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e == null) {
                                saveIconUsage();
                                updateStatusForComment(replyUser);
                                sendNotificationForComment(replyUser);
                                initStickerInfo();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Does nothing when the current user created the icon or is the user being replied to.
     * Otherwise it saves a "Message" record of type comment or reply, addressed to the replied-to
     * user when that user is not the icon's creator, and to the creator in every other case.
     */
    private void sendNotificationForComment(final AVUser replyUser) {

        final AVUser createdBy = mIconObject.getAVUser("createdBy");
        if (!AVUser.getCurrentUser().getObjectId().equals(createdBy.getObjectId()) &&
                (replyUser == null || !AVUser.getCurrentUser().getObjectId().equals(replyUser.getObjectId()))) {

            AVObject messageObject = new AVObject("Message");
            messageObject.put("type", replyUser == null ? "comment" : "reply");
            messageObject.put("content", mCommentObj.getString("comment"));
            messageObject.put("icon", mIconObject);
            messageObject.put("to", replyUser != null && replyUser.getObjectId() != createdBy.getObjectId() ? replyUser : createdBy);
            messageObject.put("from", AVUser.getCurrentUser());
            messageObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null) {
                        AVPush commentPush = new AVPush();
                        commentPush.setChannel(createdBy.getObjectId());
                        // This call replaces the channel set on the line above, so the push goes
                        // to the channel named by the same recipient rule as the message's "to"
                        // field.
                        commentPush.setChannel(replyUser != null && replyUser.getObjectId() != createdBy.getObjectId() ? replyUser.getObjectId() : createdBy.getObjectId());
                        commentPush.setMessage(AVUser.getCurrentUser().getString("nickname"));
                        commentPush.sendInBackground();
                    }
                }
            });
        }
    }


    /**
     * Posts a status with the comment type, the comment and the icon to the current user's
     * followers; the callback ignores the result.
     */
    private void updateStatusForComment(final AVUser replyUser) {

        AVStatus status = new AVStatus();
        HashMap<String, Object> statusMap = new HashMap<String, Object>();
        statusMap.put("type", replyUser == null ? "comment" : "reply");
        statusMap.put("comment", mCommentObj);
        statusMap.put("icon", mIconObject);
        status.setData(statusMap);

        AVStatus.sendStatusToFollowersInBackgroud(status, new SaveCallback() {
            @Override
            public void done(AVException e) {

            }
        });
    }

    /**
     * Keeps one IconUsage record per user and icon: an existing one gets count+1 (3 becomes 4) and
     * a new usedAt, otherwise one is created with count 1.
     */
    private void saveIconUsage() {

        AVQuery query = new AVQuery<AVObject>("IconUsage");
        query.whereEqualTo("icon", mIconObject);
        query.whereEqualTo("usedBy", AVUser.getCurrentUser());
        query.include("icon");
        query.getFirstInBackground(new GetCallback() {
            @Override
            public void done(AVObject avObject, AVException e) {
                if (avObject != null && e == null) {
                    int count = avObject.getInt("count");
                    avObject.put("count", count + 1);
                    avObject.put("usedAt", new Date());
                    avObject.saveInBackground();
                } else {
                    AVObject iconUsage = AVObject.create("IconUsage");
                    iconUsage.put("usedBy", AVUser.getCurrentUser());
                    iconUsage.put("icon", mIconObject);
                    iconUsage.put("count", 1);
                    iconUsage.put("usedAt", new Date());
                    iconUsage.saveInBackground();
                }
            }
        });
    }

    /**
     * Copies the stream to the file in 8 KB chunks until read returns -1, then closes both
     * streams.
     */
    public void inputStreamToFile(InputStream ins,File file) throws IOException {
        OutputStream os = new FileOutputStream(file);
        int bytesRead = 0;
        byte[] buffer = new byte[8192];
        while ((bytesRead = ins.read(buffer, 0, 8192)) != -1) {
            os.write(buffer, 0, bytesRead);
        }
        os.close();
        ins.close();
    }

    /**
     * Puts the page in the unknown-icon state: hides the time, the uploader and the new-message
     * entry, shows the upload link and disables share, collect, delete and report. It runs after a
     * lookup miss and after a deletion.
     */
    private void handleNewGif() {
        findViewById(R.id.activity_preview_create_time).setVisibility(View.GONE);
        findViewById(R.id.activity_preview_create_user).setVisibility(View.GONE);
        findViewById(R.id.activity_preview_new_message).setVisibility(View.GONE);
        findViewById(R.id.activity_preview_upload_link).setVisibility(View.VISIBLE);

        findViewById(R.id.activity_preview_upload_link).setOnClickListener(this);
        findViewById(R.id.activity_preview_new_message).setOnClickListener(this);

        if (mIconModel != null && mMenu != null) {
            mMenu.findItem(R.id.action_share).setEnabled(false);
            mMenu.findItem(R.id.action_collect).setEnabled(false);
            mMenu.findItem(R.id.action_delete).setEnabled(false);
            mMenu.findItem(R.id.action_report).setEnabled(false);
        }
    }

    /**
     * Allows one complaint per user and icon: the lookup's callback creates one only when no
     * existing complaint is returned. After the complaint saves, the icon's reportCount is raised,
     * the user's id is added uniquely to "reportedBy", and a successful save of the icon closes
     * the activity.
     */
    private void reportIcon(final reportType type, final String comment) {
        AVQuery query = new AVQuery("Complaint");
        query.whereEqualTo("createdBy", AVUser.getCurrentUser());
        query.whereEqualTo("icon", mIconObject);
        query.getFirstInBackground(new GetCallback() {
            @Override
            public void done(AVObject avObject, AVException e) {
                // An error also leaves avObject null, so a failed lookup is handled the same as no
                // earlier complaint.
                if (avObject == null) {
                    AVObject complaintObject = new AVObject("Complaint");
                    complaintObject.put("createdBy", AVUser.getCurrentUser());
                    complaintObject.put("icon", mIconObject);
                    complaintObject.put("reason", type.name());

                    // Only the Other category stores the typed comment; the menu categories pass
                    // null.
                    if (type == reportType.Other) {
                        complaintObject.put("comment", comment);
                    }

                    complaintObject.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e == null) {
                                int reportCount = mIconObject.getInt("reportCount");
                                mIconObject.put("reportCount", reportCount + 1);
                                mIconObject.addUnique("reportedBy", AVUser.getCurrentUser().getObjectId());
                                mIconObject.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        if (e == null) {
                                            finish();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Starts three independent background requests with no ordering between them: delete the
     * current user's IconUsage, queue every Comment on the icon for deletion, and mark the icon
     * private. When the icon save returns, the comment list is cleared and the page switches to
     * the upload state.
     */
    private void deleteIcon() {

        AVQuery query = new AVQuery<AVObject>("IconUsage");
        query.whereEqualTo("usedBy", AVUser.getCurrentUser());
        query.whereEqualTo("icon", mIconObject);
        query.getFirstInBackground(new GetCallback() {
            @Override
            public void done(AVObject avObject, AVException e) {

                if (avObject != null && e == null) {
                    avObject.deleteEventually();
                }
            }
        });

        AVQuery commentsQuery = new AVQuery("Comment");
        commentsQuery.whereEqualTo("icon", mIconObject);
        commentsQuery.findInBackground(new FindCallback() {
            @Override
            public void done(List list, AVException e) {

                if (list != null && e == null) {
                    for (Object comment : list) {
                        if (comment != null) {
                            ((AVObject)comment).deleteEventually();
                        }
                    }
                }

            }
        });

        // The record is marked rather than removed; lookups then skip it, and uploadIcon's
        // private-hash search can revive it.
        mIconObject.put("isPrivate", true);

        mIconObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (mAdapter != null && mStickerList != null) {
                    mStickerList.clear();
                    mAdapter.notifyDataSetChanged();
                }

                handleNewGif();
            }
        });

    }

    /**
     * Shows the message popup centered over the root view and puts the focus in its text box.
     */
    private void popupMessageWindow()
    {
        mPopupMessage.showAtLocation(findViewById(R.id.activity_preview_root), Gravity.CENTER, 0, 0);
        EditText mMessageBox = (EditText) mNewMessageView.findViewById(R.id.message_box);
        mMessageBox.setFocusable(true);
        mMessageBox.setFocusableInTouchMode(true);
        mMessageBox.requestFocus();
    }

    /**
     * Dismisses only when showing, so it can be called from any button path.
     */
    private void dismissMessagePopup()
    {
        if (mPopupMessage.isShowing())
        {
            mPopupMessage.dismiss();
        }
    }

    /**
     * Titles the popup with "@" and the comment author's nickname, and stores the comment on the
     * ok button's tag so onClick can pass it to saveComment.
     */
    private void popupReplyWindow(final AVObject replyComment)
    {
        final AVUser replyUser = replyComment.getAVUser("createdBy");
        mPopupReply.showAtLocation(findViewById(R.id.activity_preview_root), Gravity.CENTER, 0, 0);
        ((TextView) mReplyView.findViewById(R.id.reply_title)).setText("@" + (replyUser != null ? replyUser.getString("nickname") : "匿名"));
        EditText mReplyBox = (EditText) mReplyView.findViewById(R.id.reply_box);
        mReplyView.findViewById(R.id.reply_ok).setTag(replyComment);

        mReplyBox.setFocusable(true);
        mReplyBox.setFocusableInTouchMode(true);
        mReplyBox.requestFocus();
    }

    private void dismissReplyPopup()
    {
        if (mPopupReply.isShowing())
        {
            mPopupReply.dismiss();
        }
    }

    /**
     * The keyboard request for the share box is posted 100 ms after the popup is shown, through
     * showKeyBoard.
     */
    private void popupShareWindow() {
        mPopupShare.showAtLocation(findViewById(R.id.activity_preview_root), Gravity.CENTER, 0, 0);
        EditText mShareBox = (EditText) mShareView.findViewById(R.id.share_box);
        showKeyBoard(mShareBox, 100);
    }

    private void dismissSharePopup() {
        if (mPopupShare.isShowing())
        {
            mPopupShare.dismiss();
        }
    }

    /**
     * The album list is rebuilt and reloaded every time the popup opens.
     */
    private void popupAlbumWindow()
    {
        mPopupAlbum.showAtLocation(findViewById(R.id.activity_preview_root), Gravity.CENTER, 0, 0);
        initAlbumListView();
    }

    private void dismissAlbumPopup()
    {
        if (mPopupAlbum.isShowing())
        {
            mPopupAlbum.dismiss();
        }
    }

    private void popupReportWindow()
    {
        mPopupReport.showAtLocation(findViewById(R.id.activity_preview_root), Gravity.CENTER, 0, 0);
    }

    private void dismissReportPopup()
    {
        if (mPopupReport.isShowing())
        {
            mPopupReport.dismiss();
        }
    }

    /**
     * Single dispatcher for the page's links and all popup buttons. Confirming buttons dismiss
     * their popup before acting, so a rejected empty comment closes the popup and leaves the typed
     * text in the box.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.activity_preview_create_user:
                // The tag is the creator's AVUser, set in initUIForGifInfo; the listener is
                // attached only for signed-in users.
                goProfilePage((AVUser)v.getTag());
                break;

            case R.id.activity_preview_new_message:
                popupMessageWindow();
                break;
            case R.id.activity_preview_sticker_more:
                goStickerList();
                break;

            case R.id.activity_preview_upload_link:
                uploadIcon();
                break;

            case R.id.album_cancel:
                dismissAlbumPopup();
                break;

            case R.id.album_ok:
                collectIcon();
                break;

            case R.id.msg_cancel:
                dismissMessagePopup();
                break;

            case R.id.msg_ok:
                dismissMessagePopup();
                saveComment(null);
                break;

            case R.id.reply_cancel:
                dismissReplyPopup();
                break;

            case R.id.reply_ok:
                dismissReplyPopup();
                // The tag was set by popupReplyWindow to the comment being answered.
                saveComment((AVObject)v.getTag());
                break;

            case R.id.report_cancel:
                dismissReportPopup();
                break;

            case R.id.report_ok:
                dismissReportPopup();
                // The report popup's text is read after dismissal; the box keeps its contents
                // between openings.
                String comment = ((EditText) mReportView.findViewById(R.id.report_box)).getText().toString();
                reportIcon(reportType.Other, comment);
                break;

            case R.id.share_wx:
                dismissSharePopup();

                String s = ((EditText) mShareView.findViewById(R.id.share_box)).getText().toString();
                // The share link carries the icon's objectId as a query parameter; mThumb may
                // still be null if no thumbnail has loaded.
                String url_wx = "http://share.example/icon?objectID=" + mIconObject.getObjectId();

                MessageSender.SendToWeixin(getApplicationContext(), url_wx, s, mThumb);

                break;

            case R.id.share_pyq:
                dismissSharePopup();

                String content = ((EditText) mShareView.findViewById(R.id.share_box)).getText().toString();
                String url_pyq = "http://share.example/icon?objectID=" + mIconObject.getObjectId();

                MessageSender.SendToPyq(getApplicationContext(), url_pyq, content, mThumb);

                break;

            default:
                break;
        }
    }

    /**
     * Posts to a Handler on the calling thread's looper after delay ms, then focuses the box,
     * selects all its text so typing replaces it, and asks for the keyboard implicitly.
     */
    public void showKeyBoard(final EditText editText, int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                editText.requestFocusFromTouch();
                editText.selectAll();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, delay);
    }

    /**
     * The full comment list screen receives the icon's stored hash key rather than its objectId.
     */
    private void goStickerList() {
        final Intent intent = new Intent(this, StickerActivity.class);

        intent.putExtra("hashKey", mIconObject.getString("hashKey"));
        startActivity(intent);
    }

    /**
     * Tapping your own name opens MainActivity with tabIndex 1. Any other user's profile is shown
     * as a ProfileFragment replacing the root frame and added to the back stack, so Back returns
     * to this preview.
     */
    private void goProfilePage(final AVUser user) {

        if (AVUser.getCurrentUser().getObjectId().equals(user.getObjectId())) {
            Bundle bundle = new Bundle();
            bundle.putInt("tabIndex", 1);
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            ProfileFragment fragment = new ProfileFragment();
            Bundle bundle = new Bundle();
            bundle.putString("userId", user.getObjectId());
            fragment.setArguments(bundle);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.replace(R.id.activity_preview_root_frame, fragment);
            fragmentTransaction.commit();
        }
    }

}
