/*
 * Shows the FOLLOWS query in a pull-to-refresh staggered grid and reads no arguments, so the type,
 * ids and count stay fixed. initUI builds the adapter with the application context and starts the
 * first load once per retained instance, then rebinds listeners to the current view on each start.
 * Each loaded item arrives as one message to mHandler, which hides the progress bar, clears
 * isLoading and appends items whose URL is not yet listed.
 */
package net.lannofen.emopic.ui.fragments;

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

public class FollowsFragment extends Fragment implements PullToRefreshView.OnHeaderRefreshListener,
                                                         PullToRefreshView.OnFooterRefreshListener,
                                                         AdapterView.OnItemClickListener {

    private static final int MSG_SUCCESS = 0;
    private static final int MSG_FAILURE = 1;

    /**
     * Set before the first load and before footer loads, and cleared by any handler message; only
     * onFooterRefresh checks it.
     */
    private boolean isLoading;
    private PullToRefreshView mPullToRefreshView;
    private StaggeredGridViewAdapter mAdapter;
    private ProgressBar mProgressBar;
    /**
     * Never reassigned here, so every load uses FOLLOWS.
     */
    private StaggeredGridViewAdapter.QueryType mCurrentType = StaggeredGridViewAdapter.QueryType.FOLLOWS;
    private StaggeredGridView mGridView;
    /**
     * Nothing here assigns it, so every load passes null.
     */
    private String currentObjectId = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_follows, container, false);
        return rootView;
    }

    /**
     * Pull-up waits one second and loads with false, a null user id and count 0; the footer is
     * marked complete when loadData returns, not when items arrive. A pull made while isLoading is
     * set is ignored.
     */
    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        if (!isLoading) {
            mPullToRefreshView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isLoading = true;
                    mAdapter.loadData(false, mCurrentType, currentObjectId, null, 0);
                    mPullToRefreshView.onFooterRefreshComplete();
                }
            }, 1000);
        }
    }

    /**
     * Pull-down ignores isLoading and leaves it unset, so it can start while another load is
     * running.
     */
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapter.loadData(true, mCurrentType, currentObjectId, null, 0);
                mPullToRefreshView.onHeaderRefreshComplete();
            }
        }, 1000);
    }

    @Override
    public void onStart() {
        super.onStart();
        initUI();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retaining the instance keeps mAdapter and its items across configuration changes, so
        // initUI skips the reload.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    private void initUI() {
        mProgressBar = (ProgressBar) getActivity().findViewById(R.id.follows_progressbar);
        if (mAdapter == null){
            // Built with the application context rather than the activity.
            mAdapter = new StaggeredGridViewAdapter(getActivity().getApplicationContext(),mHandler){
            };
            isLoading = true;
            mProgressBar.setVisibility(View.VISIBLE);
            mAdapter.loadData(true, mCurrentType, currentObjectId, null, 0);
        }
        // Rebound on every start, since the view may be new while the adapter is retained.
        mPullToRefreshView = (PullToRefreshView) getView().findViewById(R.id.pull_refresh_list);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        mGridView = (StaggeredGridView) getView().findViewById(R.id.staggered_grid);
        mGridView.setOnItemClickListener(this);
        mGridView.setAdapter(mAdapter);
        registerForContextMenu(mGridView);
    }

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
     * Any message, success or failure, hides the progress bar and clears isLoading.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            mProgressBar.setVisibility(View.GONE);
            isLoading = false;
            ItemData itemData = (ItemData)msg.obj;
            switch (msg.what){
                case MSG_SUCCESS:
                    // The index is assigned before the duplicate check: with 5 items listed, a new
                    // item gets 5 and is appended, and an item whose URL is already listed also
                    // gets 5 but is not added.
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
