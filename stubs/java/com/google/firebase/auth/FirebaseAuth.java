/*
 * Stand-in for Firebase Auth (Google's sign-in service, not to be had here). It holds the
 * accounts listed in stubs/resources/stand-in/accounts.txt, checks their password and, for
 * accounts with an authenticator, the TOTP code (RFC 6238), and hands out ID tokens that the
 * stand-in panel verifies. Only the members the app calls.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import host.Accounts;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private volatile FirebaseUser current;

    public static FirebaseAuth getInstance() { return INSTANCE; }

    public FirebaseUser getCurrentUser() { return current; }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Accounts.Account account = Accounts.find(email);
        if (account == null || !account.password.equals(password))
            return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD", "Invalid credentials."));
        if (account.totpSecret != null)
            return Tasks.forException(new FirebaseAuthMultiFactorException(new MultiFactorResolver(this, account)));
        return signedIn(account);
    }

    Task<AuthResult> signedIn(Accounts.Account account) {
        FirebaseUser user = new FirebaseUser(account.email);
        current = user;
        return Tasks.forResult(() -> user);
    }

    public void signOut() { current = null; }
}
