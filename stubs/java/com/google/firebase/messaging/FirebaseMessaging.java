/*
 * Stand-in for Firebase Cloud Messaging (Google's push service, not to be had here): the push
 * token of this install. host.Push delivers the stand-in panel's messages to the app's
 * MESSAGING_EVENT service, as the push service would.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private volatile String token;

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() {
        synchronized (this) {
            if (token == null) {
                byte[] random = new byte[24];
                new SecureRandom().nextBytes(random);
                StringBuilder text = new StringBuilder("push-");
                for (byte b : random) text.append(String.format("%02x", b));
                token = text.toString();
            }
            return Tasks.forResult(token);
        }
    }
}
