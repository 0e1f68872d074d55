// Stand-in for the cloud backend SDK (com.avos.avoscloud.CountCallback): its done() is called later on the main looper.
package com.avos.avoscloud;

public abstract class CountCallback {
    public abstract void done(int count, AVException e);
}
