// Stand-in for the cloud backend SDK (com.avos.avoscloud.LogInCallback): its done() is called later on the main looper.
package com.avos.avoscloud;

public abstract class LogInCallback<T extends AVUser> {
    public abstract void done(T user, AVException e);
}
