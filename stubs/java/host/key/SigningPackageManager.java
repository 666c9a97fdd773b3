/*
 * Stand-in for the part of Android's package manager that Robolectric lacks:
 * PackageManager.hasSigningCertificate(packageName, certificate, type), which tells whether an
 * installed package is signed with that certificate (given whole, or as its SHA-256 with
 * CERT_INPUT_SHA256). It compares with the signatures of the package as installed
 * (ShadowPackageManager.installPackage). Set by @Config(shadows = SigningPackageManager.class).
 */
package host.key;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.security.MessageDigest;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SigningPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type) {
        try {
            Signature[] signatures = RuntimeEnvironment.getApplication().getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : signatures == null ? new Signature[0] : signatures) {
                byte[] value = type == PackageManager.CERT_INPUT_SHA256
                        ? MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()) : signature.toByteArray();
                if (MessageDigest.isEqual(value, certificate)) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }
}
