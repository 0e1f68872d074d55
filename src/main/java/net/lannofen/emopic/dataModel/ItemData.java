/*
 * Holds one picture entry for the grid fragments: the AVObject it came from plus display fields,
 * with size defaulting to 200 by 200 and mIndex to -1 until a fragment's handler sets its list
 * position.
 */
package net.lannofen.emopic.dataModel;

import com.avos.avoscloud.AVObject;

import java.util.Date;

/**
 * Item实体（Feed/Follows）
 */


public class ItemData {
    public AVObject mObj       = null;
    public int      mIndex     = -1;
    public String   mName      = null;
    public String   mComment   = null;
    public String   mHashValue = null;
    public String   mStorePath = null;
    public String   mUrl       = null;
    public String   mThumbnailUrl  = null;
    public boolean  mIsFavorite = false;
    public String   mKeywords   = null;
    public Date     mTimestamp  = null;
    public int      mWidth      = 200;
    public int      mHeight     = 200;

    /**
     * Equality rests only on a non-null, matching mUrl, which the fragments' contains() check uses
     * to skip duplicates; an item with a null mUrl equals nothing, not even itself.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ItemData)
                && ((ItemData)obj).mUrl != null
                && (((ItemData) obj).mUrl.equals(mUrl));
    }

}
