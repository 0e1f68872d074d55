// Stand-in for the cloud backend SDK (com.avos.avoscloud.AVUser): users are objects of class
// `_User`; the password is kept by the Store apart from the fields, so no query returns it.
package com.avos.avoscloud;

public class AVUser extends AVObject {
    private String password;

    public AVUser() {
        super("_User");
    }

    /** The user of the last sign up / log in (anonymous included), or null. */
    public static AVUser getCurrentUser() {
        return Store.get().user;
    }

    public static AVQuery<AVUser> getQuery() {
        return new AVQuery<AVUser>("_User");
    }

    public void setUsername(String username) { put("username", username); }

    public void setPassword(String password) { this.password = password; }

    public void setEmail(String email) { put("email", email); }

    public String getUsername() { return getString("username"); }

    public boolean isAnonymous() {
        synchronized (Store.class) {
            return objectId != null && Store.get().anon.contains(objectId);
        }
    }

    /** Saves a new user (a taken username is an AVException) and makes it the current user. */
    public void signUp() throws AVException {
        synchronized (Store.class) {
            String u = getUsername();
            if (u == null || u.length() == 0) throw new AVException(200, "Username is missing or empty.");
            if (password == null || password.length() == 0) throw new AVException(201, "Password is missing or empty.");
            if (find(u) != null) throw new AVException(202, "Username has already been taken.");
            save();
            Store s = Store.get();
            s.pw.put(objectId, password);
            s.user = this;
        }
    }

    public void signUpInBackground(SignUpCallback callback) {
        AVException x = null;
        try {
            signUp();
        } catch (AVException e) {
            x = e;
        }
        post(callback, null, x);
    }

    /** Unknown user or wrong password is an AVException; success returns a new current user. */
    public static AVUser logIn(String username, String password) throws AVException {
        synchronized (Store.class) {
            Store s = Store.get();
            Store.Row r = find(username);
            if (r == null) throw new AVException(211, "Could not find user.");
            if (password == null || !password.equals(s.pw.get(r.id)))
                throw new AVException(210, "The username and password mismatch.");
            AVUser user = new AVUser();
            Store.fill(user, r);
            s.user = user;
            return user;
        }
    }

    public static void logInInBackground(String username, String password, LogInCallback<AVUser> callback) {
        AVUser u = null;
        AVException x = null;
        try {
            u = logIn(username, password);
        } catch (AVException e) {
            x = e;
        }
        post(callback, u, x);
    }

    private static Store.Row find(String username) {
        for (Store.Row r : Store.get().rows("_User")) if (username != null && username.equals(r.f.get("username"))) return r;
        return null;
    }
}
