// Stand-in for the cloud backend SDK (com.avos.avoscloud.AVStatus): a status is an object of
// class `_Status` holding its data and `source` (the sender). Sending it to followers appends its
// id to the TIMELINE inbox of every follower of the sender (rows of class `_Follower`: `user` is
// followed by `follower`); each inbox numbers its messages 1, 2, 3...
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Map;

public class AVStatus extends AVObject {
    public enum INBOX_TYPE {
        TIMELINE("default");

        private final String type;

        INBOX_TYPE(String type) { this.type = type; }

        @Override
        public String toString() { return type; }
    }

    long messageId;

    public AVStatus() {
        super("_Status");
    }

    public void setData(Map<String, Object> data) {
        for (Map.Entry<String, Object> e : data.entrySet()) put(e.getKey(), e.getValue());
    }

    public long getMessageId() { return messageId; }

    public static AVStatusQuery inboxQuery(AVUser owner, String inboxType) {
        return new AVStatusQuery(owner, inboxType);
    }

    public static void sendStatusToFollowersInBackgroud(AVStatus status, SaveCallback callback) {
        AVException x = null;
        synchronized (Store.class) {
            try {
                AVUser me = AVUser.getCurrentUser();
                if (me == null) throw new AVException(206, "No current user.");
                status.put("source", me);
                status.save();
                AVQuery<AVObject> q = new AVQuery<AVObject>("_Follower");
                q.whereEqualTo("user", me);
                Store s = Store.get();
                for (AVObject f : q.find()) {
                    AVObject follower = f.getAVObject("follower");
                    if (follower == null) continue;
                    String box = follower.objectId + "/" + INBOX_TYPE.TIMELINE;
                    if (!s.inbox.containsKey(box)) s.inbox.put(box, new ArrayList<String>());
                    s.inbox.get(box).add(status.objectId);
                }
            } catch (AVException e) {
                x = e;
            }
        }
        post(callback, null, x);
    }
}
