/*
 * Handles the completion of a task that stops a remote display session on
 * CastRemoteDisplayLocalService. It logs whether the task succeeded, and on failure reports status
 * 2202 to callbacks. In both cases it then passes null to the service's access$9600 helper.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class zzaa implements OnCompleteListener<Void> {
    private CastRemoteDisplayLocalService zzevk;

    zzaa(CastRemoteDisplayLocalService castRemoteDisplayLocalService) {
        this.zzevk = castRemoteDisplayLocalService;
    }

    @Override
    public final void onComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            this.zzevk.zzeb("remote display stopped");
        } else {
            this.zzevk.zzeb("Unable to stop the remote display, result unsuccessful");
            // zzeuw.get() can return null, so the error reaches callbacks only when a callback
            // object is present.
            if (this.zzevk.zzeuw.get() != null) {
                ((CastRemoteDisplayLocalService.Callbacks) this.zzevk.zzeuw.get()).onRemoteDisplaySessionError(new Status(2202));
            }
        }
        CastRemoteDisplayLocalService.access$9600(this.zzevk, null);
    }
}
