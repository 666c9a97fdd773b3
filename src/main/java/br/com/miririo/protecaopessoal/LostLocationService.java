/*
 * Reports the device location on a schedule while lost mode is tracking, running as a location
 * foreground service. A tick every 15 seconds on the main looper reads the lost-mode state and
 * starts listening 30 seconds before the stored nextLocationAttempt. It stops listening when the
 * next attempt is over 5 minutes away. When an attempt is due, it sends the recent best fix and
 * stores the next attempt time. onLocationChanged keeps the best acceptable fix in latest, and
 * sent holds the last reported one for judging movement. Ticks and location callbacks all run on
 * the main thread, so these fields are shared without locks.
 */
package br.com.miririo.protecaopessoal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;

/** Foreground service that reports the device location while lost mode is tracking. */
public final class LostLocationService extends Service implements LocationListener {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager manager;
    private Location latest;
    private Location sent;
    private boolean listening;
    /**
     * Keeps repeated onStartCommand calls from starting more than one tick loop.
     */
    private boolean scheduled;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!LostModeController.tracking(LostLocationService.this)) {
                stopSelf();
                return;
            }
            try {
                JSONObject state = LostModeController.read(LostLocationService.this);
                // Start listening 30 seconds before the next attempt so a fresh
                // fix is ready when it is due.
                long now = System.currentTimeMillis();
                // A missing value reads as 0, so listening starts at once and the first usable fix
                // is reported immediately.
                long scheduledAt = state.optLong("nextLocationAttempt");
                if (scheduledAt - now > 5 * 60_000 && listening) {
                    manager.removeUpdates(LostLocationService.this);
                    listening = false;
                }
                if (now >= scheduledAt - 30_000 && !listening) beginListening();
                // A due attempt is skipped until a fix under 120 seconds old exists, and it is
                // retried on the next tick.
                if (now >= scheduledAt && latest != null &&
                        SystemClock.elapsedRealtimeNanos() -
                            latest.getElapsedRealtimeNanos() <= 120_000_000_000L) {
                    // Movement counts when nothing was sent yet, or the shift exceeds max(25,
                    // accuracy), or speed is over 0.7. For example, a 30 m shift at 20 m accuracy
                    // is movement, but at 50 m accuracy it is not.
                    boolean moved = sent == null || latest.distanceTo(sent) >
                        Math.max(25f, latest.getAccuracy()) ||
                        (latest.hasSpeed() && latest.getSpeed() > .7F);
                    long interval = LocationQuality.interval(moved, latest.getAccuracy());
                    // The next attempt time is saved and sent is updated before reporting, so a
                    // failing report still waits a full interval.
                    state.put("nextLocationAttempt", now + interval);
                    LostModeController.save(LostLocationService.this, state);
                    sent = new Location(latest);
                    RemoteDeviceManager.reportLocation(LostLocationService.this,
                        state.optString("session"), new Location(latest), interval);
                }
            } catch (Exception ignored) {
                // JSON and reporting failures only update the status, and the loop keeps running.
                LostModeController.status(LostLocationService.this, "Aguardando localização ou conexão.");
            }
            // Reposts after failures too. The loop ends only when tracking stops or onDestroy
            // clears the handler.
            handler.postDelayed(this, 15_000);
        }
    };

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (!LostModeController.tracking(this)) { stopSelf(); return START_NOT_STICKY; }
        try {
            getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("lost-location", "Modo perdido",
                    NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(this, "lost-location")
                .setSmallIcon(R.drawable.ic_device_protection)
                .setContentTitle("All Cordless: localização ativa")
                .setContentText("Posição enviada ao painel do proprietário. Toque para abrir o app.")
                .setContentIntent(PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true).build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(899, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(899, notification);
            if (!scheduled) { scheduled = true; handler.post(tick); }
            // After a sticky restart the intent may be null, which is fine because only the
            // tracking flag is checked.
            return START_STICKY;
        } catch (Exception e) {
            LostModeController.status(this, "Localização indisponível: verifique permissões e sinal.");
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    /**
     * Registers with every provider that exists and is enabled, not just the first. Each
     * provider's cached fix goes through onLocationChanged, so a recent one can be used at once.
     * If none accepts, listening stays false and the next tick tries again.
     */
    private void beginListening() {
        manager = getSystemService(LocationManager.class);
        // Providers are tried in order: GPS, network, then fused.
        boolean available = false;
        for (String provider : new String[] {
                LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.FUSED_PROVIDER }) {
            try {
                if (!manager.getAllProviders().contains(provider) ||
                        !manager.isProviderEnabled(provider)) continue;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Asks for an update every 30 seconds, but no more often than every 15.
                    LocationRequest request = new LocationRequest.Builder(30_000)
                        .setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
                        .setMinUpdateIntervalMillis(15_000).build();
                    manager.requestLocationUpdates(provider, request, getMainExecutor(), this);
                } else manager.requestLocationUpdates(provider, 30_000, 0, this,
                    Looper.getMainLooper());
                available = true;
                try {
                    Location cached = manager.getLastKnownLocation(provider);
                    if (cached != null) onLocationChanged(cached);
                } catch (IllegalArgumentException | SecurityException ignored) {}
            } catch (IllegalArgumentException | SecurityException ignored) {}
        }
        if (!available) {
            LostModeController.status(this, "Aguardando um provedor de localização.");
            return;
        }
        listening = true;
    }
    @Override public void onLocationChanged(Location location) {
        // Uses elapsed realtime so wall-clock changes do not affect age. A negative age means a
        // timestamp ahead of now, which is rejected.
        long age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        if (age < 0 || age > 120_000_000_000L || !location.hasAccuracy() ||
                !Float.isFinite(location.getAccuracy()) || location.getAccuracy() < 0) return;
        if (latest == null || LocationQuality.better(location.getElapsedRealtimeNanos(),
                location.getAccuracy(), latest.getElapsedRealtimeNanos(), latest.getAccuracy(),
                SystemClock.elapsedRealtimeNanos())) latest = new Location(location);
    }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onDestroy() {
        // Removes the pending tick so no report runs after the service stops.
        handler.removeCallbacksAndMessages(null);
        if (manager != null) manager.removeUpdates(this);
        stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent) { return null; }
}
