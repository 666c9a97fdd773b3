/* Stand-in for Firebase Auth's signed-in user (see FirebaseAuth). */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import host.Accounts;

public class FirebaseUser {
    private final String email;

    FirebaseUser(String email) { this.email = email; }

    public String getEmail() { return email; }

    /**
     * Ignores forceRefresh, which makes Firebase Auth fetch a new token.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (Accounts.find(email) == null)
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "The account is gone."));
        return Tasks.forResult(new GetTokenResult(Accounts.idToken(email)));
    }
}
