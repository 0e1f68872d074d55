// Stand-in for the cloud backend SDK (com.avos.avoscloud.AVAnonymousUtils): anonymous log in.
package com.avos.avoscloud;

public class AVAnonymousUtils {
    /** Creates a new anonymous user (random username, no password) and makes it current. */
    public static void logIn(LogInCallback<AVUser> callback) {
        AVUser u = new AVUser();
        AVException x = null;
        synchronized (Store.class) {
            u.setUsername(Store.newId());
            try {
                u.save();
                Store s = Store.get();
                s.anon.add(u.objectId);
                s.user = u;
            } catch (AVException e) {
                x = e;
            }
        }
        AVObject.post(callback, x == null ? u : null, x);
    }
}
