// Stand-in for the cloud backend SDK (com.avos.avoscloud.AVInstallation): this device's row of
// class `_Installation`, saved like any object.
package com.avos.avoscloud;

public class AVInstallation extends AVObject {
    private AVInstallation() {
        super("_Installation");
        put("installationId", Store.newId());
    }

    public static AVInstallation getCurrentInstallation() {
        synchronized (Store.class) {
            Store s = Store.get();
            if (s.inst == null) s.inst = new AVInstallation();
            return s.inst;
        }
    }
}
