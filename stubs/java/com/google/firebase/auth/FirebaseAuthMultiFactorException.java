/* Stand-in for Firebase Auth's "second factor needed" error (see FirebaseAuth). */
package com.google.firebase.auth;

public class FirebaseAuthMultiFactorException extends FirebaseAuthException {
    private final MultiFactorResolver resolver;

    FirebaseAuthMultiFactorException(MultiFactorResolver resolver) {
        super("ERROR_MULTI_FACTOR_AUTH_REQUIRED", "A second factor is needed.");
        this.resolver = resolver;
    }

    public MultiFactorResolver getResolver() { return resolver; }
}
