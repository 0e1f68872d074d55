// Stand-in for the cloud backend SDK (com.avos.avoscloud.AVOSCloud). The backend is in-process:
// its store, files and current user live as long as the Application. initialize binds it to
// context.getApplicationContext(): the same Application keeps everything; another Application
// (a new process; Robolectric makes one per test) starts with an empty backend. Before any
// initialize the backend works too (bound to the running Application, if any).
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {
    public static void initialize(Context context, String applicationId, String clientKey) {
        Store.init(context.getApplicationContext());
        try {
            AVFile.server();
        } catch (AVException e) {
            // retried (and reported) at the first file save
        }
    }
}
