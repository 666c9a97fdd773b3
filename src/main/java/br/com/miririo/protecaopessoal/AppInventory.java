/*
 * Builds JSON descriptions of apps. collect merges every launcher-visible package with the
 * packages SecurePrefs records as hidden and emits one object per package, except this app.
 * collectOne emits the same shape for a single package, wrapped in a one-element array. Each
 * object holds the package name, whether LostModeController allows hiding it, a label, the
 * PolicyController mode mapped to a string, and a 64x64 PNG icon as a data URL.
 */
package br.com.miririo.protecaopessoal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppInventory {
    private AppInventory() {}

    static JSONArray collect(Context context) throws Exception {
        PackageManager packages = context.getPackageManager();
        // TreeMap removes duplicate packages that have several launcher activities, keeping the
        // last label. It also orders the output by package name. Hidden entries added later
        // overwrite launcher labels.
        Map<String, String> visible = new TreeMap<>();
        for (ResolveInfo info : packages.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                PackageManager.MATCH_ALL)) {
            if (info.activityInfo != null) {
                visible.put(info.activityInfo.packageName, info.loadLabel(packages).toString());
            }
        }
        // Hidden packages are added even when they have no launcher entry, labelled through
        // label().
        for (String packageName : SecurePrefs.hiddenPackages(context)) {
            visible.put(packageName, label(context, packageName));
        }

        JSONArray apps = new JSONArray();
        for (Map.Entry<String, String> entry : visible.entrySet()) {
            // This app itself is left out of the inventory.
            if (entry.getKey().equals(context.getPackageName())) continue;
            JSONObject app = new JSONObject();
            app.put("packageName", entry.getKey());
            app.put("lostModeHideAllowed", LostModeController.canHideApp(context, entry.getKey()));
            app.put("label", entry.getValue());
            PolicyController.AppMode mode = PolicyController.getAppMode(context, entry.getKey());
            // STRONG maps to "hidden" and DISCREET to "discreet". Any other mode, including null,
            // maps to "visible".
            app.put("mode", mode == PolicyController.AppMode.STRONG ? "hidden"
                    : mode == PolicyController.AppMode.DISCREET ? "discreet" : "visible");
            app.put("icon", icon(context, entry.getKey()));
            apps.put(app);
        }
        return apps;
    }

    static JSONArray collectOne(Context context, String packageName) throws Exception {
        JSONObject app = new JSONObject();
        app.put("packageName", packageName);
        app.put("lostModeHideAllowed", LostModeController.canHideApp(context, packageName));
        app.put("label", label(context, packageName));
        PolicyController.AppMode mode = PolicyController.getAppMode(context, packageName);
        app.put("mode", mode == PolicyController.AppMode.STRONG ? "hidden"
                : mode == PolicyController.AppMode.DISCREET ? "discreet" : "visible");
        app.put("icon", icon(context, packageName));
        return new JSONArray().put(app);
    }

    static String label(Context context, String packageName) {
        // A null package gets a generic label rather than failing the lookup.
        if (packageName == null) return "Aplicativo";
        try {
            ApplicationInfo target = context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.MATCH_UNINSTALLED_PACKAGES);
            return context.getPackageManager().getApplicationLabel(target).toString();
        } catch (Exception ignored) { return SecurePrefs.hiddenLabel(context, packageName); }
    }

    private static String icon(Context context, String packageName) {
        try {
            Drawable drawable = context.getPackageManager().getApplicationIcon(packageName);
            // Every icon is drawn into a fixed 64x64 bitmap whatever its own size. PNG is
            // lossless, so the quality value 85 does not change the output.
            Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, 64, 64);
            drawable.draw(canvas);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, output);
            // Recycled after compress, since the bytes are already in the output stream.
            bitmap.recycle();
            return "data:image/png;base64,"
                    + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } catch (Exception ignored) { return ""; }
    }
}
