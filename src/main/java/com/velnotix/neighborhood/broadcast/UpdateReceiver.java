package com.velnotix.neighborhood.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnotix.neighborhood.service.UpdateService;

/**
 * 更新广播接收器: splits the three broadcasts of UpdateService into their hooks.
 */

public abstract class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        switch (String.valueOf(intent.getAction())) {
            case UpdateService.BROADCAST_UPDATE_PROGRESS:
                onUpdateProgress(intent.getIntExtra("progress", 0), intent.getIntExtra("total_size", 0));
                break;
            case UpdateService.BROADCAST_UPDATE_FAILED:
                onUpdateFailed();
                break;
            case UpdateService.BROADCAST_CHECK_UPDATE_COMPLETED:
                onUpdateCompleted(intent.getBooleanExtra("result", false), intent.getStringExtra("content"));
                break;
        }
    }

    protected abstract void onUpdateProgress(int progress, int total);

    protected abstract void onUpdateFailed();

    protected abstract void onUpdateCompleted(boolean hasNewVersion, String versionInfo);
}
