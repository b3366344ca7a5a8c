// Stand-in for Play services' CastRemoteDisplayLocalService: only the members that zzaa.java and zzy.java
// (unused, first commit) name, with no behaviour.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;

public class CastRemoteDisplayLocalService {

    public interface Callbacks {
        void onRemoteDisplaySessionError(Status status);
    }

    public static final class NotificationSettings {
    }

    final WeakReference<Callbacks> zzeuw = new WeakReference<>(null);

    void zzeb(String message) {
    }

    static void access$9600(CastRemoteDisplayLocalService service, Object value) {
    }

    static void access$8700(CastRemoteDisplayLocalService service, NotificationSettings settings) {
    }
}
