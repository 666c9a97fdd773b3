/*
 * Stand-in for the phone's other apps (Robolectric's package manager starts empty): the start
 * installs a few launchable apps, each with one MAIN/LAUNCHER activity, as a phone lists them,
 * and the phone's own home screen (MAIN/HOME), which the app's launcher stands in front of.
 */
package host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

final class Phone {
    private static final String[][] APPS = {
            {"com.google.android.dialer", "Telefone"},
            {"com.google.android.apps.messaging", "Mensagens"},
            {"com.sec.android.app.camera", "Câmera"},
            {"com.android.chrome", "Chrome"},
            {"com.example.agenda", "Agenda"},
            {"com.example.banco", "Banco"},
            {"com.example.notas", "Notas"},
            {"com.example.fotos", "Fotos"},
            {"com.sec.android.app.launcher", "Tela inicial", Intent.CATEGORY_HOME},
    };

    static void installApps(Context context) {
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        for (String[] app : APPS) {
            PackageInfo info = new PackageInfo();
            info.packageName = app[0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app[0];
            info.applicationInfo.nonLocalizedLabel = app[1];
            packages.installPackage(info);
            ActivityInfo main = new ActivityInfo();
            main.packageName = app[0];
            main.name = app[0] + ".Main";
            main.exported = true;
            main.applicationInfo = info.applicationInfo;
            packages.addOrUpdateActivity(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(app.length > 2 ? app[2] : Intent.CATEGORY_LAUNCHER);
            if (app.length > 2) filter.addCategory(Intent.CATEGORY_DEFAULT);
            packages.addIntentFilterForActivity(new ComponentName(app[0], main.name), filter);
        }
    }
}
