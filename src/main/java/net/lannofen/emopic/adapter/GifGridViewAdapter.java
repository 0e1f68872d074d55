/*
 * Shows a list of ItemData as grid tiles, loading each item's URL into a SimpleDraweeView with
 * Fresco and autoplaying animations. Callers fill the public items list directly; this adapter
 * only reads it.
 */
package net.lannofen.emopic.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import net.lannofen.emopic.R;
import net.lannofen.emopic.dataModel.ItemData;

public class GifGridViewAdapter  extends BaseAdapter {
    private Context mContext = null;
    /**
     * Public and filled by callers; getItem indexes it directly, so a position beyond its size
     * throws.
     */
    public ArrayList<ItemData> items = new ArrayList<ItemData>();

    public GifGridViewAdapter(Context ctx){
        mContext = ctx;
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {

        return items.get(position);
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

        // Items without a URL get a tile with no image and no view holder.
        if (record.mUrl != null && record.mUrl.length() > 0){
            ViewHolder viewHolder;
            // A recycled view with no tag came from the no-URL branch, so a fresh tile with a
            // holder is inflated instead.
            if(convertView == null || convertView.getTag() == null) {
                viewHolder = new ViewHolder();

                rowView = inflater.inflate(R.layout.item_album_grid, null);

                viewHolder.mGifImgView = (SimpleDraweeView) rowView.findViewById(R.id.album_image);
                rowView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder)rowView.getTag();
            }

            // The image view's id records which item it shows. If the id already equals mIndex,
            // the existing controller is kept, so scrolling back does not restart the load.
            // Otherwise a new controller is built and the id is set to mIndex.
            if (viewHolder.mGifImgView.getId() != record.mIndex){

                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setUri(Uri.parse(record.mUrl))
                        .setAutoPlayAnimations(true)
                        .build();
                viewHolder.mGifImgView.setController(controller);

                viewHolder.mGifImgView.setId(record.mIndex);
            }

        }
        else{
            // A fresh, untagged layout whose image view gets no controller.
            rowView = inflater.inflate(R.layout.item_album_grid, null);
        }
        return rowView;
    }

    private class ViewHolder {
        public SimpleDraweeView mGifImgView;
    }
}
