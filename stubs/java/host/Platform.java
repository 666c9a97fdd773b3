/*
 * Android's parts that Robolectric leaves out of the panel's jobs: DevicePolicyManager's
 * getUserRestrictions(admin) answers with the restrictions the device owner set (Robolectric keeps
 * them in UserManager only), and install() gives the phone a default alarm sound to play and, for
 * the start, what provisioning and the GPS would give: -Dstandin.owner=true makes the app device
 * owner, -Dstandin.location=LAT,LNG is the GPS's last fix. Set by @Config(shadows =
 * Platform.class) in the start and the tests. Platform.Wallpaper keeps the wallpaper that the app
 * sets, in place of Robolectric's own WallpaperManager shadow, which needs Android 16's classes.
 * -Dstandin.fingerprint=true gives the phone a fingerprint sensor with an enrolled finger.
 */
package host;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.UserManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

@Implements(DevicePolicyManager.class)
public class Platform extends ShadowDevicePolicyManager {
    @Implementation
    protected Bundle getUserRestrictions(ComponentName admin) {
        return RuntimeEnvironment.getApplication().getSystemService(UserManager.class).getUserRestrictions();
    }

    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(30_000, 0));
        if (Boolean.getBoolean("standin.owner"))
            shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(
                    new ComponentName(app, "br.com.miririo.protecaopessoal.OwnerReceiver"));
        if (Boolean.getBoolean("standin.fingerprint")) {
            ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
            sensor.setIsHardwareDetected(true);
            sensor.setDefaultFingerprints(1);
        }
        String[] fix = System.getProperty("standin.location", "").split(",");
        if (fix.length == 2) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(fix[0]));
            location.setLongitude(Double.parseDouble(fix[1]));
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        }
    }

    @Implements(WallpaperManager.class)
    public static class Wallpaper {
        static Bitmap current;

        @Implementation
        protected int setBitmap(Bitmap image, Rect visibleCrop, boolean allowBackup, int which) {
            current = image.copy(Bitmap.Config.ARGB_8888, false);
            return 1;
        }
    }
}
