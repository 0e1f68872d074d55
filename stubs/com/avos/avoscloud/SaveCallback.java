// Stand-in for the cloud backend SDK (com.avos.avoscloud.SaveCallback): its done() is called later on the main looper.
package com.avos.avoscloud;

public abstract class SaveCallback {
    public abstract void done(AVException e);
}
