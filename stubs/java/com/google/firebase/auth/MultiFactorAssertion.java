/* Stand-in for Firebase Auth's second-factor answer (see FirebaseAuth). */
package com.google.firebase.auth;

public abstract class MultiFactorAssertion {
    abstract String factorUid();

    abstract String code();
}
