/*
 * Pages images from the backend in a background SimpleTask and shows them in a staggered grid
 * whose tiles follow each image's aspect ratio. loadData picks a query from QueryType, turns each
 * result into an ItemData and posts it to the supplied Handler as a MSG_SUCCESS message; loadData
 * itself only clears mItems. mNumOfIcons and mStatusId carry the paging position between calls,
 * and a restart resets both and cancels the running task.
 */
package net.lannofen.emopic.adapter;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVStatus;
import com.avos.avoscloud.AVStatusQuery;
import com.avos.avoscloud.AVUser;
import com.facebook.common.logging.FLog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.litesuits.android.async.SimpleTask;
import com.litesuits.android.log.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import net.lannofen.emopic.R;
import net.lannofen.emopic.dataModel.ItemData;

public abstract class StaggeredGridViewAdapter  extends BaseAdapter {
    /**
     * The what code of every message posted to mHandler; the ItemData travels in the message's
     * obj.
     */
    private static final int MSG_SUCCESS = 0;

    private Context mContext = null;
    public ArrayList<ItemData> mItems = new ArrayList<ItemData>();
    /**
     * Count of items fetched so far; it is the skip offset for ALL and the base of each new item's
     * mIndex.
     */
    public int mNumOfIcons = 0;
    public int ITEMS_PER_PAGE = 20;
    public Handler mHandler;
    /**
     * messageId of the last inbox status read, used as the max id of the next FOLLOWS page; 0
     * means start from the newest.
     */
    public long mStatusId;
    private SimpleTask<Integer> mQueryTask;
    
    public enum QueryType {
        ALL, UPLOAD, COLLECTION, DEFAULT, FOLLOWS, RANDOM, RANDOM_FIRST_TIME
    }

    public class ViewHolder{
        public SimpleDraweeView mGifImageView;
    }

    public StaggeredGridViewAdapter(Context ctx, Handler handler){
        mContext = ctx;
        mHandler = handler;
    }

    /**
     * Builds nothing for RANDOM, DEFAULT, FOLLOWS and RANDOM_FIRST_TIME and returns null for them;
     * loadData does not use this result for RANDOM or FOLLOWS.
     */
    private AVQuery createQuery(QueryType type, AVUser user, String collectionId) {
        AVQuery query = null;

        // 设置返回数据的数量
        if (type == QueryType.ALL) {
            // Icons with no reportCount, or with a reportCount below 5, are combined with an OR
            // query.
            AVQuery<AVObject> q1 = new AVQuery<AVObject>("Icon");
            q1.whereDoesNotExist("reportCount");
            AVQuery<AVObject> q2 = new AVQuery<AVObject>("Icon");
            q2.whereLessThan("reportCount", 5);
            List<AVQuery<AVObject>>queries = new ArrayList<AVQuery<AVObject>>();
            queries.add(q1);
            queries.add(q2);
            query = AVQuery.or(queries);
            
            // 设置跳过的数量
            if (mNumOfIcons > 0) {
                // Skipping the items already loaded makes each call fetch the next page; for
                // example, after two pages of 20 it skips 40.
                query.setSkip(mNumOfIcons);
            }

            query.whereNotEqualTo("readCount", -1);
            // AVUser.getCurrentUser() must return a user here, since its object id is read
            // directly.
            query.whereNotEqualTo("reportedBy", AVUser.getCurrentUser().getObjectId());
            query.whereNotEqualTo("isPrivate", true);
            query.include("file");
            // Most recently used first, with updatedAt breaking ties.
            query.orderByDescending("usedAt");
            query.addDescendingOrder("updatedAt");
            query.setLimit(ITEMS_PER_PAGE);
        } else if (type == QueryType.RANDOM) {

        }
        else if (type == QueryType.UPLOAD) {
            query = new AVQuery<AVObject>("Icon");
            // user is the uploader resolved in loadData, or the current user.
            query.whereEqualTo("createdBy", user);
            query.whereNotEqualTo("isPrivate", true);
            query.orderByDescending("updatedAt");
            query.setLimit(ITEMS_PER_PAGE);
        }
        else if(type == QueryType.COLLECTION){
            // For COLLECTION this finds the album row, and loadData then follows its icons
            // relation.
            query = new AVQuery<AVObject>("Album");
            query.whereEqualTo("objectId", collectionId);
        }
        return query;
    }

    /**
     * restart begins again from the first page. uploadUserId chooses whose uploads or inbox are
     * queried.
     */
    public void loadData (boolean restart, QueryType type, String collectionId, String uploadUserId, int total){
        if (restart) {
            mItems.clear();
            notifyDataSetChanged();
            mNumOfIcons = 0;
            mStatusId = 0;
            

            // Cancelling with false lets a running doInBackground finish, but its isCancelled
            // check before posting then skips its results.
            if (mQueryTask != null && !mQueryTask.isCancelled()){
            	mQueryTask.cancel(false);
            }         
        }

        mQueryTask = new SimpleTask<Integer>() {

            @Override
            protected Integer doInBackground() {
                List<AVObject> list = new ArrayList<AVObject>();
                try {
                	AVUser user;
                	AVQuery query;
                    // A non-empty uploadUserId is looked up as a user; when it is empty, or no
                    // user is found, the current user is used.
                    if (null != uploadUserId && uploadUserId.length() > 0){
                        AVQuery<AVUser> userQuery = AVUser.getQuery();
                        userQuery.whereEqualTo("objectId", uploadUserId);
                        user =  userQuery.getFirst();
                        if (user == null){
                            user = AVUser.getCurrentUser();
                        }
                    }
                    else {
                    	user = AVUser.getCurrentUser();
                    }
                    //创建query
                    query = createQuery(type, user, collectionId);
                    
                    if (type == QueryType.COLLECTION){
                        // COLLECTION takes the first matching album and loads every icon in its
                        // icons relation in one find, without paging.
                        list = query.getFirst().getRelation("icons").getQuery().find();
                    }
                    
                    else if (type == QueryType.RANDOM){
                        // RANDOM reuses the ALL filters. It counts the matches, then 20 times
                        // skips to a random offset in [0, count) and takes one item, so an icon
                        // can appear more than once. With a count of 0 each lookup finds nothing
                        // and nothing is added.
                        query = createQuery(QueryType.ALL, user, collectionId);
                        int count = query.count();
                        for (int i=0; i<ITEMS_PER_PAGE; i++){
                            query.skip((int) (Math.random() * count));
                            AVObject object = query.getFirst();
                            if (object != null) {
                                list.add(object);
                            }
                        }
                    }else if (type == QueryType.FOLLOWS){
	                    	// FOLLOWS reads the user's timeline inbox one page at a time, newest
	                    	// first.
	                    	AVStatusQuery sQuery = AVStatus.inboxQuery(user,AVStatus.INBOX_TYPE.TIMELINE.toString());

	                    	sQuery.setLimit(ITEMS_PER_PAGE);
	                    	
	                    	if (mStatusId != 0) {
	                    		sQuery.setMaxId(mStatusId);
	                    	}
	                    	
	                    	sQuery.orderByDescending("createdAt");
	                    	
	                    	List<AVStatus> statusList = sQuery.find();
	                    	for (int i = 0; statusList !=null && i < statusList.size() && !isCancelled(); i++) {
	                    		AVStatus status = statusList.get(i);
	                    		// Each status read moves mStatusId on, so the next call resumes
	                    		// from the last status seen.
	                    		mStatusId = status.getMessageId();
	                    		AVQuery q = new AVQuery("_Status");
	                    		q.whereEqualTo("objectId",status.getObjectId());
		                    	q.include("icon");
	                    		// Each status is fetched again by object id with its icon
	                    		// included, so the icon's fields can be checked below.
	                    		AVObject object = q.getFirst();
	                    		
	                    		AVObject iconInStatus = object.getAVObject("icon");
	                    		
	                    		// An icon is kept only if it is public, has a file, has a
	                    		// reportCount below 5 and was not reported by the current user.
	                    		if (iconInStatus != null && !iconInStatus.getBoolean("isPrivate")
	                    				&& iconInStatus.get("file") != null
	                    				&& iconInStatus.getInt("reportCount") < 5) {
	                    			List<String> reportList = iconInStatus.getList("reportedBy");
	                    			if(reportList == null ||
	                    					!reportList.contains(AVUser.getCurrentUser().getObjectId()))
	                    				list.add(iconInStatus);
	                    		}
	                    	}
	                    }
                    else{
                        // ALL and UPLOAD run their built query in a single find.
                        list = query.find();
                    }
                }
                catch (AVException ex){
                    // A backend error is only logged; items already gathered in list are still
                    // posted below.
                    Log.i("Exception:", ex.getMessage());
                }

                if (list != null && list.size() > 0 && !isCancelled()){
                    int numOfIcons = list.size();
                    ListIterator<AVObject> iter = list.listIterator();
                    while (iter.hasNext()){
                        ItemData data = new ItemData();

                        // mIndex continues from earlier pages; on the second page of 20, the items
                        // get indexes 20 to 39.
                        data.mIndex = iter.nextIndex() + mNumOfIcons;
                        AVObject obj = iter.next();
                        data.mObj = obj;
                        data.mHashValue = obj.getString("hashKey");
                        AVFile imgFile = obj.getAVFile("file");
                        data.mKeywords = obj.getString("keywords");
                        // Every result must carry a file, since its URL is read without a null
                        // check.
                        data.mUrl = imgFile.getUrl();

                        data.mWidth = obj.getInt("width");
                        data.mHeight = obj.getInt("height");
                        data.mName = obj.getString("name");
                        // The timestamp is the time the item was built here, not a backend field.
                        data.mTimestamp = new Date();

                        mHandler.obtainMessage(MSG_SUCCESS, data).sendToTarget();
                    }

                    // mNumOfIcons advances only after a non-empty page from a task that was not
                    // cancelled, so an empty page leaves the offset unchanged.
                    mNumOfIcons += numOfIcons;
                }

                return 1;
            }

            @Override
            protected void onPostExecute(Integer result) {

            }

            @Override
            protected void onCancelled() {
                Log.i("Query icon onCancelled : 1");
            }

        };
        mQueryTask.execute();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        ItemData record = (ItemData)getItem(position);

        LayoutInflater inflater = LayoutInflater.from(mContext);

        if (record.mUrl != null && record.mUrl.length() > 0){
            ViewHolder viewHolder;
            if(convertView == null) {
                viewHolder = new ViewHolder();

                rowView = inflater.inflate(R.layout.item_staggered_grid, null);

                viewHolder.mGifImageView = (SimpleDraweeView) rowView.findViewById(R.id.staggeredgrid_imageview);

                rowView.setTag(viewHolder);

            }
            else {
                viewHolder = (ViewHolder)rowView.getTag();
            }

            // Once the final image arrives, the listener sets the tile's height to view width ×
            // image height / image width. For example, a 300-pixel-wide view showing a 400×200
            // image becomes 150 high.
            ControllerListener listener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                    final ViewGroup.LayoutParams layoutParams = holder.mGifImageView.getLayoutParams();
                    layoutParams.height = holder.mGifImageView.getWidth()
                            * imageInfo.getHeight() / imageInfo.getWidth();
                    holder.mGifImageView.setLayoutParams(layoutParams);
                }

                @Override
                public void onIntermediateImageSet(String id, ImageInfo imageInfo) {

                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                    FLog.e(getClass(), throwable, "Error loading %s", id);
                }

                private ViewHolder holder;
                // init passes the holder into the anonymous listener, which cannot declare a
                // constructor.
                private ControllerListener init(ViewHolder viewHolder) {
                    this.holder = viewHolder;
                    return this;
                }

            }.init(viewHolder);

            // The image view's tag remembers its URL, so a recycled tile already showing this URL
            // keeps its controller and is not reloaded.
            if (viewHolder.mGifImageView.getTag() == null ||
                    !viewHolder.mGifImageView.getTag().equals(record.mUrl)){
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(Uri.parse(record.mUrl))
                    .setAutoPlayAnimations(true)
                    .setControllerListener(listener)
                    .build();
            viewHolder.mGifImageView.setController(controller);

            viewHolder.mGifImageView.setTag(record.mUrl);
            }
            
        }
        else{
            rowView = null;
        }
        return rowView;
    }
}
