/* Stand-in for Firebase Auth's second-factor step (see FirebaseAuth): checks the TOTP code. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import host.Accounts;

import java.util.Collections;
import java.util.List;

public class MultiFactorResolver {
    private final FirebaseAuth auth;
    private final Accounts.Account account;

    MultiFactorResolver(FirebaseAuth auth, Accounts.Account account) {
        this.auth = auth;
        this.account = account;
    }

    public List<MultiFactorInfo> getHints() {
        // Always gives one TOTP hint, where Firebase Auth lists every enrolled factor.
        return Collections.singletonList(new MultiFactorInfo(account.factorUid(), TotpMultiFactorGenerator.FACTOR_ID, account.factorName));
    }

    public Task<AuthResult> resolveSignIn(MultiFactorAssertion assertion) {
        if (!account.factorUid().equals(assertion.factorUid()) || !Accounts.totpMatches(account.totpSecret, assertion.code(), System.currentTimeMillis()))
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_VERIFICATION_CODE", "Wrong code."));
        return auth.signedIn(account);
    }
}
