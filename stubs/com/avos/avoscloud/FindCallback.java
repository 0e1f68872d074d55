// Stand-in for the cloud backend SDK (com.avos.avoscloud.FindCallback): its done() is called later on the main looper.
package com.avos.avoscloud;

import java.util.List;

public abstract class FindCallback<T extends AVObject> {
    public abstract void done(List<T> objects, AVException e);
}
