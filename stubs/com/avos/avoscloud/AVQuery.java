// Stand-in for the cloud backend SDK (com.avos.avoscloud.AVQuery): queries over the in-process
// Store. Results are new copies; include("a") / include("a.b") fill the pointers along the path.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AVQuery<T extends AVObject> {
    public enum CachePolicy { CACHE_ELSE_NETWORK }

    private static final int EQ = 0, NE = 1, EXISTS = 2, NOT_EXISTS = 3, LT = 4;

    private final String cls;
    private final List<Object[]> conds = new ArrayList<Object[]>();
    private final List<String> order = new ArrayList<String>(); // "-key" = descending
    private final List<String> includes = new ArrayList<String>();
    private List<AVQuery<T>> ors;
    List<String> ids; // relation members only
    private int skip, limit = -1;

    public AVQuery(String className) {
        cls = className;
    }

    public static <T extends AVObject> AVQuery<T> getQuery(String className) {
        return new AVQuery<T>(className);
    }

    /** Matches what any of the queries matches (and the where* added to the result). */
    public static <T extends AVObject> AVQuery<T> or(List<AVQuery<T>> queries) {
        AVQuery<T> q = new AVQuery<T>(queries.get(0).cls);
        q.ors = new ArrayList<AVQuery<T>>(queries);
        return q;
    }

    private AVQuery<T> where(String key, int op, Object value) {
        conds.add(new Object[]{key, op, value});
        return this;
    }

    public AVQuery<T> whereEqualTo(String key, Object value) { return where(key, EQ, value); }

    public AVQuery<T> whereNotEqualTo(String key, Object value) { return where(key, NE, value); }

    public AVQuery<T> whereExists(String key) { return where(key, EXISTS, null); }

    public AVQuery<T> whereDoesNotExist(String key) { return where(key, NOT_EXISTS, null); }

    public AVQuery<T> whereLessThan(String key, Object value) { return where(key, LT, value); }

    public AVQuery<T> orderByAscending(String key) {
        order.clear();
        order.add(key);
        return this;
    }

    public AVQuery<T> orderByDescending(String key) {
        order.clear();
        return addDescendingOrder(key);
    }

    public AVQuery<T> addDescendingOrder(String key) {
        order.add("-" + key);
        return this;
    }

    public AVQuery<T> skip(int n) { skip = n; return this; }

    public AVQuery<T> setSkip(int n) { return skip(n); }

    public AVQuery<T> limit(int n) { limit = n; return this; }

    public AVQuery<T> setLimit(int n) { return limit(n); }

    public AVQuery<T> include(String path) {
        includes.add(path);
        return this;
    }

    /**
     * This stub ignores the policy, so every query reads the store; in the SDK a cache policy
     * makes queries read from and fill a local cache.
     */
    public AVQuery<T> setCachePolicy(CachePolicy policy) { return this; }

    public List<T> find() throws AVException {
        return run(skip, limit);
    }

    /** The first match after skip, or null. */
    public T getFirst() throws AVException {
        List<T> l = run(skip, 1);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Number of matches (skip and limit ignored). */
    public int count() throws AVException {
        synchronized (Store.class) {
            return rows().size();
        }
    }

    /**
     * This stub runs the query on the calling thread and defers only the callback, unlike the SDK,
     * which runs the query off the calling thread.
     */
    public void findInBackground(FindCallback<T> callback) {
        AVObject.post(callback, run(skip, limit), null);
    }

    public void getFirstInBackground(GetCallback<T> callback) {
        List<T> l = run(skip, 1);
        AVObject.post(callback, l.isEmpty() ? null : l.get(0), null);
    }

    public void countInBackground(CountCallback callback) {
        int n;
        synchronized (Store.class) {
            n = rows().size();
        }
        AVObject.post(callback, n, null);
    }

    @SuppressWarnings("unchecked")
    private List<T> run(int sk, int lim) {
        synchronized (Store.class) {
            List<Store.Row> rs = rows();
            List<T> out = new ArrayList<T>();
            for (int i = Math.max(sk, 0); i < rs.size() && (lim < 0 || out.size() < lim); i++) {
                AVObject o = Store.make(cls, null);
                Store.fill(o, rs.get(i));
                for (String p : includes) Store.incl(o, p);
                out.add((T) o);
            }
            return out;
        }
    }

    private List<Store.Row> rows() {
        List<Store.Row> rs = new ArrayList<Store.Row>();
        for (Store.Row r : Store.get().rows(cls)) if (match(r)) rs.add(r);
        if (!order.isEmpty()) Collections.sort(rs, new Comparator<Store.Row>() {
            @Override
            public int compare(Store.Row a, Store.Row b) {
                for (String k : order) {
                    boolean desc = k.startsWith("-");
                    String key = desc ? k.substring(1) : k;
                    int c = Store.cmp(val(a, key), val(b, key));
                    if (c != 0) return desc ? -c : c;
                }
                return 0;
            }
        });
        return rs;
    }

    private static Object val(Store.Row r, String key) {
        if ("objectId".equals(key)) return r.id;
        if ("createdAt".equals(key)) return r.c;
        if ("updatedAt".equals(key)) return r.u;
        return r.f.get(key);
    }

    private boolean match(Store.Row r) {
        if (ids != null && !ids.contains(r.id)) return false;
        if (ors != null) {
            boolean any = false;
            for (AVQuery<T> q : ors) any |= q.match(r);
            if (!any) return false;
        }
        for (Object[] c : conds) {
            Object v = val(r, (String) c[0]);
            boolean ok;
            switch ((Integer) c[1]) {
                case EQ: ok = Store.eq(v, c[2]); break;
                case NE: ok = !Store.eq(v, c[2]); break;
                case EXISTS: ok = v != null; break;
                case NOT_EXISTS: ok = v == null; break;
                default: ok = v != null && c[2] != null && Store.cmp(v, c[2]) < 0;
            }
            if (!ok) return false;
        }
        return true;
    }
}
