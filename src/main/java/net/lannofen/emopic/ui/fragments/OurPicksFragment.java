/*
 * Shows a curated list of icons with HTML-formatted captions and opens the icon preview on tap.
 * The fragment is retained, so its adapter and row list survive while the view is recreated;
 * onStart either builds and loads on the first start or reattaches the kept adapter to the new
 * list view. Loading chains two async queries: the highest-ranked OurPick record, then the items
 * in its relation ordered by index, each turned into a row map that is appended with an adapter
 * refresh.
 */
package net.lannofen.emopic.ui.fragments;

import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVRelation;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.facebook.common.logging.FLog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lannofen.emopic.IconPreviewActivity;
import net.lannofen.emopic.R;
import net.lannofen.emopic.model.IconModel;

public class OurPicksFragment extends Fragment implements AdapterView.OnItemClickListener {

    private SimpleAdapter mAdapter;
    private ListView mPicksListView;
    /**
     * Row maps keyed cover, content and hashKey; the adapter holds this same instance.
     */
    private ArrayList<HashMap<String, Object>> mPicksList = new ArrayList<HashMap<String, Object>>();

    public OurPicksFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_our_picks, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        // initUI runs on every start, before super.onStart.
        initUI();
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        // A retained instance keeps mAdapter and mPicksList across configuration changes while the
        // view is rebuilt, which is why initUI branches on mAdapter.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    private void initUI(){
        // First start: build the adapter and load. Later starts: the data is already held, so only
        // the new list view is wired up.
        if (mAdapter == null) {
            initPicksListView();
            initPicks();
        } else {
            rebindListView();
        }
    }

    private void initPicks(){
        try {
            AVQuery<AVObject> picksQuery = new AVQuery<AVObject>("OurPick");
            picksQuery.include("items");
            // Descending rank with getFirstInBackground returns just the single OurPick with the
            // highest rank.
            picksQuery.orderByDescending("rank");
            picksQuery.getFirstInBackground(new GetCallback<AVObject>(){
                public void done(AVObject avObject, AVException e) {
                    if (avObject!=null && e==null){
                        // items is a relation, so the include on the first query does not load its
                        // members; a second query fetches them, ordered by index and with each
                        // icon included.
                        AVRelation relation = avObject.getRelation("items");
                        AVQuery itemQuery = relation.getQuery();
                        itemQuery.orderByAscending("index");
                        itemQuery.include("icon");
                        itemQuery.findInBackground(new FindCallback(){
                            public void done(List avObjects, AVException e) {
                                if (avObjects!=null && e==null){
                                    for (int i=0; i<avObjects.size(); i++){
                                        HashMap hashMap = new HashMap<String, Object>();
                                        AVObject itemObject = (AVObject)avObjects.get(i);

                                        AVObject iconObject = itemObject.getAVObject("icon");
                                        // Only items with an icon get cover, content and hashKey;
                                        // the row map is still added either way.
                                        if (iconObject!=null) {
                                            // Image
                                            AVFile coverFile = iconObject.getAVFile("file");
                                            if (coverFile!=null) {
                                                hashMap.put("cover", coverFile.getUrl());
                                            }

                                            // Caption
                                            if (itemObject.containsKey("caption")
                                                    && itemObject.getString("caption") != null
                                                    && itemObject.getString("caption").length() > 0) {

                                                String caption = itemObject.getString("caption");
                                                if (caption != null) {
                                                    // Content is rendered as HTML, so newlines become
                                                    // <br>. Example: caption "a\nb", fontSize 5,
                                                    // fontBold true gives "<strong><font
                                                    // size='5'>a<br>b</font></strong>".
                                                    caption = caption.replace("\n", "<br>");
                                                }
                                                String content = "<font size='" + itemObject.getInt("fontSize") + "'>" + caption + "</font>";
                                                if (itemObject.getBoolean("fontBold")) {
                                                    content = "<strong>" + content + "</strong>";
                                                }

                                                hashMap.put("content", content);
                                            } else {
                                                // A missing or empty caption still gets an empty
                                                // string so the text view has something to render.
                                                hashMap.put("content", "");
                                            }

                                            hashMap.put("hashKey", iconObject.getString("hashKey"));
                                        }

                                        mPicksList.add(hashMap);
                                        // Notifies after each appended row, so items appear one by
                                        // one.
                                        mAdapter.notifyDataSetChanged();

                                    }   // for
                                }   // if
                            }   // public void done
                        }); // callback
                    }   // if
                }   // public void done
            });
        }

        catch(Exception e) {
        }
    }

    private void rebindListView(){
        // Reattaches the retained adapter and click listener to the freshly inflated list view.
        mPicksListView = (ListView)getView().findViewById(R.id.picks_list);
        mPicksListView.setOnItemClickListener(this);
        mPicksListView.setAdapter(mAdapter);
    }

    private void initPicksListView(){
        mAdapter = new SimpleAdapter(getActivity(), mPicksList, R.layout.item_pick_list,
                new String[]{"cover", "content"}, new int[]{R.id.pick_cover, R.id.pick_content});

        // Image views load the URL through Fresco and are resized once the image arrives; text
        // views get their content parsed as HTML. Anything else falls through to SimpleAdapter's
        // default binding.
        mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() { public boolean setViewValue(View view, Object data, String textRepresentation)
        {
            if( (view instanceof SimpleDraweeView)) {
                if (data!=null && ((String) data).length()>0) {
                    view.setVisibility(View.VISIBLE);
                    String uri = (String) data;

                    // After the final image is set, the view is sized to the full screen width
                    // with its height scaled to keep the aspect ratio. Example: screen 1080, image
                    // 400x300 gives height 300*1080/400 = 810, using integer division.
                    ControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onFinalImageSet(String id, @Nullable final ImageInfo imageInfo, @Nullable Animatable anim) {
                            final ViewGroup.LayoutParams params = view.getLayoutParams();
                            int screen = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                            // Scale to screen width, keeping the aspect ratio
                            final int width = screen;
                            final int height = imageInfo.getHeight() * screen / imageInfo.getWidth();
                            params.width = width;
                            params.height = height;
                            view.setLayoutParams(params);
                        }

                        @Override
                        public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                        }

                        @Override
                        public void onFailure(String id, Throwable throwable) {
                            FLog.e(getClass(), throwable, "Error loading %s", id);
                        }
                    };

                    SimpleDraweeView imgView = (SimpleDraweeView) view;

                    // The tag keeps the last URL so recycled rows showing the same image keep
                    // their controller instead of reloading.
                    if (imgView.getTag()==null || !imgView.getTag().equals(uri)){
                        DraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setAutoPlayAnimations(true)
                                .setUri(Uri.parse(uri))
                                .setControllerListener(controllerListener)
                                .build();
                        imgView.setController(controller);
                        imgView.setTag(uri);
                    }
                    return true;

                } else {
                    view.setVisibility(View.GONE);
                }

            }
            else if( view instanceof TextView ) {
                // A row whose item has no icon has no content.
                String content = (String) data;
                ((TextView) view).setText(content == null ? "" : Html.fromHtml(content));
                return true;
            }
            return false;
        } });

        mPicksListView = (ListView)getView().findViewById(R.id.picks_list);
        mPicksListView.setOnItemClickListener(this);
        mPicksListView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Reads the tapped row's hashKey and cover URL and sends them to IconPreviewActivity with
        // the same extras MessageFragment uses. A row without a cover has no image to preview; a
        // missing hashKey is worked out by the preview.
        Map data = (Map) mAdapter.getItem(position);
        if (data.get("cover") == null) return;
        IconModel icon = new IconModel();
        icon.setHashKey((String) data.get("hashKey"));
        icon.setImage(data.get("cover").toString());
        Bundle bundle = new Bundle();
        bundle.putSerializable("icon", icon);
        bundle.putInt("from", 0);
        Intent intent = new Intent(getActivity(), IconPreviewActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);

    }
}
