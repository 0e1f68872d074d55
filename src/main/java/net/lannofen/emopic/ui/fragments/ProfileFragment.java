/*
 * One user's folders: the upload folder and one tile per cloud Album the user owns. Argument
 * "userId" shows another user read-only; without it the current user's folders are editable.
 * Tapping a folder replaces this fragment with a FeedFragment of that folder.
 */
package net.lannofen.emopic.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.lannofen.emopic.MainActivity;
import net.lannofen.emopic.R;
import net.lannofen.emopic.adapter.FolderGridAdapter;
import net.lannofen.emopic.adapter.StaggeredGridViewAdapter.QueryType;
import net.lannofen.emopic.model.FolderItem;

/**
 * mFolders is the list handed to FolderGridAdapter, so each method here that changes it calls
 * notifyDataSetChanged afterwards.
 */
public class ProfileFragment extends BackHandledFragment implements AdapterView.OnItemClickListener {

    /**
     * False only when a non-empty "userId" argument was given; popupInsertWindow refuses to add a
     * NEW tile while it is false.
     */
    public boolean mIsCurrentUser = true;
    /** The shown user (a pointer holding only the objectId for another user). */
    private AVObject mUser;
    private final List<FolderItem> mFolders = new ArrayList<FolderItem>();
    private FolderGridAdapter mAdapter;
    /** The unsaved NEW tile, if one is showing. */
    private FolderItem mNewItem;
    /** Bumped by each load, so callbacks of an older load are dropped. */
    private int mLoadId;
    private final Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment created without a bundle has null arguments, and an empty id is treated as
        // missing, so either case shows the current user.
        String userId = getArguments() != null ? getArguments().getString("userId") : null;
        if (userId != null && userId.length() > 0) {
            mIsCurrentUser = false;
            // A pointer that holds only the id is enough here: the queries compare against it and
            // onItemClick reads only getObjectId.
            mUser = AVObject.createWithoutData("_User", userId);
        } else {
            mUser = AVUser.getCurrentUser();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        GridView grid = (GridView) rootView.findViewById(R.id.profile_folder_grid);
        mAdapter = new FolderGridAdapter(getActivity(), this, mFolders);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(this);
        // Must run after mAdapter is created, because loadFolders notifies it. It runs on each
        // view creation, so coming back from the back stack reloads the folders.
        loadFolders();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).mProfileFragment = this;
        }
    }

    /** Rebuilds the list: the upload folder, then the albums oldest first; covers come later. */
    private void loadFolders() {
        // For example, load 1 starts, then a save triggers load 2. When load 1's album reply
        // arrives, 1 != 2, so it is dropped instead of adding every album a second time.
        final int loadId = ++mLoadId;
        mFolders.clear();
        mNewItem = null;
        final FolderItem upload = new FolderItem();
        upload.setType(FolderItem.FolderType.UPLOAD);
        upload.setSysFolder(true);
        upload.setName("上传");
        mFolders.add(upload);
        // The upload tile shows at once, before any query has answered.
        mAdapter.notifyDataSetChanged();

        AVQuery<AVObject> iconQuery = new AVQuery<AVObject>("Icon");
        iconQuery.whereEqualTo("createdBy", mUser);
        // Icons marked private are left out, so the upload tile's cover is the newest non-private
        // icon.
        iconQuery.whereNotEqualTo("isPrivate", true);
        iconQuery.orderByDescending("updatedAt");
        iconQuery.getFirstInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject icon, AVException e) {
                // The cover is set only while this load is still the latest, so a stale reply
                // cannot redraw a list it no longer belongs to.
                if (loadId == mLoadId && e == null && icon != null && icon.getAVFile("file") != null) {
                    upload.setCover(icon.getAVFile("file").getUrl());
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        AVQuery<AVObject> albumQuery = new AVQuery<AVObject>("Album");
        albumQuery.whereEqualTo("owner", mUser);
        albumQuery.orderByAscending("createdAt");
        albumQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // On a query error the list keeps only the upload tile, plus a NEW tile if one was
                // added in the meantime.
                if (loadId != mLoadId || e != null || list == null) {
                    return;
                }
                for (AVObject album : list) {
                    final FolderItem item = new FolderItem();
                    item.setType(FolderItem.FolderType.COLLECTION);
                    item.setName(album.getString("name"));
                    item.setAlbumObject(album);
                    // Keeps an unsaved NEW tile last.
                    mFolders.add(mNewItem != null ? mFolders.size() - 1 : mFolders.size(), item);
                    AVQuery<AVObject> coverQuery = album.getRelation("icons").getQuery();
                    // There is no load-id check here: after a newer load clears the list, this
                    // item is no longer in mFolders, so setting its cover only costs a redraw.
                    coverQuery.getFirstInBackground(new GetCallback<AVObject>() {
                        @Override
                        public void done(AVObject icon, AVException e) {
                            if (e == null && icon != null && icon.getAVFile("file") != null) {
                                item.setCover(icon.getAVFile("file").getUrl());
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
                // One notify after all albums are added; each cover that arrives later notifies
                // again.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position is used directly as an index into mFolders. A NEW tile falls to the
        // last branch and opens nothing.
        FolderItem item = mFolders.get(position);
        Bundle args = new Bundle();
        if (item.getType() == FolderItem.FolderType.UPLOAD) {
            args.putSerializable("type", QueryType.UPLOAD);
            args.putString("userId", mUser.getObjectId());
        } else if (item.getType() == FolderItem.FolderType.COLLECTION) {
            args.putSerializable("type", QueryType.COLLECTION);
            args.putString("objectId", item.getAlbumObject().getObjectId());
        } else {
            return;
        }
        FeedFragment feed = new FeedFragment();
        feed.setArguments(args);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Replaces whatever fills this fragment's parent container. The back-stack entry lets Back
        // bring this fragment back, and its new view reloads the folders.
        ft.replace(((ViewGroup) getView().getParent()).getId(), feed);
        ft.addToBackStack(null);
        ft.commit();
    }

    /** Adds an unsaved NEW tile at the end; the adapter shows its name box and buttons. */
    public void popupInsertWindow() {
        // At most one NEW tile at a time, and only on the current user's own folders.
        if (mNewItem != null || !mIsCurrentUser) {
            return;
        }
        mNewItem = new FolderItem();
        mNewItem.setType(FolderItem.FolderType.NEW);
        mNewItem.setName("");
        mFolders.add(mNewItem);
        mAdapter.notifyDataSetChanged();
    }

    /** Saves a new cloud album named name and reloads; an empty name only drops the NEW tile. */
    public void saveNewAlbum(String name) {
        // An empty or null name saves nothing; it only removes the NEW tile.
        if (name == null || name.length() == 0) {
            deleteUnsavedFolder(-1);
            return;
        }
        AVObject album = new AVObject("Album");
        // The owner is always the logged-in user; this matches the mIsCurrentUser check that gates
        // the NEW tile.
        album.put("owner", AVUser.getCurrentUser());
        album.put("name", name);
        album.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                // Reloads whether or not the save failed. loadFolders also clears mNewItem, which
                // removes the NEW tile.
                loadFolders();
            }
        });
    }

    /**
     * Removes the NEW tile by identity, whatever position is passed; it does nothing when no such
     * tile is showing.
     */
    public void deleteUnsavedFolder(int position) {
        if (mNewItem != null) {
            mFolders.remove(mNewItem);
            mNewItem = null;
            mAdapter.notifyDataSetChanged();
        }
    }

    public void deleteSavedAlbum(AVObject album, int position) {
        // The tile is removed at once, without waiting for the background delete to finish or
        // checking its result.
        album.deleteInBackground();
        for (Iterator<FolderItem> it = mFolders.iterator(); it.hasNext(); ) {
            // Compares by reference, so only the same AVObject instance stored in a FolderItem
            // matches.
            if (it.next().getAlbumObject() == album) {
                it.remove();
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /** Saves an album the adapter renamed, and keeps its tile's name in step. */
    public void updateAlbum(AVObject album) {
        for (FolderItem item : mFolders) {
            if (item.getAlbumObject() == album) {
                item.setName(album.getString("name"));
            }
        }
        // The tile's name changes before the save completes and stays changed even if the save
        // fails.
        album.saveInBackground();
    }

    public void showKeyBoard(final EditText editText, int delay) {
        // mHandler was created on the thread that built the fragment, so the runnable runs on that
        // looper after delay milliseconds.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The view is made focusable first, because requestFocus has no effect on a view
                // that cannot take focus.
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                inputMethodManager(editText).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, delay);
    }

    public void hideKeyBoard(final EditText editText, int delay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.clearFocus();
                // Hiding the keyboard needs the window token, so the EditText must still be
                // attached when the delayed runnable runs.
                inputMethodManager(editText).hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }, delay);
    }

    private static InputMethodManager inputMethodManager(View view) {
        return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public boolean onBackPressed() {
        // Returns false when there is no NEW tile, so the host handles Back itself. Otherwise Back
        // removes the tile and is consumed.
        if (mNewItem == null) {
            return false;
        }
        deleteUnsavedFolder(-1);
        return true;
    }
}
