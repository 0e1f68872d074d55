/*
 * Binds folder items to grid tiles, each with an editable name, a Fresco cover image and delete
 * and save icons, and passes every user action back to the ProfileFragment given in the
 * constructor. The item's type picks the cover's scale mode and whether the icons show. NEW tiles
 * show the icons at once and ask for the keyboard. Saved COLLECTION tiles show them only after the
 * name is tapped, and only when the fragment belongs to the current user. The list is held by
 * reference, not copied.
 */
package net.lannofen.emopic.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import net.lannofen.emopic.R;
import net.lannofen.emopic.model.FolderItem;
import net.lannofen.emopic.ui.fragments.ProfileFragment;

public class FolderGridAdapter extends BaseAdapter {

    private Context mContext = null;
    /**
     * May be null; getCount then reports 0 and getItem returns null, so the grid shows nothing.
     */
    private List<FolderItem> mFolderList = null;
    private ProfileFragment mProfileFragment;

    /**
     * The fragment must be non-null, because getView calls it for keyboard handling and for every
     * save, delete and rename.
     */
    public FolderGridAdapter(Context ctx, ProfileFragment fragment, List<FolderItem> list) {
        mContext = ctx;
        mProfileFragment = fragment;
        mFolderList = list;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (mFolderList != null) {
            count = mFolderList.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        FolderItem obj = null;
        if (mFolderList != null) {
            obj = mFolderList.get(position);
        }

        return obj;
    }

    @Override
    public long getItemId(int position) {
        // Ids are only positions, so they shift when a folder is removed from the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated without a parent; the four child views are looked up once and cached in the
            // ViewHolder stored as the row's tag.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_album_grid, null);
            viewHolder.mNameEditView = (EditText) convertView.findViewById(R.id.album_name_edit);
            viewHolder.mCover = (SimpleDraweeView) convertView.findViewById(R.id.album_image);
            viewHolder.mDeleteIcon = (ImageView) convertView.findViewById(R.id.album_delete);
            viewHolder.mSaveIcon = (RelativeLayout) convertView.findViewById(R.id.album_save);

            convertView.setTag(viewHolder);
        } else {
            // Recycled rows keep the listeners set for an earlier item; the branches below must
            // reset visibility and the name listener each time.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final FolderItem folderItem = (FolderItem) getItem(position);
        // A null item leaves the recycled view as it was last bound.
        if (folderItem != null) {
            viewHolder.mNameEditView.setText(folderItem.getName());

            // 判断显示模式
            if (folderItem.getType() == FolderItem.FolderType.ADD) {
                // The ADD tile's image is centred without scaling, while real albums are cropped
                // to fill the view.
                viewHolder.mCover.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER);
            } else {
                viewHolder.mCover.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            }

            // 设置删除和确认能否显示
            if (folderItem.getType() == FolderItem.FolderType.NEW) {
                // A NEW folder is still unsaved, so its controls show at once and the keyboard is
                // requested, with 500 passed as the delay, so the user can type a name right away.
                viewHolder.mDeleteIcon.setVisibility(View.VISIBLE);
                viewHolder.mSaveIcon.setVisibility(View.VISIBLE);
               
                mProfileFragment.showKeyBoard(viewHolder.mNameEditView, 500);
                // A final copy of the holder, so the anonymous listeners can reach this row's
                // views.
                final ViewHolder holder = viewHolder;
                
                // Save hands the typed text to saveNewAlbum as it is; no empty-name check happens
                // here, unlike the rename path below.
                viewHolder.mSaveIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 获得相册的名称
                        mProfileFragment.saveNewAlbum(holder.mNameEditView.getText().toString());
                        mProfileFragment.hideKeyBoard(holder.mNameEditView, 100);

                    }

                });

                // position is captured at bind time, which tells the fragment which list index to
                // drop.
                viewHolder.mDeleteIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 删除未保存的相册
                        mProfileFragment.deleteUnsavedFolder(position);
                        mProfileFragment.hideKeyBoard(holder.mNameEditView, 100);
                    }

                });

            } else {
                // Every other type hides both icons, which also clears icons left visible by a
                // recycled NEW or COLLECTION row.
                viewHolder.mDeleteIcon.setVisibility(View.GONE);
                viewHolder.mSaveIcon.setVisibility(View.GONE);
            }
            // 已经保存的相册
            if (folderItem.getType() == FolderItem.FolderType.COLLECTION && mProfileFragment.mIsCurrentUser) {
                // Only saved albums shown on the current user's own profile can be renamed or
                // deleted, and their icons stay hidden until the name is tapped.
                final ViewHolder holder = viewHolder;
                viewHolder.mNameEditView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final EditText et = (EditText) v;
                        mProfileFragment.showKeyBoard(et, 100);
                        // The name at tap time is kept so that Save can tell whether it changed.
                        final String currentName = et.getText().toString();
                         ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE))
                         .showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
                        //显示删除和保存按钮
                        holder.mDeleteIcon.setVisibility(View.VISIBLE);
                        holder.mSaveIcon.setVisibility(View.VISIBLE);
                        //删除
                        holder.mDeleteIcon.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // 删除相册
                                mProfileFragment.deleteSavedAlbum(folderItem.getAlbumObject(), position);
                                holder.mDeleteIcon.setVisibility(View.GONE);
                                holder.mSaveIcon.setVisibility(View.GONE);
                                mProfileFragment.hideKeyBoard(et, 100);

                            }
                        });
                        // 保存
                        holder.mSaveIcon.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                String newName = et.getText().toString();
                                // Only a non-empty, changed name is written. For example, 'Cats'
                                // changed to 'Pets' updates the album, while an unchanged 'Cats'
                                // or an empty field just closes the editor.
                                if (null != newName && newName.length() > 0 && !currentName.equals(newName)) {
                                    // The new name is set on the album object itself before
                                    // updateAlbum is asked to persist it.
                                    folderItem.getAlbumObject().put("name", et.getText().toString());
                                    mProfileFragment.updateAlbum(folderItem.getAlbumObject());
                                }
                                holder.mDeleteIcon.setVisibility(View.GONE);
                                holder.mSaveIcon.setVisibility(View.GONE);
                                mProfileFragment.hideKeyBoard(et, 100);
                            }
                        });
                    }
                });
            } else {
                // Clearing the listener stops a recycled row from keeping the rename behaviour of
                // an earlier collection.
                viewHolder.mNameEditView.setOnClickListener(null);
            }

            String coverUrl = folderItem.getCover();
            // A null or empty cover clears the controller, so a recycled tile does not keep
            // showing the previous cover; animated covers autoplay.
            if (coverUrl!=null && coverUrl.length() > 0) {
            	 DraweeController controller = Fresco.newDraweeControllerBuilder()
                         .setUri(Uri.parse(coverUrl))
                         .setAutoPlayAnimations(true)
                         .build();
            	 viewHolder.mCover.setController(controller);
            }else{
            	viewHolder.mCover.setController(null);
            }

        }
        
        return convertView;
    }

    private static class ViewHolder {
        EditText mNameEditView;
        SimpleDraweeView mCover;
        ImageView mDeleteIcon;
        RelativeLayout mSaveIcon;
    }
    
} // end of FolderGridAdapter
