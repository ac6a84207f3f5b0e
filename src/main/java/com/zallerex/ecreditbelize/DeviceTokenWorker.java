/*
 * WorkManager job that refreshes app state in the background and always reports success with empty
 * output. Loaded state with a nonzero user gets updateOsDeviceToken; loaded state with user 0 is
 * marked unloaded and, like unloaded state, goes through checkInitVars.
 */
package com.zallerex.ecreditbelize;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class DeviceTokenWorker  extends Worker {

    TanaGlobal tanaGlobal;

    public DeviceTokenWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        tanaGlobal = (TanaGlobal) getApplicationContext();

        if (tanaGlobal.loaded) {
            if (tanaGlobal.userId == 0) {
                tanaGlobal.loaded = false;
                tanaGlobal.checkInitVars();
            } else {
                tanaGlobal.updateOsDeviceToken(null);
            }
        } else {
            tanaGlobal.checkInitVars();
        }

        Data outputData = new Data.Builder().build();
        return Result.success(outputData);
    }
}
