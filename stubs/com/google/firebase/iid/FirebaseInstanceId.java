// Stand-in for Firebase Instance ID (firebase-iid): the real library gets its token from Google's servers, which this build must not call; this one makes a token on the device.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    /**
     * A new id and token are made in each process, whereas the library keeps them across app
     * launches.
     */
    private final InstanceIdResult result = new InstanceIdResult(UUID.randomUUID().toString(),
            "device-" + UUID.randomUUID());

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(result);
    }
}
