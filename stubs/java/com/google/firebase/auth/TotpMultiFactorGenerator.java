/* Stand-in for Firebase Auth's TOTP second factor (see FirebaseAuth). */
package com.google.firebase.auth;

/**
 * Only the sign-in assertion; Firebase's also generates TOTP secrets for enrollment.
 */
public class TotpMultiFactorGenerator {
    public static final String FACTOR_ID = "totp";

    public static MultiFactorAssertion getAssertionForSignIn(String enrollmentId, String oneTimePassword) {
        return new MultiFactorAssertion() {
            @Override String factorUid() { return enrollmentId; }

            @Override String code() { return oneTimePassword; }
        };
    }
}
