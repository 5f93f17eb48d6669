// Stand-in for Firebase Instance ID (a cloud service that cannot be had here): there is no
// service to issue an id, so the task it answers always fails.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Task.forException(new IllegalStateException("No Firebase service on this device"));
    }
}
