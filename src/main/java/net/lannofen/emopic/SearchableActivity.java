/*
 * Shows search results in a staggered grid for the query carried by an ACTION_SEARCH intent.
 * initUI, run from onResume, creates the adapter once and starts doMySearch, a full-text search
 * over Comment limited to 20 results. Its callback hands the results to a background SimpleTask,
 * which resolves each result into one or more icon objects. Each icon not seen before is posted to
 * mHandler, which appends it to the adapter on the UI thread. mUniqueIconTable, reached through
 * checkIsUniqueIcon, keeps any hash key from appearing twice.
 */
package net.lannofen.emopic;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVRelation;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.search.AVSearchQuery;
import com.etsy.android.grid.StaggeredGridView;
import com.litesuits.android.async.SimpleTask;
import com.litesuits.android.log.Log;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import net.lannofen.emopic.adapter.StaggeredGridViewAdapter;
import net.lannofen.emopic.dataModel.ItemData;
import net.lannofen.emopic.model.IconModel;

public class SearchableActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * what codes for mHandler; a failure message leaves the grid unchanged.
	 */
	private static final int MSG_SUCCESS = 0;
	private static final int MSG_FAILURE = 1;
	private StaggeredGridView mGridView;
	private StaggeredGridViewAdapter mAdapter;
	/**
	 * Stays null when the activity is started without ACTION_SEARCH; doMySearch passes it
	 * unchanged to AVSearchQuery.
	 */
	private String searchString=null; 
	/**
	 * Hash keys already posted. Key and value are the same string, and only presence matters.
	 * Hashtable throws on a null key, and inside the fetch loop that exception is caught, so the
	 * result is skipped.
	 */
	private Hashtable<String, String> mUniqueIconTable = new Hashtable<String, String>(); 
	
	// Returns true the first time a hash key is seen, registering it
	public synchronized boolean checkIsUniqueIcon(String hashKey) {
		// synchronized makes the lookup and insert one step, so two callers can never both get
		// true for the same key.
		boolean retVal = false;
		String elem = mUniqueIconTable.get(hashKey);
		if(elem == null)
		{
			mUniqueIconTable.put(hashKey, hashKey);
			retVal = true;
		}
		
		return retVal;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		
		Intent intent = getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			searchString = intent.getStringExtra(SearchManager.QUERY);
			setTitle("搜索: " + searchString);
		}
	}

	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
        super.onResume();
        // initUI runs on every resume but does its work only the first time, because mAdapter is
        // set afterward; returning from the preview does not search again.
        initUI();
	}
	

	@Override
	public void onStart() {
		super.onStart();
	} 

	/**
	 * Created with the no-argument constructor while the activity is being built on the main
	 * thread, so handleMessage runs there, where adapter changes are allowed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ItemData data = (ItemData) msg.obj;

			switch (msg.what) {
			case MSG_SUCCESS:
				// Items appear in the order their messages arrive, with one notifyDataSetChanged
				// per item.
				mAdapter.mItems.add(data);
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
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// Only the hash key and URL are passed to the preview, inside a Serializable IconModel.
		ItemData data = (ItemData) mAdapter.getItem(position);
		IconModel icon = new IconModel();
		icon.setHashKey(data.mHashValue);
		icon.setImage(data.mUrl);
		Bundle bundle = new Bundle();
		bundle.putSerializable("icon", icon);
		bundle.putInt("from", 0);
		
		Intent intent = new Intent(SearchableActivity.this, IconPreviewActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	private void initUI() {
		if (mAdapter == null) {
			mGridView = (StaggeredGridView) findViewById(R.id.search_gridview);
			mAdapter = new StaggeredGridViewAdapter(getApplicationContext(), mHandler) {
			};

			mGridView.setAdapter(mAdapter);
			mGridView.setOnItemClickListener(this);
			registerForContextMenu(mGridView);
			doMySearch();
		}
		
	}
	
	/**
	 * Created on the first doMySearch and reused afterward, so a repeat call reruns the same query
	 * with the same callback.
	 */
	AVSearchQuery search = null;
	LinkedList<AVObject> searchResults = null;
	FindCallback<AVObject> searchCallback = null;
	
	private void doMySearch() {
		if(search == null) {
			search = new AVSearchQuery(searchString);
			search.setClassName("Comment");
			search.setLimit(20);
			// The item list is cleared only when the query is first built.
			mAdapter.mItems.clear();
		}
		
		if(searchCallback == null) {
			searchCallback = new FindCallback<AVObject>() {
				@Override
				public void done(List<AVObject> parseObjects, AVException parseException) {
				    // On an error nothing is posted and the grid stays as it was.
				    if (parseException == null) {
				    	// Reused across callbacks and cleared first, so each batch holds only the
				    	// latest results.
				    	if(searchResults == null)
				    		searchResults = new LinkedList<AVObject>();
				    	else
				    		searchResults.clear();
				    	
				    	if(parseObjects!=null && parseObjects.size()>0) {
				    		searchResults.addAll(parseObjects);
				    		
				    		// fetch and find block on the network, so they run here in
				    		// doInBackground rather than on the UI thread.
				    		SimpleTask<Integer> fetchTask = new SimpleTask<Integer>() {
				    			@Override
				    			protected Integer doInBackground() {
				    				ListIterator<AVObject> iter = searchResults.listIterator();
						    		while(iter.hasNext()) {
						    			AVObject search_result = iter.next();
						    			Log.d("search_result", search_result.getClassName());
						    			try {
											// Each result is loaded fully before its class name
											// picks the branch. Any exception in a row is caught
											// below, and the loop moves on to the next result.
											search_result.fetch();
											String name = search_result.getClassName();
											
											ItemData item = new ItemData();
											// The result is itself the icon; a null hash key skips
											// it before the table is consulted.
											if (name.equalsIgnoreCase("Icon")) {
												String hashValue = search_result.getString("hashKey");
												if(hashValue!=null && checkIsUniqueIcon(hashValue) == true) {
													// nextIndex after next() is the 1-based position:
													// for example, the first result gets 1. In the
													// relation loops the position is taken within that
													// relation's list.
													item.mIndex = iter.nextIndex();
													item.mObj = search_result;
													item.mHashValue = hashValue;
													AVFile file = search_result.getAVFile("file");
													item.mUrl = file.getUrl();
													mHandler.obtainMessage(MSG_SUCCESS, item).sendToTarget();
												}
											}
											else if (name.equalsIgnoreCase("Sticker")) {
												// A sticker with a direct icon pointer uses that
												// icon. Otherwise every icon in its icons relation
												// is queried and each new one is posted as a
												// separate item.
												AVObject icon_obj = search_result.getAVObject("icon");
												if(icon_obj != null) {
													String hashValue = icon_obj.getString("hashKey");
													if(checkIsUniqueIcon(hashValue) == true) {
														item.mIndex = iter.nextIndex();
														item.mObj = icon_obj;
														item.mHashValue = hashValue;
														AVFile file = icon_obj.getAVFile("file");
														item.mUrl = file.getUrl();
														mHandler.obtainMessage(MSG_SUCCESS, item).sendToTarget();
													}
												} else {
													AVRelation<AVObject> icons = search_result.getRelation("icons");
													AVQuery<AVObject> icon_query = icons.getQuery();
													List<AVObject> objs = icon_query.find();
													if(objs.size()>0) {
														ListIterator<AVObject> icon_iter = objs.listIterator();
														while(icon_iter.hasNext()) {
															AVObject obj = icon_iter.next();
															String hashValue = obj.getString("hashKey");
															if(checkIsUniqueIcon(hashValue) == true) {
																ItemData tmp = new ItemData();
																tmp.mIndex = icon_iter.nextIndex();
																tmp.mObj = obj;
																tmp.mHashValue = hashValue;
																AVFile file = obj.getAVFile("file");
																tmp.mUrl = file.getUrl();
																mHandler.obtainMessage(MSG_SUCCESS, tmp).sendToTarget();
															}
														}
													}
												}
											}
											else if (name.equalsIgnoreCase("Bundle")) {
												// A bundle always goes through its icons relation,
												// posting one item per new icon.
												AVRelation<AVObject> icons = search_result.getRelation("icons");
												AVQuery<AVObject> icon_query = icons.getQuery();
												List<AVObject> objs = icon_query.find();
												if(objs.size()>0) {
													ListIterator<AVObject> icon_iter = objs.listIterator();
													while(icon_iter.hasNext()) {
														AVObject obj = icon_iter.next();
														String hashValue = obj.getString("hashKey");
														if(checkIsUniqueIcon(hashValue) == true) {
															ItemData tmp = new ItemData();
															tmp.mIndex = icon_iter.nextIndex();
															tmp.mObj = obj;
															tmp.mHashValue = hashValue;
															AVFile file = obj.getAVFile("file");
															tmp.mUrl = file.getUrl();
															mHandler.obtainMessage(MSG_SUCCESS, tmp).sendToTarget();
														}
													}
												}
											}
											else if (name.equalsIgnoreCase("Comment")) {
												AVObject icon_obj = search_result.getAVObject("icon");
												if(icon_obj != null) {
													// The icon pointer may hold no fields yet, so it is
													// loaded before hashKey is read.
													icon_obj.fetchIfNeeded();
													String hashValue = icon_obj.getString("hashKey");
													if(checkIsUniqueIcon(hashValue) == true) {
														item.mIndex = iter.nextIndex();
														item.mObj = icon_obj;
														item.mHashValue = hashValue;
														AVFile file = icon_obj.getAVFile("file");
														item.mUrl = file.getUrl();
														mHandler.obtainMessage(MSG_SUCCESS, item).sendToTarget();
													}
												}
											}
										} catch (Exception e) {
										}
						    		}
						    		return 1;
				    			}
				    			
				    			@Override
				    			protected void onPostExecute(Integer result) {
				    			}
				    			
				    			@Override
				    			protected void onCancelled() {
				    				Log.i("searching onCancelled : 1");
				    			}
				    		};
				    		
				    		fetchTask.execute();
				    	}
				    }
				}
			};  
		}
		
		// Runs the query in the background. Its callback then starts the fetch task, so items
		// arrive in two asynchronous stages.
		search.findInBackgroud(searchCallback);
	}
}
