// Stand-in for the cloud backend SDK (com.avos.avoscloud.AVObject): an object of one class in the
// in-process Store. Objects read from results are copies; a pointer field holds an object that has
// only its objectId (and class) until a query includes it or fetch/fetchIfNeeded fills it.
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AVObject {
    String cls, objectId;
    Date createdAt, updatedAt;
    final Map<String, Object> data = new LinkedHashMap<String, Object>();
    final Set<String> dirty = new HashSet<String>();
    boolean fetched = true;

    public AVObject(String className) {
        cls = className;
    }

    public static AVObject create(String className) {
        return new AVObject(className);
    }

    /** An unfetched object (AVUser for `_User`) that has only its class and objectId. */
    public static AVObject createWithoutData(String className, String objectId) {
        return Store.make(className, objectId);
    }

    public String getClassName() { return cls; }

    public String getObjectId() { return objectId; }

    public Date getCreatedAt() { return createdAt; }

    public void put(String key, Object value) {
        data.put(key, value);
        dirty.add(key);
    }

    public Object get(String key) { return data.get(key); }

    public boolean containsKey(String key) { return data.containsKey(key); }

    public Set<String> keySet() { return data.keySet(); }

    public String getString(String key) {
        Object v = data.get(key);
        return v instanceof String ? (String) v : null;
    }

    public int getInt(String key) {
        Object v = data.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(data.get(key));
    }

    public List getList(String key) {
        Object v = data.get(key);
        return v instanceof List ? (List) v : null;
    }

    public AVObject getAVObject(String key) {
        Object v = data.get(key);
        return v instanceof AVObject ? (AVObject) v : null;
    }

    public AVUser getAVUser(String key) {
        Object v = data.get(key);
        return v instanceof AVUser ? (AVUser) v : null;
    }

    public AVFile getAVFile(String key) {
        Object v = data.get(key);
        return v instanceof AVFile ? (AVFile) v : null;
    }

    /** The relation kept under key (loaded from the store for an object not yet read). */
    @SuppressWarnings("unchecked")
    public <T extends AVObject> AVRelation<T> getRelation(String key) {
        Object v = data.get(key);
        if (!(v instanceof AVRelation)) {
            synchronized (Store.class) {
                Store.Row r = Store.get().row(cls, objectId);
                Object s = r == null ? null : r.f.get(key);
                v = s instanceof Store.Rel ? Store.in(s, this, key) : new AVRelation<T>(this, key, null, null);
            }
            data.put(key, v);
        }
        return (AVRelation<T>) v;
    }

    public void addUnique(String key, Object value) {
        List<Object> l = new ArrayList<Object>();
        if (getList(key) != null) l.addAll(getList(key));
        if (!l.contains(value)) l.add(value);
        put(key, l);
    }

    public void save() throws AVException {
        Store.save(this);
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    /**
     * This stub saves on the calling thread before returning and only defers the callback, unlike
     * the SDK, which does the network save off the calling thread.
     */
    public void saveInBackground(SaveCallback callback) {
        AVException x = null;
        try {
            save();
        } catch (AVException e) {
            x = e;
        }
        post(callback, null, x);
    }

    /**
     * This stub removes the row at once, unlike the SDK's deleteEventually, which may put the
     * delete off until the network can be reached.
     */
    public void deleteEventually() {
        synchronized (Store.class) {
            Map<String, Store.Row> t = Store.get().tables.get(cls);
            if (t != null && objectId != null) t.remove(objectId);
        }
    }

    public void deleteInBackground() {
        deleteEventually();
    }

    public AVObject fetch() throws AVException {
        if (objectId == null) throw new AVException(104, "Missing object id.");
        Store.fetch(this);
        return this;
    }

    public AVObject fetchIfNeeded() throws AVException {
        return fetched ? this : fetch();
    }

    /**
     * This stub ignores includeKeys, unlike the SDK, which also fetches the pointers named there.
     */
    public AVObject fetchIfNeeded(String includeKeys) throws AVException {
        return fetchIfNeeded();
    }

    public <T extends AVObject> void fetchIfNeededInBackground(GetCallback<T> callback) {
        AVException x = null;
        try {
            fetchIfNeeded();
        } catch (AVException e) {
            x = e;
        }
        post(callback, this, x);
    }

    public <T extends AVObject> void refreshInBackground(RefreshCallback<T> callback) {
        AVException x = null;
        try {
            fetch();
        } catch (AVException e) {
            x = e;
        }
        post(callback, this, x);
    }

    /** Delivers a result later on the main looper, never inside the calling method. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void post(final Object cb, final Object r, final AVException e) {
        if (cb == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cb instanceof SaveCallback) ((SaveCallback) cb).done(e);
                else if (cb instanceof SignUpCallback) ((SignUpCallback) cb).done(e);
                else if (cb instanceof CountCallback) ((CountCallback) cb).done(r == null ? 0 : (Integer) r, e);
                else if (cb instanceof FindCallback) ((FindCallback) cb).done((List) r, e);
                else if (cb instanceof GetCallback) ((GetCallback) cb).done((AVObject) r, e);
                else if (cb instanceof LogInCallback) ((LogInCallback) cb).done((AVUser) r, e);
                else if (cb instanceof RefreshCallback) ((RefreshCallback) cb).done((AVObject) r, e);
            }
        });
    }
}
