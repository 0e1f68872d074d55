// Stand-in for the cloud backend SDK (com.avos.avoscloud.GetCallback): its done() is called later on the main looper.
package com.avos.avoscloud;

public abstract class GetCallback<T extends AVObject> {
    public abstract void done(T object, AVException e);
}
