/*
 * Shows the signed-in user's most recent messages in a list and opens an icon preview when a
 * message that carries an icon is tapped. All setup runs from onCreateOptionsMenu: it resets the
 * action bar, sets the title, builds the adapter over mMessageList, and starts a background query.
 * The background task turns each fetched message object into a row map and posts it with MSG_SUCCESS
 * to mHandler, which appends it and refreshes the adapter on the handler's thread. The click handler reads the same
 * row maps, marks the message read, and passes the icon's keys to the preview screen.
 */
package net.lannofen.emopic.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.litesuits.android.async.SimpleTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lannofen.emopic.IconPreviewActivity;
import net.lannofen.emopic.MainActivity;
import net.lannofen.emopic.R;
import net.lannofen.emopic.model.IconModel;

public class MessageFragment extends Fragment implements AdapterView.OnItemClickListener{

    /**
     * Bound to mMessageList in initMessageListView, which runs before loadMessage fills the list.
     */
    private SimpleAdapter mAdapter;
    private ListView mMessageListView;
    /**
     * Row maps shown by the adapter, keyed avatar, nickname, content, time, icon and isRead, plus
     * message, hashKey and cover for clicks. The adapter holds this same list instance, so
     * loadMessage clears it in place instead of replacing it.
     */
    private ArrayList<HashMap<String, Object>> mMessageList = new ArrayList<HashMap<String, Object>>();
    /**
     * Raw results of the last query; replaced whenever a load runs.
     */
    private List<AVObject> mMessageObjectList = new ArrayList<AVObject>();

    private static final int MSG_SUCCESS = 0;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so the
     * background task posts MSG_SUCCESS here instead of touching the adapter itself.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS:
                    mMessageList.add((HashMap<String, Object>) msg.obj);
                    mAdapter.notifyDataSetChanged();
                    break;
            }

        }
    };

    public MessageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_message, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Without this flag onCreateOptionsMenu is never called, and that callback is where this
        // fragment builds its list and loads data.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // Each time the menu is built, the action bar is reset, items left by other screens are
        // cleared, and the list is rebuilt and reloaded.
        initActionBar();
        menu.clear();
        ((MainActivity)getActivity()).setTitle("消息中心");
        initUI();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Drops any tabs another screen added and switches to standard navigation so the plain title
     * shows.
     */
    private void initActionBar(){
        MainActivity activity = (MainActivity)getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.removeAllTabs();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    private void initUI(){
        initMessageListView();
        loadMessage();
    }

    private void loadMessage(){
        // Clearing in place empties the list the existing adapter points at before new rows are
        // appended.
        if (mMessageList == null) mMessageList = new ArrayList<HashMap<String, Object>>();
        else mMessageList.clear();

        SimpleTask<Integer> queryTask = new SimpleTask<Integer>() {
            @Override
            protected Integer doInBackground() {
                AVQuery messageQuery = new AVQuery<AVObject>("Message");
                try {
                    // Selects messages addressed to the current user, newest first, first page of
                    // 20; the include calls bring sender, sender avatar, icon and comment in the
                    // same response.
                    messageQuery.whereEqualTo("to", AVUser.getCurrentUser());
                    messageQuery.limit(20);
                    messageQuery.skip(0);
                    messageQuery.include("from");
                    messageQuery.include("from.avatar");
                    messageQuery.include("icon");
                    messageQuery.include("comment");
                    messageQuery.orderByDescending("createdAt");

                    mMessageObjectList = messageQuery.find();

                    // One row map per message; each accepted row is handed to the handler right
                    // away, which appends it on the UI thread, so the list grows while loading.
                    for (int i=0; i<mMessageObjectList.size(); i++) {
                        HashMap hashMap = new HashMap<String, Object>();
                        hashMap.put("message", mMessageObjectList.get(i));
                        String messageType = mMessageObjectList.get(i).getString("type");

                        hashMap.put("isRead", mMessageObjectList.get(i).getBoolean("isRead"));

                        hashMap.put("time", mMessageObjectList.get(i).getCreatedAt().toLocaleString());

                        AVObject icon = mMessageObjectList.get(i).getAVObject("icon");

                        // fetchIfNeeded loads the file field if the include did not. The row gets
                        // a 200x200 thumbnail URL for display, plus the full URL as cover and the
                        // hashKey for the preview.
                        if (icon != null) {
                            icon.fetchIfNeeded("file");
                            AVFile iconImg = icon.getAVFile("file");
                            hashMap.put("icon", iconImg.getThumbnailUrl(true, 200, 200));
                            hashMap.put("hashKey", icon.getString("hashKey"));
                            hashMap.put("cover", iconImg.getUrl());
                        }

                        AVUser user = mMessageObjectList.get(i).getAVUser("from");
                        // A missing or anonymous sender only gets the placeholder nickname and no
                        // content, so the check below drops that message.
                        if (user != null && !user.isAnonymous()) {
                            user.fetchIfNeeded();

                            if (user.getString("nickname") != null && user.getString("nickname").length() > 0) {
                                hashMap.put("nickname", user.getString("nickname"));
                            } else {
                                hashMap.put("nickname", "匿名");
                            }

                            // Follow notices build their text from the nickname shown, e.g.
                            // nickname "A" gives "@A关注了你"; every other type uses the message's own
                            // content field.
                            if ("follow".equals(messageType)) {
                                hashMap.put("content", "@" + hashMap.get("nickname") + "关注了你");
                            } else {
                                hashMap.put("content", mMessageObjectList.get(i).getString("content"));
                            }

                            // Avatar URL is set only when both the avatar object and its file
                            // exist; otherwise the key stays absent and the binder hides the
                            // image.
                            AVObject avatarObj = user.getAVObject("avatar");
                            if (avatarObj != null) {
                                avatarObj.fetchIfNeeded();
                                AVFile avatarFile = avatarObj.getAVFile("file");
                                if (avatarFile != null) hashMap.put("avatar", avatarFile.getUrl());
                            }

                        } else {
                            hashMap.put("nickname", "匿名");
                        }

                        // Only rows with non-empty content are shown, so a message with empty
                        // content or an anonymous sender never appears.
                        if (hashMap.get("content") != null && ((String)hashMap.get("content")).length() > 0) {
                            mHandler.obtainMessage(MSG_SUCCESS, hashMap).sendToTarget();
                        }
                    }
                } catch (Exception e) {

                }
                return 0;
            }
        };
        queryTask.execute();
    }


    private void initMessageListView(){
        // Keys pair with view ids by position; isRead maps to the row's root view, which the
        // binder below turns into an alpha value.
        mAdapter = new SimpleAdapter(getActivity(), mMessageList, R.layout.item_message_list,
                new String[]{"avatar", "nickname", "content", "time", "icon", "isRead"},
                new int[]{R.id.message_list_avatar, R.id.message_list_nickname,
                        R.id.message_list_content, R.id.message_list_time,
                        R.id.message_list_icon, R.id.message_list_root});

        mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() { public boolean setViewValue(View view, Object data, String textRepresentation)
        {
            // For image views a non-empty URL string is loaded through Fresco with animations
            // auto-playing, and a null or empty value hides the view. The tag stores the last URL
            // so a recycled row view showing the same image is not reloaded.
            if( (view instanceof SimpleDraweeView)) {
                if (data!=null && ((String) data).length()>0) {
                    view.setVisibility(View.VISIBLE);
                    String uri = (String) data;
                    SimpleDraweeView imgView = (SimpleDraweeView) view;

                    if (imgView.getTag()==null || !imgView.getTag().equals(uri)){
                        DraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setAutoPlayAnimations(true)
                                .setUri(Uri.parse(uri))
                                .build();
                        imgView.setController(controller);
                        imgView.setTag(uri);
                    }
                    return true;
                } else {
                    view.setVisibility(View.GONE);
                }
            }
            else if (view.getId() == R.id.message_list_root){
                // data is the Boolean from getBoolean("isRead"); read messages are drawn at 0.3
                // alpha, unread at full opacity.
                boolean isRead = (boolean)data;
                float alpha = 1;
                if (isRead == true){
                    alpha = 0.3f;
                } else {
                    alpha = 1;
                }
                view.setAlpha(alpha);
                return true;
            }
            return false;
        } });

        // Needs getView() to be non-null, since the list view lives in the inflated layout.
        mMessageListView = (ListView)getView().findViewById(R.id.message_list);
        mMessageListView.setOnItemClickListener(this);
        mMessageListView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // Fades the tapped row at once and saves isRead in the background without waiting for the
        // result.
        view.setAlpha(0.3f);
        Map data = (Map) mAdapter.getItem(position);
        AVObject messageObj = (AVObject)data.get("message");
        messageObj.put("isRead", true);
        messageObj.saveInBackground();

        // Messages without an icon (e.g. follow notices) have nothing to preview
        if (data.get("hashKey") == null || data.get("cover") == null) {
            return;
        }

        // Passes the icon's hashKey and full image URL to IconPreviewActivity, with the same
        // extras OurPicksFragment sends.
        IconModel icon = new IconModel();
        icon.setHashKey(data.get("hashKey").toString());
        icon.setImage(data.get("cover").toString());
        Bundle bundle = new Bundle();
        bundle.putSerializable("icon", icon);
        bundle.putInt("from", 0);
        Intent intent = new Intent(getActivity(), IconPreviewActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
