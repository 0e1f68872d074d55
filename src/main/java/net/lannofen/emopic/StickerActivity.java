/*
 * Shows the public comments on one icon, found by the hash key passed in the launching intent, and
 * lets the current user reply to a commenter. onCreate builds the reply popup and then queries the
 * icon in the background. Only a found icon leads to initStickerInfo, which builds the adapter and
 * loads comments on a worker task, posting MSG_SUCCESS to the main-thread handler after each row.
 * OK in the popup saves a Comment, then updates the icon, and only after both saves succeed
 * records usage, posts a status, notifies and reloads the list; mIconObject and mCommentObj carry
 * state between these steps.
 */
package net.lannofen.emopic;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVPush;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVStatus;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.litesuits.android.async.SimpleTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class StickerActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * Message codes for mHandler; only MSG_SUCCESS does any work: add a row, refresh the list.
     */
    private static final int MSG_SUCCESS = 0;
    private static final int MSG_FAILURE = 1;

    private String mHashKey;
    private ListView mStickerListView;
    private AVObject mIconObject;
    private List<AVObject> mStickersList;
    /**
     * Rows for the SimpleAdapter, each a map keyed by avatar, nickname, content, time and reply;
     * initStickerListView replaces this list, so the initializer value is never the one displayed.
     */
    private ArrayList<HashMap<String, Object>> mStickerList = new ArrayList<HashMap<String, Object>>();
    private SimpleAdapter mAdapter;
    /**
     * The comment last saved by saveComment; updateStatusForComment and sendNotificationForComment
     * read it, so they must run after it is assigned.
     */
    private AVObject mCommentObj;

    private PopupWindow mPopupReply;
    private View mReplyView;

    /**
     * Created on the main thread during construction, so handleMessage runs there: each row the
     * background task sends is added and notified on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS:
                    mStickerList.add((HashMap<String, Object>) msg.obj);
                    mAdapter.notifyDataSetChanged();
                    break;
                case MSG_FAILURE:
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icon_sticker);

        // Must be read before initGifRemoteInfo, which filters the Icon query on it.
        mHashKey = getIntent().getStringExtra("hashKey");

        initPopup();
        initGifRemoteInfo();
    }

    private void initPopup() {
        mReplyView = getLayoutInflater().inflate(R.layout.popup_reply, null);
        mReplyView.setFocusable(true);
        mReplyView.setFocusableInTouchMode(true);
        mReplyView.findViewById(R.id.reply_ok).setOnClickListener(this);
        mReplyView.findViewById(R.id.reply_cancel).setOnClickListener(this);

        mPopupReply = new PopupWindow(mReplyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupReply.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        // Each call sets the mode, so ADJUST_RESIZE is the value kept and the popup content
        // resizes above the keyboard.
        mPopupReply.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mPopupReply.setBackgroundDrawable(new BitmapDrawable());
    }

    private void initGifRemoteInfo() {
        try {
            AVQuery<AVObject> query = AVQuery.getQuery("Icon");
            query.whereEqualTo("hashKey", mHashKey);
            // Icons flagged private are excluded, so their comments are never shown here.
            query.whereNotEqualTo("isPrivate", true);
            // Answers from the local cache when possible and reaches the network only on a cache
            // miss.
            query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
            query.getFirstInBackground(new GetCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException e) {
                    // A failure or empty result leaves mIconObject null and the list never built;
                    // initStickerInfo and later saveComment rely on reaching it only with a found
                    // icon.
                    if (e == null && avObject != null) {
                        mIconObject = avObject;
                        initStickerInfo();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on startup and again after each saved reply; the adapter and row list are rebuilt
     * first, so a reload starts empty instead of appending duplicates of earlier rows.
     */
    private void initStickerInfo() {
        initStickerListView();
        SimpleTask<Integer> getData = new SimpleTask<Integer>() {
            @Override
            protected Integer doInBackground() {
                try {
                    AVQuery<AVObject> stickerQuery = AVQuery.getQuery("Comment");
                    stickerQuery.whereEqualTo("icon", mIconObject);
                    // Comments with no text or an empty string are skipped, newest first, and the
                    // include calls bring the author and the author's avatar pointer with the same
                    // query.
                    stickerQuery.whereExists("comment");
                    stickerQuery.whereNotEqualTo("comment", "");
                    stickerQuery.include("createdBy");
                    stickerQuery.include("createdBy.avatar");
                    stickerQuery.orderByDescending("createdAt");
                    // find is a blocking call, which is why this runs inside doInBackground and
                    // not on the UI thread.
                    List<AVObject> stickerObjects = stickerQuery.find();
                    for (int i = 0; i < stickerObjects.size(); i++) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("content", stickerObjects.get(i).getString("comment"));
                        // Formatted with the device locale at load time.
                        map.put("time", stickerObjects.get(i).getCreatedAt().toLocaleString());
                        AVUser user = stickerObjects.get(i).getAVUser("createdBy");
                        // The author object itself is stored under reply; the view binder places
                        // it on the reply button as a tag so a click knows whom the answer is
                        // addressed to.
                        map.put("reply", user);
                        // Missing or anonymous authors get the fixed placeholder nickname and no
                        // avatar entry, so the binder hides their avatar view.
                        if (user != null && !user.isAnonymous()) {
                            // fetchIfNeeded may block on the network when the included data is
                            // absent; this is allowed only because the loop runs off the main
                            // thread.
                            user.fetchIfNeeded();
                            if (user.getString("nickname") != null && user.getString("nickname").length() > 0) {
                                map.put("nickname", user.getString("nickname"));
                            } else {
                                map.put("nickname", "匿名");
                            }
                            AVObject avatarObj = user.getAVObject("avatar");
                            if (avatarObj != null) {
                                avatarObj.fetchIfNeeded();
                                AVFile avatarFile = avatarObj.getAVFile("file");
                                if (avatarFile != null) {
                                    map.put("avatar", avatarFile.getUrl());
                                }
                            }
                        } else {
                            map.put("nickname", "匿名");
                        }
                        // Only rows with non-empty content are kept, and one MSG_SUCCESS is sent
                        // per kept row, so the list grows on screen row by row.
                        if (map.get("content") != null && ((String) map.get("content")).length() > 0) {
                            mHandler.obtainMessage(MSG_SUCCESS, map).sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    // A failure partway through keeps the rows already added and silently drops
                    // the rest.
                    e.printStackTrace();
                }
                return null;
            }
        };
        getData.execute();
    }

    private void initStickerListView() {
        mStickerList = new ArrayList<HashMap<String, Object>>();

        mAdapter = new SimpleAdapter(this, mStickerList,
                R.layout.item_sticker_list,
                new String[]{"avatar", "nickname", "content", "time", "reply"},
                new int[]{R.id.sticker_list_avatar, R.id.sticker_list_nickname, R.id.sticker_list_content, R.id.sticker_list_time, R.id.sticker_list_reply});
        mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // Drawee slots receive the avatar URL; a row with no avatar has null data and the
                // view is hidden.
                if ((view instanceof SimpleDraweeView)) {
                    if (data != null && ((String) data).length() > 0) {
                        view.setVisibility(View.VISIBLE);
                        String imageURL = (String) data;
                        DraweeController controller;
                        SimpleDraweeView imgView = (SimpleDraweeView) view;
                        // The URL is kept as the view's tag so a recycled row showing the same
                        // avatar keeps its controller, e.g. scrolling back to a row with an
                        // unchanged URL skips building a new one.
                        if (imgView.getTag() == null
                                || !imgView.getTag().equals(imageURL)) {
                            controller = Fresco.newDraweeControllerBuilder().setAutoPlayAnimations(true)
                                    .setUri(Uri.parse(imageURL)).build();
                            imgView.setController(controller);
                            imgView.setTag(imageURL);
                        }
                        return true;
                    } else {
                        // Execution then reaches return false, so SimpleAdapter performs its own
                        // default binding for this view, which replaces its controller; the URL
                        // tag goes with it.
                        view.setVisibility(View.GONE);
                        view.setTag(null);
                    }
                } else if (view.getId() == R.id.sticker_list_reply) {
                    view.setTag(data);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupReplyWindow((AVUser) v.getTag());
                        }
                    });
                    return true;
                }
                // False hands the nickname, content and time views to SimpleAdapter's default text
                // binding.
                return false;
            }
        });

        mStickerListView = (ListView) findViewById(R.id.sticker_list);
        mStickerListView.setAdapter(mAdapter);
    }

    /**
     * An empty reply box does nothing; the message prefix is replyUser's nickname, or 匿名 for a
     * comment whose author is missing.
     */
    private void saveComment(final AVUser replyUser) {
        EditText replyBox = (EditText) mReplyView.findViewById(R.id.reply_box);

        final String content = replyBox.getText().toString();
        if (content != null && content.length() > 0) {
            // Replying "nice" to a user whose nickname is Bob stores "@Bob: nice".
            final String messageContent = "@" + (replyUser != null ? replyUser.getString("nickname") : "匿名") + ": " + content;
            mCommentObj = new AVObject("Comment");
            mCommentObj.put("comment", messageContent);
            mCommentObj.put("icon", mIconObject);
            mCommentObj.put("createdBy", AVUser.getCurrentUser());
            mCommentObj.put("isPrivate", false);
            mCommentObj.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null) {
                        // Read-modify-write on the local copy: a readCount of 4 is saved as 5, and
                        // usedAt records this reply.
                        int counter = mIconObject.getInt("readCount");
                        mIconObject.put("readCount", ++counter);
                        mIconObject.put("usedAt", new Date());
                        mIconObject.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                // The follow-up steps run only when both the comment and the icon
                                // saves succeed; otherwise the list is not reloaded.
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
    }

    /**
     * Does nothing when the current user created the icon; otherwise a Message row is saved and,
     * only on success, a push is sent to a channel named by a user's object id.
     */
    private void sendNotificationForComment(final AVUser replyUser) {
        final AVUser createdBy = mIconObject.getAVUser("createdBy");
        if (!TextUtils.equals(createdBy.getObjectId(), AVUser.getCurrentUser().getObjectId())) {
            AVObject messageObject = new AVObject("Message");
            messageObject.put("type", replyUser == null ? "comment" : "reply");
            messageObject.put("content", mCommentObj.getString("comment"));
            messageObject.put("icon", mIconObject);
            // The recipient is the icon's creator when there is no reply target or the target is
            // the creator, else the replied-to user; replying to commenter C on creator A's icon
            // addresses C.
            messageObject.put("to", (replyUser == null || TextUtils.equals(replyUser.getObjectId(), createdBy.getObjectId())) ? createdBy : replyUser);
            messageObject.put("from", AVUser.getCurrentUser());
            messageObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null) {
                        AVPush commentPush = new AVPush();
                        commentPush.setChannel(createdBy.getObjectId());
                        // The channel follows the same recipient choice as the to field of the
                        // message.
                        commentPush.setChannel((replyUser == null || TextUtils.equals(replyUser.getObjectId(), createdBy.getObjectId())) ? createdBy.getObjectId() : replyUser.getObjectId());
                        commentPush.setMessage(AVUser.getCurrentUser().getString("nickname"));
                        commentPush.sendInBackground();
                    }
                }
            });
        }
    }

    /**
     * Publishes the comment and icon as a status to the current user's followers; the result is
     * ignored.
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
     * Keeps one IconUsage row per icon and user: an existing row has its count raised, 3 becoming
     * 4, and usedAt refreshed, while a query error or no match creates a new row starting at 1.
     */
    private void saveIconUsage() {
        AVQuery query = new AVQuery("IconUsage");
        query.whereEqualTo("icon", mIconObject);
        query.whereEqualTo("usedBy", AVUser.getCurrentUser());
        query.include("icon");
        query.getFirstInBackground(new GetCallback() {
            @Override
            public void done(AVObject avObject, AVException e) {
                if (avObject != null && e == null) {
                    int count = avObject.getInt("count");
                    avObject.put("count", ++count);
                    avObject.put("usedAt", new Date());
                    avObject.saveInBackground();
                } else {
                    // First use of this icon by the current user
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
     * Shows the popup, sets the title and stores replyUser on the OK button, which onClick reads
     * back to pass to saveComment.
     */
    private void popupReplyWindow(AVUser replyUser) {
        mPopupReply.showAtLocation(findViewById(R.id.activity_sticker_root), Gravity.CENTER, 0, 0);

        ((TextView) mReplyView.findViewById(R.id.reply_title)).setText("@" + (replyUser != null ? replyUser.getString("nickname") : "匿名"));
        EditText replyBox = (EditText) mReplyView.findViewById(R.id.reply_box);
        mReplyView.findViewById(R.id.reply_ok).setTag(replyUser);
        replyBox.setFocusable(true);
        replyBox.setFocusableInTouchMode(true);
        // Gives the reply box focus so typed input goes there as soon as the popup opens.
        replyBox.requestFocus();
    }

    private void dismissReplyPopup() {
        if (mPopupReply.isShowing()) {
            mPopupReply.dismiss();
        }
    }

    /**
     * Handles only the popup's two buttons; both dismiss first, and OK then saves using the user
     * kept on its tag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reply_cancel:
                dismissReplyPopup();
                break;
            case R.id.reply_ok:
                dismissReplyPopup();
                saveComment((AVUser) v.getTag());
                break;
        }
    }
}
