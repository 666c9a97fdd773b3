/*
 * Keeps a 90-second access window that authorize opens and revoke closes; allowed also needs the
 * caller's active flag.
 */
package br.com.miririo.protecaopessoal;

final class StreetKeyAccess {
    private long expiresAt;

    synchronized void authorize(long now) {
        expiresAt = now + 90_000L;
    }

    synchronized void revoke() {
        expiresAt = 0L;
    }

    synchronized boolean allowed(long now, boolean active) {
        return active && expiresAt > 0L && now < expiresAt;
    }
}
