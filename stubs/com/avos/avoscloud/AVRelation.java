// Stand-in for the cloud backend SDK (com.avos.avoscloud.AVRelation): the related objects' ids,
// stored in the owning object's field when that object is saved.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.List;

public class AVRelation<T extends AVObject> {
    private final AVObject parent;
    private final String key;
    String cls;
    final List<String> ids = new ArrayList<String>();

    AVRelation(AVObject parent, String key, String cls, List<String> ids) {
        this.parent = parent;
        this.key = key;
        this.cls = cls;
        if (ids != null) this.ids.addAll(ids);
    }

    /** Adds a saved object; the owner's save writes it. */
    public void add(T object) {
        if (object.objectId == null) throw new IllegalArgumentException("Only saved objects can be related.");
        if (cls == null) cls = object.cls;
        if (!ids.contains(object.objectId)) ids.add(object.objectId);
        parent.dirty.add(key);
    }

    /** A query over the related objects (as they are now). */
    public AVQuery<T> getQuery() {
        AVQuery<T> q = new AVQuery<T>(cls);
        q.ids = new ArrayList<String>(ids);
        return q;
    }
}
