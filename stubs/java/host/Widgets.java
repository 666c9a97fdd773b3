/*
 * Stand-in for the system's widget service, which Robolectric leaves out: the phone lists the
 * widget providers of the app's manifest (StreetModeWidget) with the sizes and resize mode of their
 * XML (dp in pixels), hands out widget ids, lets the launcher bind them (the user allowed it), asks
 * the provider for its views once a host shows a widget, and puts the views the provider sends
 * (AppWidgetManager.updateAppWidget, from any thread) into that host's view on the main thread, as
 * the system carries them to the launcher.
 * Set by @Config(shadows = {Widgets.Host.class, Widgets.Manager.class}) in the start.
 */
package host;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowAppWidgetManager;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class Widgets {
    private static final Map<Integer, AppWidgetHostView> SHOWN = new HashMap<>();
    private static int nextId;

    /** Lists the app's own widget providers, as the system reads them from its manifest. */
    public static void install(Context context) throws Exception {
        SHOWN.clear();
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        ShadowAppWidgetManager shadow = shadowOf(widgets);
        shadow.setAllowedToBindAppWidgets(true);
        for (ActivityInfo receiver : context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA).receivers) {
            if (receiver.metaData == null || !receiver.metaData.containsKey(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) continue;
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = new ComponentName(receiver.packageName, receiver.name);
            info.providerInfo = receiver;
            info.label = String.valueOf(receiver.loadLabel(context.getPackageManager()));
            try (XmlResourceParser xml = receiver.loadXmlMetaData(context.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) {
                while (xml.next() != XmlPullParser.START_TAG) continue;
                // The attributes in the order of their ids, as obtainAttributes takes them.
                TypedArray values = context.getResources().obtainAttributes(xml, new int[] {android.R.attr.minWidth,
                        android.R.attr.minHeight, android.R.attr.initialLayout, android.R.attr.resizeMode, android.R.attr.minResizeWidth,
                        android.R.attr.minResizeHeight, android.R.attr.maxResizeWidth, android.R.attr.maxResizeHeight,
                        android.R.attr.targetCellWidth, android.R.attr.targetCellHeight});
                info.minWidth = values.getDimensionPixelSize(0, 0);
                info.minHeight = values.getDimensionPixelSize(1, 0);
                info.initialLayout = values.getResourceId(2, 0);
                info.resizeMode = values.getInt(3, AppWidgetProviderInfo.RESIZE_NONE);
                info.minResizeWidth = values.getDimensionPixelSize(4, info.minWidth);
                info.minResizeHeight = values.getDimensionPixelSize(5, info.minHeight);
                info.maxResizeWidth = values.getDimensionPixelSize(6, 0);
                info.maxResizeHeight = values.getDimensionPixelSize(7, 0);
                info.targetCellWidth = values.getInt(8, 0);
                info.targetCellHeight = values.getInt(9, 0);
                values.recycle();
            }
            shadow.addInstalledProvider(info);
        }
    }

    @Implements(AppWidgetHost.class)
    public static class Host extends ShadowAppWidgetHost {
        @Implementation
        protected int allocateAppWidgetId() { return ++nextId; }

        @Implementation
        protected AppWidgetHostView createView(Context context, int id, AppWidgetProviderInfo info) {
            AppWidgetHostView view = super.createView(context, id, info);
            SHOWN.put(id, view);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(info.provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
            return view;
        }
    }

    @Implements(AppWidgetManager.class)
    public static class Manager extends ShadowAppWidgetManager {
        @Implementation
        protected boolean bindAppWidgetIdIfAllowed(int id, UserHandle user, ComponentName provider, Bundle options) {
            return bindAppWidgetIdIfAllowed(id, provider, options);
        }

        @Implementation
        protected void updateAppWidget(int id, RemoteViews views) {
            new Handler(Looper.getMainLooper()).post(() -> {
                super.updateAppWidget(id, views);
                AppWidgetHostView view = SHOWN.get(id);
                if (view != null) view.updateAppWidget(views);
            });
        }
    }
}
