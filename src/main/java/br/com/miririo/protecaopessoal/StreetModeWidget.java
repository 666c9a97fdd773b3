/*
 * Home-screen widget with one button that switches street mode on and shows whether it is on or
 * being switched on. Every redraw goes through onUpdate, which syncs the NFC aliases and rebuilds
 * each widget from StreetModeController.active and the shared activating flag; refresh runs that
 * redraw for all placed widgets. A tap arrives as the ACTIVATE broadcast, which claims activating,
 * fetches the profile from RemoteDeviceManager, applies it on a worker thread and reports back on
 * the main thread. An 8-second timeout races that answer, and the finished flag lets only one path
 * end the broadcast.
 */
package br.com.miririo.protecaopessoal;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicBoolean;

public final class StreetModeWidget extends AppWidgetProvider {
    private static final String ACTIVATE = "br.com.miririo.protecaopessoal.ACTIVATE_STREET_WIDGET";
    /**
     * Static so every provider instance shares it, including those created by refresh; it stays
     * true from a claimed tap until one completion path clears it.
     */
    private static final AtomicBoolean activating = new AtomicBoolean();

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        StreetNfcDispatch.sync(context);
        boolean active = StreetModeController.active(context);
        for (int id : ids) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.street_mode_widget);
            // Active takes precedence over activating: with active false and activating true the
            // label is "Ativando…" and the button is disabled.
            views.setTextViewText(R.id.street_open,
                    active ? "Rua ativo" : activating.get() ? "Ativando…" : "Ativar Rua");
            // Com Rua ativo o botão fica oculto.
            views.setViewVisibility(R.id.street_open, active ? View.GONE : View.VISIBLE);
            views.setBoolean(R.id.street_open, "setEnabled", !active && !activating.get());
            // All widgets share one broadcast PendingIntent with fixed request code 701,
            // explicitly targeting this class so the tap reaches onReceive.
            views.setOnClickPendingIntent(R.id.street_open,
                    PendingIntent.getBroadcast(context, 701,
                            new Intent(context, StreetModeWidget.class).setAction(ACTIVATE),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            manager.updateAppWidget(id, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass handles the standard widget actions, so it must run before the early
        // return for other actions.
        super.onReceive(context, intent);
        if (!ACTIVATE.equals(intent.getAction())) return;
        Context app = context.getApplicationContext();
        if (StreetModeController.active(app)) {
            refresh(app);
            return;
        }
        // Dois toques rápidos não podem iniciar duas operações remotas.
        if (!activating.compareAndSet(false, true)) return;
        refresh(app);
        // goAsync keeps the broadcast alive after onReceive returns; result.finish is reached only
        // by whichever path first sets finished.
        final BroadcastReceiver.PendingResult result = goAsync();
        final AtomicBoolean finished = new AtomicBoolean();
        final Handler[] handler = {new Handler(Looper.getMainLooper())};
        final Runnable[] timeout = new Runnable[1];
        timeout[0] = () -> {
            if (finished.compareAndSet(false, true)) {
                activating.set(false);
                refresh(app);
                Toast.makeText(app, "Não foi possível ativar Rua. Tente novamente.", Toast.LENGTH_LONG).show();
                result.finish();
            }
        };
        // O tempo limite encerra a ativação se não houver resposta.
        handler[0].postDelayed(timeout[0], 8000);
        RemoteDeviceManager.activationStreetProfile(app, (profile, error) -> {
            if (finished.get()) return;
            // An empty profile stops the activation; the timeout is removed first so it cannot
            // show a second message.
            if (profile.isEmpty()) {
                handler[0].removeCallbacks(timeout[0]);
                if (finished.compareAndSet(false, true)) {
                    activating.set(false);
                    refresh(app);
                    Toast.makeText(app, "Conecte à internet uma vez para salvar o perfil do painel.", Toast.LENGTH_LONG).show();
                    result.finish();
                }
                return;
            }
            // The change and notifications run off the main thread, and the outcome is posted back
            // to the main looper for the toast.
            Thread worker = new Thread(() -> {
                if (finished.get()) return;
                PolicyController.PolicyResult changed =
                        StreetModeController.change(app, true, profile);
                RemoteDeviceManager.notifyLocalUi(app);
                RemoteDeviceManager.stateChanged(app);
                handler[0].post(() -> {
                    handler[0].removeCallbacks(timeout[0]);
                    // If the timeout already won, the change may still have been applied, so the
                    // widget is only redrawn, with no toast or second finish.
                    if (!finished.compareAndSet(false, true)) {
                        refresh(app);
                        return;
                    }
                    activating.set(false);
                    refresh(app);
                    Toast.makeText(app,
                            changed.success ? "Modo Rua ativado" : changed.message,
                            Toast.LENGTH_LONG).show();
                    result.finish();
                });
            }, "StreetWidget");
            worker.start();
        });
    }

    /**
     * Runs onUpdate on a fresh instance for every placed widget id, so other code can redraw
     * without a system update broadcast.
     */
    static void refresh(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        new StreetModeWidget().onUpdate(context, manager,
                manager.getAppWidgetIds(new ComponentName(context, StreetModeWidget.class)));
    }
}
