/* Stand-in for Firebase Auth's enrolled second factor (see FirebaseAuth). */
package com.google.firebase.auth;

/**
 * Concrete here, and without Firebase's getEnrollmentTimestamp.
 */
public class MultiFactorInfo {
    private final String uid, factorId, displayName;

    MultiFactorInfo(String uid, String factorId, String displayName) {
        this.uid = uid;
        this.factorId = factorId;
        this.displayName = displayName;
    }

    public String getUid() { return uid; }

    public String getFactorId() { return factorId; }

    public String getDisplayName() { return displayName; }
}
