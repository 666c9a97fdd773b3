/*
 * Maps each of two accepted caller packages to its pinned SHA-256 certificate fingerprints.
 * knownPackage filters by name only; accepts also requires a fingerprint match and returns false
 * for any other package.
 */
package br.com.miririo.protecaopessoal;

/** Certificate pinning for App Flip callers. */
final class AppFlipCallers {
    private AppFlipCallers() {}

    static boolean knownPackage(String packageName) {
        return "com.google.android.googlequicksearchbox".equals(packageName)
                || "com.google.android.apps.chromecast.app".equals(packageName);
    }

    /**
     * The fingerprint must be uppercase hex with no separators, as AppFlipActivity builds it. The
     * second package accepts either of two fingerprints.
     */
    static boolean accepts(String packageName, String certificateSha256) {
        if ("com.google.android.googlequicksearchbox".equals(packageName)) {
            return "F0FD6C5B410F25CB25C3B53346C8972FAE30F8EE7411DF910480AD6B2D60DB83"
                    .equals(certificateSha256);
        }
        if ("com.google.android.apps.chromecast.app".equals(packageName)) {
            return "5AAD2BEE6DB95D17E05A08D7D1E64C10A1511879154483916B6AE6C7FD9CB0C6"
                    .equals(certificateSha256)
                    || "3D7A1223019AA39D9EA0E3436AB7C0896BFB4FB679F4DE5FE7C23F326C8F994A"
                    .equals(certificateSha256);
        }
        return false;
    }
}
