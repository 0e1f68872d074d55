// Stand-in for the cloud backend SDK: the in-process backend behind the com.avos.avoscloud classes.
// One Store lives as long as the Application it belongs to (see AVOSCloud); every access goes
// through get() under the Store.class lock, so callers on any thread see one consistent store.
package com.avos.avoscloud;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Store {
    /** A stored object: id, times and fields in stored form (Ptr, Rel, AVFile copies, lists, plain values). */
    static final class Row {
        String id;
        Date c, u;
        final Map<String, Object> f = new LinkedHashMap<String, Object>();
    }
    static final class Ptr {
        final String cls, id;
        Ptr(String c, String i) { cls = c; id = i; }
    }
    static final class Rel {
        final String cls;
        final List<String> ids;
        Rel(String c, List<String> i) { cls = c; ids = i; }
    }

    private static Store cur;
    private static Object initApp;
    private static Method appMethod;

    Object app;
    final Map<String, LinkedHashMap<String, Row>> tables = new HashMap<String, LinkedHashMap<String, Row>>();
    final Map<String, String> pw = new HashMap<String, String>();      // user id -> password (never a field)
    final Set<String> anon = new HashSet<String>();                    // anonymous user ids
    final Map<String, List<String>> inbox = new HashMap<String, List<String>>(); // "owner/type" -> status ids; messageId = index + 1
    final Map<String, AVFile> files = new HashMap<String, AVFile>();   // file id -> file with bytes
    AVUser user;
    AVInstallation inst;
    private long last;

    private Store(Object a) { app = a; }

    /** The store of the current Application (Robolectric makes a new one per test): a new one starts empty. */
    static synchronized Store get() {
        Object a = null;
        try {
            if (appMethod == null) appMethod = Class.forName("android.app.ActivityThread").getMethod("currentApplication");
            a = appMethod.invoke(null);
        } catch (Throwable e) {
            // not in an Android runtime: use the initialised one
        }
        if (a == null) a = initApp;
        if (cur == null || (a != null && cur.app != null && a != cur.app)) cur = new Store(a);
        else if (cur.app == null) cur.app = a;
        return cur;
    }

    static synchronized void init(Object app) {
        initApp = app;
        get();
    }

    static String newId() { return UUID.randomUUID().toString().replace("-", "").substring(0, 24); }

    Date now() {
        last = Math.max(System.currentTimeMillis(), last + 1);
        return new Date(last);
    }

    Collection<Row> rows(String cls) {
        Map<String, Row> t = tables.get(cls);
        return t == null ? Collections.<Row>emptyList() : t.values();
    }

    Row row(String cls, String id) {
        Map<String, Row> t = tables.get(cls);
        return t == null || id == null ? null : t.get(id);
    }

    static AVObject make(String cls, String id) {
        AVObject o = "_User".equals(cls) ? new AVUser() : new AVObject(cls);
        o.objectId = id;
        o.fetched = false;
        return o;
    }

    static void fill(AVObject o, Row r) {
        o.objectId = r.id;
        o.createdAt = r.c;
        o.updatedAt = r.u;
        o.data.clear();
        o.dirty.clear();
        for (Map.Entry<String, Object> e : r.f.entrySet()) o.data.put(e.getKey(), in(e.getValue(), o, e.getKey()));
        o.fetched = true;
    }

    /** Fills the pointers along path ("a" or "a.b"), in lists too. */
    static void incl(AVObject o, String path) {
        int d = path.indexOf('.');
        Object v = o.data.get(d < 0 ? path : path.substring(0, d));
        for (Object t : v instanceof List ? (List<?>) v : Collections.singletonList(v)) {
            if (!(t instanceof AVObject)) continue;
            AVObject p = (AVObject) t;
            Row r = p.fetched ? null : get().row(p.cls, p.objectId);
            if (r != null) fill(p, r);
            if (d >= 0) incl(p, path.substring(d + 1));
        }
    }

    static Object in(Object v, AVObject p, String k) {
        if (v instanceof Ptr) return make(((Ptr) v).cls, ((Ptr) v).id);
        if (v instanceof Rel) return new AVRelation<AVObject>(p, k, ((Rel) v).cls, ((Rel) v).ids);
        if (v instanceof AVFile) return ((AVFile) v).copy();
        if (v instanceof Date) return new Date(((Date) v).getTime());
        if (v instanceof List) {
            List<Object> l = new ArrayList<Object>();
            for (Object x : (List<?>) v) l.add(in(x, p, k));
            return l;
        }
        return v;
    }

    /** To stored form; unsaved objects and files put in a field are saved first. */
    static Object out(Object v) throws AVException {
        if (v instanceof AVObject) {
            AVObject o = (AVObject) v;
            if (o.objectId == null) o.save();
            return new Ptr(o.cls, o.objectId);
        }
        if (v instanceof AVRelation) {
            AVRelation<?> r = (AVRelation<?>) v;
            return new Rel(r.cls, new ArrayList<String>(r.ids));
        }
        if (v instanceof AVFile) {
            AVFile f = (AVFile) v;
            if (f.url == null) f.save();
            return f.copy();
        }
        if (v instanceof Date) return new Date(((Date) v).getTime());
        if (v instanceof List) {
            List<Object> l = new ArrayList<Object>();
            for (Object x : (List<?>) v) l.add(out(x));
            return l;
        }
        return v;
    }

    /** Writes the changed fields; a new object gets objectId and createdAt. */
    static synchronized void save(AVObject o) throws AVException {
        Map<String, Object> w = new LinkedHashMap<String, Object>();
        for (String k : o.dirty) w.put(k, out(o.data.get(k)));
        Store s = get();
        Row r = s.row(o.cls, o.objectId);
        Date now = s.now();
        if (r == null) {
            r = new Row();
            r.id = o.objectId != null ? o.objectId : newId();
            r.c = now;
            LinkedHashMap<String, Row> t = s.tables.get(o.cls);
            if (t == null) s.tables.put(o.cls, t = new LinkedHashMap<String, Row>());
            t.put(r.id, r);
        }
        r.f.putAll(w);
        r.u = now;
        o.objectId = r.id;
        o.createdAt = r.c;
        o.updatedAt = r.u;
        o.dirty.clear();
    }

    static synchronized void fetch(AVObject o) throws AVException {
        Row r = get().row(o.cls, o.objectId);
        if (r == null) throw new AVException(101, "Object not found.");
        fill(o, r);
    }

    static int cmp(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            @SuppressWarnings("unchecked") int c = ((Comparable<Object>) a).compareTo(b);
            return c;
        }
        return 0;
    }

    /** Equality as queries see it: pointers by objectId, numbers by value, lists contain. */
    static boolean eq(Object s, Object v) {
        if (s instanceof List) {
            for (Object o : (List<?>) s) if (eq(o, v)) return true;
            return false;
        }
        if (v instanceof AVObject) v = ((AVObject) v).objectId;
        if (s instanceof Ptr) s = ((Ptr) s).id;
        if (s instanceof Number && v instanceof Number) return cmp(s, v) == 0;
        return s == null ? v == null : s.equals(v);
    }
}
