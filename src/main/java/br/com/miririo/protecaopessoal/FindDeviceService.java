/*
 * Plays a looping alarm sound with vibration for at most 30 seconds as a foreground service, and
 * lets a caller on another thread wait to learn whether it started. request starts the service and
 * blocks on the shared pending future, which onStartCommand completes through report.
 * onStartCommand raises the alarm stream volume after saving the old and new levels in
 * preferences. onDestroy releases the player, vibration and audio focus, then calls restoreVolume
 * to put the volume back. The service ends on the 30-second timer, the notification's stop action,
 * loss of audio focus, a player error, or request with enabled false.
 */
package br.com.miririo.protecaopessoal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public final class FindDeviceService extends Service {
    private static final String CHANNEL = "device-finder";
    private static final int ID = 900;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Vibrator vibrator;
    private AudioManager audio;
    private AudioFocusRequest focus;
    /**
     * Posted for 30 seconds once playback starts and removed in onDestroy, so an earlier stop
     * cannot leave a stale timer.
     */
    private final Runnable stop = () -> stopSelf();
    /**
     * Only the future of the most recent request is held, and it is cleared when request returns,
     * so a report made after that is dropped.
     */
    private static volatile CompletableFuture<PolicyController.PolicyResult> pending;

    /**
     * Synchronized so only one caller waits at a time. It waits up to 8 seconds for
     * onStartCommand's report, and a timeout, interruption or start failure stops the service and
     * returns a failure result. onStartCommand runs on the main thread, so calling this there
     * would block until the timeout.
     */
    static synchronized PolicyController.PolicyResult request(Context c, boolean enabled) {
        Intent i = new Intent(c, FindDeviceService.class);
        if (!enabled) { c.stopService(i); return new PolicyController.PolicyResult(true, "Sinal interrompido."); }
        CompletableFuture<PolicyController.PolicyResult> result = new CompletableFuture<>();
        pending = result;
        try { c.startForegroundService(i); return result.get(8, TimeUnit.SECONDS); } catch (Exception e) { c.stopService(i); return new PolicyController.PolicyResult(false, "Não foi possível iniciar o sinal. Verifique as permissões de áudio do aparelho."); } finally { pending = null; }
    }
    /**
     * Does nothing when no request is waiting, such as a restart or a second start after the
     * caller gave up.
     */
    private void report(boolean ok, String m) { CompletableFuture<PolicyController.PolicyResult> r = pending; if (r != null) r.complete(new PolicyController.PolicyResult(ok, m)); }
    /**
     * Resets the alarm volume only if it still equals the level this service set, so a level the
     * user changed meanwhile is kept. The saved pair is cleared either way. For example, with
     * before 3 and raised 6, a stream at 6 goes back to 3, but a stream at 4 is left alone.
     */
    static void restoreVolume(Context c) {
        SharedPreferences p = c.getSharedPreferences("finder_volume", MODE_PRIVATE);
        if (!p.contains("before")) return;
        try {
            AudioManager audio = c.getSystemService(AudioManager.class);
            if (audio.getStreamVolume(AudioManager.STREAM_ALARM) == p.getInt("raised", -1)) audio.setStreamVolume(AudioManager.STREAM_ALARM, p.getInt("before", 0), 0);
            p.edit().clear().commit();
        } catch (RuntimeException ignored) {}
    }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, the notification's stop action or an unlinked device all end the service,
        // and any waiting request gets a failure result.
        if (intent == null || "stop".equals(intent.getAction()) || !SecurePrefs.isRemoteLinked(this)) { report(false, "Aparelho desvinculado."); stopSelf(); return START_NOT_STICKY; }
        try {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL, "Localizar aparelho", NotificationManager.IMPORTANCE_LOW));
            PendingIntent stopIntent = PendingIntent.getService(this, 900, new Intent(this, FindDeviceService.class).setAction("stop"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_device_protection).setContentTitle("Localizar aparelho").setContentText("Sinal por até 30 segundos").setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "Parar", stopIntent).build()).build();
            // startForeground runs before the already-playing check, so every start made through
            // startForegroundService is promoted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(ID, notification);
            // A repeated start while the sound plays reports success but does not restart the
            // sound or the 30-second timer.
            if (player != null) { report(true, "O sinal já está tocando; ele termina automaticamente."); return START_NOT_STICKY; }
            audio = getSystemService(AudioManager.class);
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            // Transient focus is requested, and losing it, even briefly, ends the service.
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(attributes).setOnAudioFocusChangeListener(change -> { if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) stopSelf(); }, handler).build();
            if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) throw new IllegalStateException("Audio focus unavailable");
            int before = audio.getStreamVolume(AudioManager.STREAM_ALARM);
            int maximum = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            // Targets 85% of the maximum but never lowers the current volume, with a floor of 1.
            // For example, with maximum 7 the target is round(5.95) = 6, so before 3 gives 6 and
            // before 7 stays 7.
            int raised = Math.max(before, Math.max(1, Math.round(maximum * .85f)));
            // The levels are committed before the volume changes, so restoreVolume always has the
            // pair it compares against. If saving fails, the volume is never touched.
            if (!getSharedPreferences("finder_volume", MODE_PRIVATE).edit().putInt("before", before).putInt("raised", raised).commit()) throw new IllegalStateException("Cannot preserve volume");
            audio.setStreamVolume(AudioManager.STREAM_ALARM, raised, 0);
            player = new MediaPlayer(); player.setAudioAttributes(attributes);
            // Falls back to the system default alarm URI when no alarm tone is set.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
            if (sound == null) sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            player.setDataSource(this, sound); player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK); player.setLooping(true);
            player.setOnCompletionListener(m -> stopSelf());
            player.setOnErrorListener((m, w, e) -> { stopSelf(); return true; });
            player.prepare(); player.start();
            vibrator = getSystemService(Vibrator.class);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Timings alternate off and on, starting with an initial 0 ms off. The 60 segments
                // of 500 ms give 30 on/off pulses totaling 30 seconds, matching the stop timer,
                // and -1 means no repeat.
                long[] pattern = new long[61]; pattern[0] = 0; for (int i = 1; i < pattern.length; i++) pattern[i] = 500;
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1), attributes);
            }
            handler.postDelayed(stop, 30_000); report(true, "Sinal iniciado por até 30 segundos.");
        } catch (Exception e) { report(false, "Não foi possível tocar o sinal. Verifique o áudio e o modo Não Perturbe."); stopSelf(); }
        return START_NOT_STICKY;
    }
    @Override public void onDestroy() {
        handler.removeCallbacks(stop);
        if (player != null) { player.release(); player = null; }
        // Each release is guarded because onDestroy can run after a failure at any step of
        // onStartCommand.
        if (vibrator != null) vibrator.cancel(); if (audio != null && focus != null) audio.abandonAudioFocusRequest(focus);
        restoreVolume(this);
        stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent) { return null; }
}
