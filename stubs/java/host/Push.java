/*
 * Stand-in for the push service (Firebase Cloud Messaging) delivering the stand-in panel's
 * commands (host.Panel): it hands the data map to the app's MESSAGING_EVENT service, found through
 * the PackageManager, as the push service would. While the app handles the command it does the
 * system's part, as Android would: it runs the app's services that the app starts (find device,
 * lost-mode location) and ends those stopped, until the panel holds the command's result. For the
 * start's wait:MS it also runs the app's scheduled jobs whose time has come (JobScheduler), as the
 * system does: a job is due once scheduled, a periodic one again each period after its last run.
 */
package host;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class Push {
    private static final Map<String, ServiceController<? extends Service>> RUNNING = new HashMap<>();
    private static final Map<Integer, Long> JOBS_RUN = new HashMap<>();
    private static Application runningIn;
    private static int startId;

    /** Delivers the command; returns the result the app posted to the panel, or null after 15 s. */
    public static JSONObject send(Map<String, String> data) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        for (Map.Entry<String, String> field : data.entrySet()) intent.putExtra(field.getKey(), field.getValue());
        ResolveInfo service = app.getPackageManager().resolveService(intent, 0);
        intent.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
        Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), intent)
                .create().startCommand(0, ++startId);
        for (long until = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < until; Thread.sleep(20)) {
            runServices();
            JSONObject result = Panel.result(data.get("deviceId"), data.get("commandId"));
            if (result != null) return result;
        }
        return null;
    }

    /**
     * The start's step push:ACTION[,field=value...][,pin=PIN]: the panel sends the command to the
     * device linked last; prints the panel's result and last location.
     */
    static void fromSteps(String command) throws Exception {
        String[] part = command.split(",(?=\\w+=)");
        Panel.Device device = Panel.lastDevice();
        if (device == null) throw new IllegalStateException("No device is linked to the panel.");
        String pin = "";
        List<String> fields = new ArrayList<>();
        for (int i = 1; i < part.length; i++)
            if (part[i].startsWith("pin=")) pin = part[i].substring(4); else fields.add(part[i]);
        JSONObject result = send(Panel.command(device.id, pin, System.currentTimeMillis(), part[0], fields.toArray(new String[0])));
        for (long until = System.currentTimeMillis() + 3_000; System.currentTimeMillis() < until; Thread.sleep(50)) runServices();
        System.out.println("== painel: " + part[0] + ": " + (result == null ? "sem resultado"
                : (result.getBoolean("success") ? "feito: " : "recusado: ") + result.getString("message")));
        if (device.location != null) System.out.println("== painel: última posição: " + device.location);
    }

    /** Lets the main looper run and starts and stops the app's services as the app asked. */
    public static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (runningIn != app) {
            RUNNING.clear();
            JOBS_RUN.clear();
            runningIn = app;
        }
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication system = shadowOf(app);
        for (Intent started; (started = system.getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> controller = RUNNING.get(name);
            if (controller == null) RUNNING.put(name, controller = Robolectric.buildService(
                    Class.forName(name).asSubclass(Service.class), started).create());
            controller.withIntent(started).startCommand(0, ++startId);
        }
        for (Intent stopped; (stopped = system.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> controller = RUNNING.remove(stopped.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
        for (Iterator<ServiceController<? extends Service>> it = RUNNING.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> controller = it.next();
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                it.remove();
                controller.destroy();
            }
        }
    }

    /**
     * Runs the app's jobs whose time has come: creates the JobService, starts the job with its
     * parameters, lets it finish (up to 15 s) and ends the service; prints what the panel received
     * from a heartbeat.
     */
    static void runJobs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        runServices();
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            Long last = JOBS_RUN.get(job.getId());
            long now = SystemClock.elapsedRealtime();
            if (last != null && (!job.isPeriodic() || now - last < job.getIntervalMillis())) continue;
            JOBS_RUN.put(job.getId(), now);
            Panel.Device device = Panel.lastDevice();
            long heartbeat = device == null ? 0 : device.lastHeartbeat;
            ServiceController<? extends JobService> controller = Robolectric.buildService(
                    Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create();
            System.out.println("== job: " + job.getService().getShortClassName());
            boolean working = controller.get().onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                    job.getTransientExtras(), job.getClipData(), job.getClipGrantFlags(), false, false, false, null, null, null));
            for (long until = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < until
                    && (working && !shadowOf(controller.get()).getIsJobFinished() || device != null && device.lastHeartbeat == heartbeat); Thread.sleep(50))
                runServices();
            controller.destroy();
            if (device != null && device.lastHeartbeat != heartbeat)
                System.out.println("== painel: heartbeat: modelo " + device.state.optString("model") + ", restrições "
                        + device.state.opt("restrictions") + ", " + device.apps.size() + " apps no inventário");
        }
    }
}
