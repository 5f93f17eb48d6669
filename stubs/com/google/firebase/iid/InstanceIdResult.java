// Stand-in for Firebase Instance ID's result type (a cloud service that cannot be had here).
package com.google.firebase.iid;

public interface InstanceIdResult {
}
