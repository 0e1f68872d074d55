// Stand-in for the cloud backend SDK's full-text search (com.avos.avoscloud.search.AVSearchQuery):
// objects of the named class any of whose String fields contains the text (case-insensitive).
package com.avos.avoscloud.search;

import android.os.Handler;
import android.os.Looper;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches at once on the calling thread and posts only the callback to the main looper; it
 * matches case-insensitive substrings of String fields, not the SDK's server-side search.
 */
public class AVSearchQuery {
    private final String text;
    private String className;
    private int limit = 100;

    public AVSearchQuery(String queryString) {
        text = queryString == null ? "" : queryString.toLowerCase();
    }

    public void setClassName(String className) { this.className = className; }

    public void setLimit(int limit) { this.limit = limit; }

    /** Searches now; the callback runs later on the main looper. */
    public void findInBackgroud(final FindCallback<AVObject> callback) {
        final List<AVObject> hits = new ArrayList<AVObject>();
        AVException x = null;
        try {
            for (AVObject o : new AVQuery<AVObject>(className).find()) {
                if (hits.size() >= limit) break;
                for (String k : o.keySet()) {
                    Object v = o.get(k);
                    if (v instanceof String && ((String) v).toLowerCase().contains(text)) {
                        hits.add(o);
                        break;
                    }
                }
            }
        } catch (AVException e) {
            x = e;
        }
        final AVException err = x;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.done(err == null ? hits : null, err);
            }
        });
    }
}
