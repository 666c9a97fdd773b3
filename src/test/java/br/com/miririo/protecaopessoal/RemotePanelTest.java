/*
 * Runs the app's remote-control paths end to end. These are linking by pairing code or enrollment
 * token, the heartbeat job, each panel command sent as a PIN-sealed push, the street-mode widget,
 * lost-mode location reports, account sign-in and the two account-linking activities. host.Panel
 * plays the panel side, and host.Push delivers commands and runs the app's queued services. Each
 * test starts from the state device() sets up. Because work runs across threads and services,
 * helpers wait through await, which keeps calling Push.runServices until a condition holds or 15 s
 * pass.
 */
package br.com.miririo.protecaopessoal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import host.Accounts;
import host.Panel;
import host.Platform;
import host.Push;
import host.Widgets;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The panel jobs end to end: the app's classes against the stand-in panel and push. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Platform.class)
public class RemotePanelTest {
    /**
     * PIN is the one saved in device() and used to seal every command from send. MAIL is the
     * package of the launchable activity added in device().
     */
    static final String PIN = "2468", MAIL = "com.example.mail";
    Application app;

    @Before
    public void device() throws Exception {
        host.AndroidKeyStoreProvider.install();
        // A fresh Panel is started before tests ask it for codes, tokens or devices.
        // Platform.install is paired with the class's Platform shadow.
        Panel.start();
        Platform.install();
        // Signing out first makes each test start without a signed-in account.
        FirebaseAuth.getInstance().signOut();
        app = RuntimeEnvironment.getApplication();
        // The app is made device owner, using the component that PolicyController.admin returns.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(PolicyController.admin(app));
        app.getSharedPreferences("privacy_consent", Context.MODE_PRIVATE).edit().putInt("version", 1).commit();
        SecurePrefs.savePin(app, PIN);
        // A mail activity with a MAIN/LAUNCHER filter makes MAIL a launchable app, which the
        // linking tests then expect in the panel's app list.
        ComponentName mail = new ComponentName(MAIL, MAIL + ".Inbox");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, launcher);
    }

    static void await(BooleanSupplier done) throws Exception {
        // The condition is checked first. Each round then calls Push.runServices and sleeps 20 ms,
        // and after 15,000 ms without success the wait fails with timed out.
        for (long until = System.currentTimeMillis() + 15_000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out");
            Push.runServices();
        }
    }

    static String link(Context context) throws Exception {
        String[] outcome = new String[1];
        // The callback stores only the message, so any outcome ends the wait; the assertion then
        // requires the success text.
        RemoteDeviceManager.link(context, Panel.pairingCode(), (ok, message) -> outcome[0] = message);
        await(() -> outcome[0] != null);
        assertEquals("Aparelho vinculado ao painel.", outcome[0]);
        return SecurePrefs.remoteDeviceId(context);
    }

    static JSONObject send(String deviceId, String action, String... fields) throws Exception {
        // Each command is sealed with PIN and the current time, so it is within the allowed age
        // when it arrives. Extra fields go to Panel.command as name=value strings.
        return Push.send(Panel.command(deviceId, PIN, System.currentTimeMillis(), action, fields));
    }

    /** The view showing the text, or an EditText with it as hint or description. */
    static <T extends TextView> T find(View view, Class<T> type, String text) {
        // Unlike MainActivityTest's finder, this one searches depth first, needs an exact match on
        // text, hint or content description, and ignores visibility.
        if (type.isInstance(view) && (text.contentEquals(((TextView) view).getText())
                || text.equals(String.valueOf(((TextView) view).getHint())) || text.equals(String.valueOf(view.getContentDescription()))))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    static TextView find(Activity activity, String text) { return find(activity.getWindow().getDecorView(), TextView.class, text); }

    static void type(Activity activity, String field, String text) throws Exception {
        // Waits until a field with that hint or description exists, then sets its text.
        await(() -> find(activity.getWindow().getDecorView(), EditText.class, field) != null);
        find(activity.getWindow().getDecorView(), EditText.class, field).setText(text);
    }

    static void tap(Activity activity, String text) throws Exception {
        // A control is clicked only once it exists and is enabled; until then the wait keeps
        // running services.
        await(() -> find(activity, text) != null && find(activity, text).isEnabled());
        find(activity, text).performClick();
    }

    @Test
    public void ferramentasLinksWithACodeAndRemovesTheLink() throws Exception {
        Activity tools = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(tools, "Digite seu PIN", PIN);
        tap(tools, "Confirmar");
        // After unlock, the pairing code from the panel is typed and linking starts.
        type(tools, "Código de 6 números", Panel.pairingCode());
        tap(tools, "Vincular");
        await(() -> find(tools, "Vinculado ao painel") != null);
        String id = SecurePrefs.remoteDeviceId(app);
        // Linking also sends the app inventory, which includes MAIL.
        assertTrue(Panel.device(id).apps.containsKey(MAIL));
        // A second activity opened with management_settings is unlocked again and removes the
        // link.
        Activity settings = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("management_settings", true)).setup().get();
        type(settings, "Digite seu PIN", PIN);
        tap(settings, "Confirmar");
        tap(settings, "Remover vínculo");
        // Removal asks for confirmation, and the test presses the dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> find(settings, "Vínculo removido do aparelho e do painel.") != null);
        // Once removal completes, the panel no longer has the device.
        assertNull(Panel.device(id));
    }

    @Test
    public void provisioningLinksWithTheTokenFromItsExtras() throws Exception {
        PersistableBundle extras = new PersistableBundle();
        // The enrollment token travels under miririo.enrollmentToken in the provisioning admin
        // extras. The activity then links with no tap.
        extras.putString("miririo.enrollmentToken", Panel.enrollmentToken());
        Activity activity = Robolectric.buildActivity(ProvisioningActivity.class, new Intent()
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)).setup().get();
        await(() -> find(activity, "Concluir") != null);
        assertTrue(find(activity, "Aparelho vinculado ao painel. Ao abrir Ferramentas, cadastre seu PIN.") != null);
        assertTrue(Panel.device(SecurePrefs.remoteDeviceId(app)) != null);
    }

    @Test
    public void provisioningLinksWithTheTokenOfAScannedQr() throws Exception {
        // A pending entry that can no longer be opened gives way to the new QR's token.
        app.getSharedPreferences("provisioning_link", Context.MODE_PRIVATE).edit().putString("pending", "unreadable").commit();
        Activity activity = Robolectric.buildActivity(ProvisioningActivity.class).setup().get();
        // The scanned QR text carries the same token key inside a JSON object named after the
        // admin extras bundle. It is handed to GmsBarcodeScanning before the button that starts a
        // scan is tapped.
        GmsBarcodeScanning.show(new JSONObject().put("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE",
                new JSONObject().put("miririo.enrollmentToken", Panel.enrollmentToken())).toString());
        tap(activity, "Ler novo QR de instalação");
        GmsBarcodeScanning.show(null);
        await(() -> find(activity, "Concluir") != null);
        assertTrue(Panel.device(SecurePrefs.remoteDeviceId(app)) != null);
    }

    @Test
    public void heartbeatJobReportsTheDeviceState() throws Exception {
        Panel.Device device = Panel.device(link(app));
        // The panel's copy of the state is emptied, so the model key can only come from a new
        // report.
        device.state = new JSONObject();
        // The job is started directly with null parameters.
        Robolectric.buildService(RemoteHeartbeatJob.class).create().get().onStartJob(null);
        await(() -> {
            // Each poll moves the main looper 61 s ahead, so work posted to it with a delay comes
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            return device.state.has("model");
        });
        // The reported state includes a restrictions object with an add_user entry.
        assertEquals(true, device.state.getJSONObject("restrictions").has("add_user"));
    }

    @Test
    public void lockCommand() throws Exception {
        JSONObject result = send(link(app), "lock");
        assertEquals("Aparelho bloqueado.", result.getString("message"));
    }

    @Test
    public void appModeCommandHidesTheApp() throws Exception {
        JSONObject result = send(link(app), "app_mode", "packageName=" + MAIL, "mode=hidden");
        assertEquals("hidden", result.getJSONObject("appState").getString("mode"));
        // The result's appState and the device policy both show MAIL as hidden.
        assertTrue(PolicyController.isHidden(app, MAIL));
    }

    @Test
    public void refreshAppsCommandSendsTheInventory() throws Exception {
        String id = link(app);
        // Clearing the panel's copy first shows that refresh_apps itself sends the inventory
        // again.
        Panel.device(id).apps.clear();
        assertTrue(send(id, "refresh_apps").getBoolean("success"));
        assertTrue(Panel.device(id).apps.containsKey(MAIL));
    }

    @Test
    public void locationProtectionCommand() throws Exception {
        JSONObject result = send(link(app), "location_protection", "enabled=true");
        // The result's message is the failure text in case success is false.
        assertTrue(result.getString("message"), result.getBoolean("success"));
        assertTrue(result.getJSONObject("deviceState").getBoolean("locationProtection"));
    }

    @Test
    public void deviceSettingCommand() throws Exception {
        JSONObject result = send(link(app), "device_setting", "setting=add_user", "enabled=true");
        assertTrue(result.getString("message"), result.getBoolean("success"));
        assertTrue(result.getJSONObject("deviceState").getJSONObject("restrictions").getBoolean("add_user"));
    }

    @Test
    public void streetModeCommandAppliesThePanelsProfile() throws Exception {
        JSONObject result = send(link(app), "street_mode", "enabled=true");
        assertEquals("Modo Rua confirmado pelo aparelho.", result.getString("message"));
        // no_safe_boot comes from the street profile the panel serves, and it is active once the
        // command is confirmed.
        assertTrue(PolicyController.isRestrictionActive(app, "no_safe_boot"));
    }

    @Test
    @Config(shadows = {Widgets.Host.class, Widgets.Manager.class})
    public void widgetTapTurnsRuaOnWithThePanelsProfile() throws Exception {
        link(app);
        // The widget as a launcher shows it: bound, its view in a window.
        Widgets.install(app);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        AppWidgetHost host = new AppWidgetHost(app, 1);
        int id = host.allocateAppWidgetId();
        AppWidgetProviderInfo info = widgets.getInstalledProviders().get(0);
        widgets.bindAppWidgetIdIfAllowed(id, info.provider);
        View widget = host.createView(app, id, info);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(widget);
        // Waits until the widget's layout is in place with street_open present.
        await(() -> widget.findViewById(R.id.street_open) != null);
        // Activation is sent as a broadcast to StreetModeWidget with its ACTIVATE_STREET_WIDGET
        // action.
        app.sendBroadcast(new Intent(app, StreetModeWidget.class).setAction("br.com.miririo.protecaopessoal.ACTIVATE_STREET_WIDGET"));
        await(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Modo Rua ativado", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(StreetModeController.active(app));
        // After activation the widget is redrawn with street_open hidden, and no_add_user from the
        // panel's profile is active.
        await(() -> widget.findViewById(R.id.street_open).getVisibility() == View.GONE);
        assertTrue(PolicyController.isRestrictionActive(app, "no_add_user"));
    }

    @Test
    public void lostModeCommandReportsLocations() throws Exception {
        Panel.Device device = Panel.device(link(app));
        JSONObject result = send(device.id, "lost_mode", "enabled=true");
        assertTrue(result.getString("message"), result.getBoolean("success"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.55);
        fix.setLongitude(-46.63);
        fix.setAccuracy(12);
        // The fix is stamped with the current elapsed realtime and then fed to the location
        // service.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        await(() -> {
            // Each poll advances the main looper 15 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            return device.location != null;
        });
        // The panel receives the latitude unchanged, to within 1e-9.
        assertEquals(-23.55, device.location.getDouble("latitude"), 1e-9);
    }

    @Test
    public void findDeviceCommandRings() throws Exception {
        JSONObject result = send(link(app), "find_device", "enabled=true");
        assertEquals("Sinal iniciado por até 30 segundos.", result.getString("message"));
    }

    @Test
    public void wrongPinAndExpiredEnvelopeAreRefused() throws Exception {
        String id = link(app);
        // A command sealed with the wrong PIN, 1357, is refused, and the message says nothing was
        // changed.
        JSONObject wrong = Push.send(Panel.command(id, "1357", System.currentTimeMillis(), "lock"));
        assertEquals("PIN incorreto. Nenhuma alteração foi realizada.", wrong.getString("message"));
        // An envelope issued 180 s earlier is refused as expired.
        JSONObject old = Push.send(Panel.command(id, PIN, System.currentTimeMillis() - 180_000, "lock"));
        assertEquals("Confirmação expirada. Envie novamente pelo painel.", old.getString("message"));
    }

    @Test
    public void accountSignInWithTheSecondFactorCheckAndSignOut() throws Exception {
        Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        type(account, "E-mail", "protegido@example.com");
        type(account, "Senha", "senha-protegida");
        tap(account, "Entrar");
        // The second factor is the TOTP code that Accounts computes from the account's secret at
        // the current time.
        type(account, "Código de 6 dígitos", Accounts.totp(Accounts.find("protegido@example.com").totpSecret, System.currentTimeMillis()));
        tap(account, "Confirmar");
        await(() -> find(account, "protegido@example.com") != null);
        tap(account, "Sair da conta");
        // After sign-out the sign-in screen returns, and FirebaseAuth has no current user.
        assertTrue(find(account, "Entrar no All Cordless") != null);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void alexaLinkAnswersTheAlexaAppWithACode() throws Exception {
        link(app);
        // The device is linked and a customer account is signed in before the request arrives.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("cliente@example.com", "senha-cliente");
        // The VIEW intent carries an OAuth authorization request: response_type code, a client id,
        // state s1, scope modes and an encoded redirect URI.
        Intent request = new Intent(Intent.ACTION_VIEW, Uri.parse("https://panel.example/alexa/app?response_type=code"
                + "&client_id=ALEXA_CLIENT_ID&state=s1&scope=modes&redirect_uri="
                + Uri.encode("https://layla.amazon.com/api/skill/link/ALEXA_VENDOR_ID")));
        Activity alexa = Robolectric.buildActivity(AlexaLinkActivity.class, request).setup().get();
        tap(alexa, "Concordar e vincular");
        await(alexa::isFinishing);
        // The answer is the next activity the finished activity started. Its data must echo state
        // s1 and carry a 43-character code.
        Uri answer = shadowOf(alexa).getNextStartedActivity().getData();
        assertEquals("s1", answer.getQueryParameter("state"));
        assertEquals(43, answer.getQueryParameter("code").length());
    }

    @Test
    public void appFlipAnswersAnUnpinnedCallerWithAnError() throws Exception {
        link(app);
        FirebaseAuth.getInstance().signInWithEmailAndPassword("cliente@example.com", "senha-cliente");
        PackageInfo caller = new PackageInfo();
        caller.packageName = "com.google.android.googlequicksearchbox";
        caller.signingInfo = new SigningInfo();
        // The installed caller's only signature is three bytes, and the test expects the app to
        // reject it.
        shadowOf(caller.signingInfo).setSignatures(new Signature[]{new Signature(new byte[]{1, 2, 3})});
        shadowOf(app.getPackageManager()).installPackage(caller);
        Intent request = new Intent("br.com.miririo.protecaopessoal.APP_FLIP").putExtra("CLIENT_ID", "GOOGLE_CLIENT_ID")
                .putExtra("REDIRECT_URI", "https://oauth-redirect.googleusercontent.com/r/GOOGLE_PROJECT_ID");
        ActivityController<AppFlipActivity> flip = Robolectric.buildActivity(AppFlipActivity.class, request);
        // The calling activity is set on the shadow before setup, so it is already in place when
        // the activity is created.
        shadowOf(flip.get()).setCallingActivity(new ComponentName(caller.packageName, "com.google.android.Caller"));
        Activity started = flip.setup().get();
        // The caller gets result code -2, with ERROR_CODE 8 in the result intent.
        assertEquals(-2, shadowOf(started).getResultCode());
        assertEquals(8, shadowOf(started).getResultIntent().getIntExtra("ERROR_CODE", 0));
    }

    @Test
    public void aRepeatedCommandRunsOnce() throws Exception {
        String id = link(app);
        // The same command map, with the same commandId and envelope, is delivered twice.
        Map<String, String> lock = Panel.command(id, PIN, System.currentTimeMillis(), "lock");
        Push.send(lock);
        Push.send(lock);
        send(id, "refresh_apps");
        // The panel holds one result for that commandId, so the second delivery did not run it
        // again.
        assertEquals(1, Panel.device(id).results.get(lock.get("commandId")).size());
    }

    @Test
    public void streetProfilesOutOfTheRulesAreRefused() throws Exception {
        Panel.Device device = Panel.device(link(app));
        // lock is the string "true" here, while the valid profile below uses a boolean.
        // fetchStreetProfile reports Perfil inválido and stores nothing, so read gives an empty
        // string.
        device.profile = new JSONObject("{\"apps\":[],\"protections\":[],\"lock\":\"true\"}");
        String[] message = new String[1];
        RemoteDeviceManager.fetchStreetProfile(app, (profile, error) -> message[0] = error);
        await(() -> message[0] != null);
        assertEquals("Perfil inválido.", message[0]);
        assertEquals("", StreetProfileStore.read(app));
        // A profile that would hide the app itself is refused when street mode is turned on, the
        // message names the package, and street mode stays off.
        device.profile = new JSONObject("{\"apps\":[\"" + app.getPackageName() + "\"],\"protections\":[],\"lock\":false}");
        JSONObject result = send(device.id, "street_mode", "enabled=true");
        assertEquals("O aparelho não permite ocultar: " + app.getPackageName(), result.getString("message"));
        assertFalse(StreetModeController.active(app));
    }

    @Test
    public void locationReportsBackOffAsThePanelAsksAndOnFailure() throws Exception {
        Panel.Device device = Panel.device(link(app));
        // The lost_mode result's commandId is used as the location session for the reports below.
        String session = send(device.id, "lost_mode", "enabled=true").getString("commandId");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Thirty reports are sent in a row with 60_000 passed each time. The status then reports a
        // pause for the consumption budget, with the next attempt more than 3,000,000 ms (50
        // minutes) away.
        for (int i = 0; i < 30; i++) RemoteDeviceManager.reportLocation(app, session, fix, 60_000);
        await(() -> LostModeController.read(app).optString("status").equals("Localização pausada pelo orçamento de consumo."));
        assertTrue(LostModeController.read(app).getLong("nextLocationAttempt") - System.currentTimeMillis() > 3_000_000);
        Panel.command(device.id, PIN, System.currentTimeMillis(), "lost_mode", "enabled=false");
        // This report goes unconfirmed, and the next attempt is set 300,000 ms (5 minutes) ahead;
        // the check allows 10 s for elapsed time.
        RemoteDeviceManager.reportLocation(app, session, fix, 60_000);
        await(() -> LostModeController.read(app).optString("status").startsWith("Sem confirmação do envio."));
        long wait = LostModeController.read(app).getLong("nextLocationAttempt") - System.currentTimeMillis();
        assertTrue(wait > 290_000 && wait <= 300_000);
    }
}
