/*
 * Shows pictures in a pull-to-refresh staggered grid through StaggeredGridViewAdapter. onStart
 * takes the query type, object id and user id from the arguments, then calls initUI, which builds
 * the adapter and starts the first load once per retained instance and rebinds listeners to the
 * current view. Loaded items come back one per message to mHandler, which hides the progress bar,
 * clears isLoading and appends items whose URL is not yet listed. SwitchType flips the query
 * between RANDOM and ALL.
 */
package net.lannofen.emopic.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.etsy.android.grid.StaggeredGridView;
import com.miloisbadboy.view.PullToRefreshView;

import net.lannofen.emopic.IconPreviewActivity;
import net.lannofen.emopic.R;
import net.lannofen.emopic.adapter.StaggeredGridViewAdapter;
import net.lannofen.emopic.dataModel.ItemData;
import net.lannofen.emopic.model.IconModel;

public class FeedFragment extends Fragment implements PullToRefreshView.OnHeaderRefreshListener,
                                                        PullToRefreshView.OnFooterRefreshListener,
                                                        AdapterView.OnItemClickListener {
    /**
     * Captured in onAttach and handed to the adapter as its context.
     */
    private Activity mActivity;
    private static final int MSG_SUCCESS = 0;
    private static final int MSG_FAILURE = 1;

    /**
     * Set before the first load, before SwitchType loads and before footer loads, and cleared by
     * any handler message; only onFooterRefresh checks it.
     */
    private boolean isLoading;
    private PullToRefreshView mPullToRefreshView;
    private StaggeredGridViewAdapter mAdapter;
    private ProgressBar mProgressBar;
    private StaggeredGridView mGridView;
    private StaggeredGridViewAdapter.QueryType currentType = StaggeredGridViewAdapter.QueryType.RANDOM;
    private String currentObjectId = null;
    private String mUploadUserId = null;
    /**
     * Passed as the last loadData argument; it starts at 200 and becomes 10000 once SwitchType
     * returns to RANDOM, and nothing here lowers it again.
     */
    private int mRandomCount = 200;

    public void onAttach (Activity activity) {
        mActivity = activity;
        super.onAttach(activity);
    }

    /**
     * Flips between RANDOM and ALL, reloads from scratch and returns a label for the new mode. If
     * no adapter exists yet, it builds one and binds the grid itself, which needs the fragment's
     * view, and mProgressBar must already have been looked up by initUI. Example: a first call
     * from the default RANDOM loads ALL with count 200, and the next call loads RANDOM with count
     * 10000.
     */
    public String SwitchType(){
        String info = "";
        if (mAdapter == null){
            mAdapter = new StaggeredGridViewAdapter(mActivity,mHandler) {
            };
            mGridView = (StaggeredGridView) getView().findViewById(R.id.staggered_grid);
            mGridView.setOnItemClickListener(this);
            mGridView.setAdapter(mAdapter);
            registerForContextMenu(mGridView);
        }
        if(currentType == StaggeredGridViewAdapter.QueryType.RANDOM){
            currentType = StaggeredGridViewAdapter.QueryType.ALL;
            isLoading = true;
            mProgressBar.setVisibility(View.VISIBLE);
            mAdapter.loadData(true, currentType, currentObjectId, mUploadUserId, mRandomCount);
            info="最新的";
        }else{
            currentType = StaggeredGridViewAdapter.QueryType.RANDOM;
            mRandomCount = 10000;
            isLoading = true;
            mProgressBar.setVisibility(View.VISIBLE);
            mAdapter.loadData(true, currentType, currentObjectId, mUploadUserId, mRandomCount);
            info="随便看看";
        }
        return info;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feed, container, false);
        return rootView;
    }

    /**
     * Pull-up waits one second, then loads with false where the other loads pass true; the footer
     * is marked complete as soon as loadData returns, not when items reach mHandler. A pull made
     * while isLoading is set is ignored.
     */
    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        if (!isLoading) {
            mPullToRefreshView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isLoading = true;
                    mAdapter.loadData(false, currentType, currentObjectId, mUploadUserId, mRandomCount);
                    mPullToRefreshView.onFooterRefreshComplete();
                }
            }, 1000);
        }
    }

    /**
     * Pull-down is not gated by isLoading, does not set it and shows no progress bar; after one
     * second it reloads with the current type, ids and count.
     */
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapter.loadData(true, currentType, currentObjectId, mUploadUserId, mRandomCount);
                mPullToRefreshView.onHeaderRefreshComplete();
            }
        }, 1000);
    }

    /**
     * Each argument replaces its field only when present and, for the strings, non-empty, so an
     * empty id keeps the earlier value; initUI then runs on every start.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getArguments() != null) {
            if (getArguments().getSerializable("type") != null) {
                currentType = (StaggeredGridViewAdapter.QueryType) getArguments().getSerializable("type");
            }
            if (getArguments().getString("objectId") != null && getArguments().getString("objectId").length() > 0) {
                currentObjectId = getArguments().getString("objectId");
            }
            if (getArguments().getString("userId") != null && getArguments().getString("userId").length() > 0) {
                mUploadUserId = getArguments().getString("userId");
            }
        }
        initUI();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retaining the instance keeps mAdapter and its loaded items across configuration changes,
        // so initUI does not reload then.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    private void initUI() {
        // Looked up in the activity's layout, not in the fragment's own view.
        mProgressBar = (ProgressBar) getActivity().findViewById(R.id.feed_progressbar);
        // Builds and loads only once; later starts only rebind the pull view and grid of the new
        // view.
        if (mAdapter == null){
            mAdapter = new StaggeredGridViewAdapter(mActivity,mHandler){
            };
            isLoading = true;
            mProgressBar.setVisibility(View.VISIBLE);
            mAdapter.loadData(true, currentType, currentObjectId, mUploadUserId, mRandomCount);
        }
        // Rebound on every start because onCreateView can supply a new view while the retained
        // adapter stays.
        mPullToRefreshView = (PullToRefreshView) getView().findViewById(R.id.pull_refresh_list);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        mGridView = (StaggeredGridView) getView().findViewById(R.id.staggered_grid);
        mGridView.setOnItemClickListener(this);
        mGridView.setAdapter(mAdapter);
        registerForContextMenu(mGridView);
    }

    /**
     * Opens IconPreviewActivity with the tapped item's hash and URL wrapped in an IconModel under
     * "icon", with "from" set to 0.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ItemData itemData = (ItemData)(mAdapter.getItem(position));
        IconModel model = new IconModel();
        model.setHashKey(itemData.mHashValue);
        model.setImage(itemData.mUrl);
        Bundle args = new Bundle();
        args.putSerializable("icon", model);
        args.putInt("from", 0);
        Intent intent = new Intent(getActivity(), IconPreviewActivity.class);
        intent.putExtras(args);
        startActivity(intent);
    }

    /**
     * Every message, success or failure, hides the progress bar and clears isLoading before the
     * switch.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            mProgressBar.setVisibility(View.GONE);
            isLoading = false;
            ItemData itemData = (ItemData)msg.obj;
            switch (msg.what){
                case MSG_SUCCESS:
                    // mIndex is set to the current size before the duplicate check: with 3 items
                    // listed, a new item gets index 3 and is appended at position 3, while an item
                    // with an already-listed URL also gets 3 but is not added.
                    itemData.mIndex = mAdapter.mItems.size();
                    if(!mAdapter.mItems.contains(itemData)){
                        mAdapter.mItems.add(itemData);
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
                case MSG_FAILURE:

                    break;
            }
        }
    };
}
