/*
 * Decides whether a new location fix replaces the current one, and how long to wait between
 * reports.
 */
package br.com.miririo.protecaopessoal;

final class LocationQuality {
    static boolean better(long newNanos, float newAccuracy, long oldNanos,
            float oldAccuracy, long nowNanos) {
        if (newNanos <= oldNanos || newNanos > nowNanos ||
                nowNanos - newNanos > 120_000_000_000L ||
                !Float.isFinite(newAccuracy) || newAccuracy < 0) {
            return false;
        }
        if (nowNanos - oldNanos > 60_000_000_000L) return true;
        // Within a minute, the new fix may be less accurate by max(10, 20%): an old fix at 30
        // allows 40.
        return newAccuracy <= oldAccuracy + Math.max(10F, oldAccuracy * .20F);
    }

    static long interval(boolean moving, float accuracy) {
        return moving || accuracy > 100F ? 60_000L : 300_000L;
    }
}
