// Stand-in for the cloud backend SDK (com.avos.avoscloud.AVStatusQuery): reads one user's inbox,
// newest (highest messageId) first.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.List;

public class AVStatusQuery {
    private final String box;
    private int limit = 100;
    private long maxId;

    AVStatusQuery(AVUser owner, String inboxType) {
        box = (owner == null ? null : owner.objectId) + "/" + inboxType;
    }

    public void setLimit(int limit) { this.limit = limit; }

    /** Only messages with a smaller messageId. */
    public void setMaxId(long maxId) { this.maxId = maxId; }

    /** Accepted: inbox results always come newest first. */
    public void orderByDescending(String key) { }

    public List<AVStatus> find() throws AVException {
        synchronized (Store.class) {
            Store s = Store.get();
            List<AVStatus> out = new ArrayList<AVStatus>();
            List<String> ids = s.inbox.get(box);
            for (int i = ids == null ? 0 : ids.size(); i > 0 && out.size() < limit; i--) {
                Store.Row r = s.row("_Status", ids.get(i - 1));
                if (r == null || (maxId > 0 && i >= maxId)) continue;
                AVStatus st = new AVStatus();
                Store.fill(st, r);
                st.messageId = i;
                out.add(st);
            }
            return out;
        }
    }
}
