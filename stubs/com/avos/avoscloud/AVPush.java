// Stand-in for the cloud backend SDK (com.avos.avoscloud.AVPush): sending records the push as a
// row of class `_Push` with the fields `channel` and `message`.
package com.avos.avoscloud;

public class AVPush {
    private final AVObject push = new AVObject("_Push");

    public void setChannel(String channel) { push.put("channel", channel); }

    public void setMessage(String message) { push.put("message", message); }

    public void sendInBackground() { push.saveInBackground(); }
}
