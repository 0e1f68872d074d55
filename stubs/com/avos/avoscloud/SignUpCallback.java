// Stand-in for the cloud backend SDK (com.avos.avoscloud.SignUpCallback): its done() is called later on the main looper.
package com.avos.avoscloud;

public abstract class SignUpCallback {
    public abstract void done(AVException e);
}
