// Stand-in for the cloud backend SDK (com.avos.avoscloud.RefreshCallback): its done() is called later on the main looper.
package com.avos.avoscloud;

public abstract class RefreshCallback<T extends AVObject> {
    public abstract void done(T object, AVException e);
}
