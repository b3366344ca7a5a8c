/*
 * Runnable that calls the service's access$8700 helper with the NotificationSettings captured at
 * construction, so the work runs on whichever thread executes it.
 */
package com.google.android.gms.cast;

final class zzy implements Runnable {
    private CastRemoteDisplayLocalService zzevk;
    private CastRemoteDisplayLocalService.NotificationSettings zzevn;

    zzy(CastRemoteDisplayLocalService castRemoteDisplayLocalService, CastRemoteDisplayLocalService.NotificationSettings notificationSettings) {
        this.zzevk = castRemoteDisplayLocalService;
        this.zzevn = notificationSettings;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.access$8700(this.zzevk, this.zzevn);
    }
}
