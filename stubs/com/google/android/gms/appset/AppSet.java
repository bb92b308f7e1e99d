// Stand-in for Play services' AppSet: hands out the app-set id client.
package com.google.android.gms.appset;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class AppSet {
    /**
     * Made at random once per process, so it changes on every run, unlike Play services' app-set
     * id, which persists.
     */
    private static final AppSetIdInfo APP_SET_ID_INFO = new AppSetIdInfo(UUID.randomUUID().toString(), AppSetIdInfo.SCOPE_APP);

    private AppSet() {
    }

    public static AppSetIdClient getClient(Context context) {
        return new AppSetIdClient() {
            @Override
            public Task<AppSetIdInfo> getAppSetIdInfo() {
                return Tasks.forResult(APP_SET_ID_INFO);
            }
        };
    }
}
