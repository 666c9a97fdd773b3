/*
 * Robolectric tests that drive StreetKeyActivity the way a person would: they find views by
 * visible text or hint, type into them and click. A host.key.YubiKey is presented through the
 * KeyIsoDep shadow as a key held to the phone by NFC. The tests check four things: enrolling saves
 * the key to StreetKeyStore and writes the StreetNfcPayload URI to it; an enrolled key with its
 * FIDO2 PIN switches Rua mode off; an unknown key or a wrong PIN leaves Rua on; and
 * StreetKeyPriorityService rejects a caller whose signature is not pinned. Because the key work
 * runs on the activity's own threads, every check waits by polling the screen instead of reading
 * it once.
 */
package br.com.miririo.protecaopessoal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.yubico.yubikit.android.transport.nfc.NfcYubiKeyDevice;
import com.yubico.yubikit.fido.ctap.Ctap2Session;

import host.key.KeyIsoDep;
import host.key.SigningPackageManager;
import host.key.YubiKey;

import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;

/** The YubiKey jobs (PROJECT.md 24, 25) with the stand-in key held to the phone by NFC. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {KeyIsoDep.class, SigningPackageManager.class})
public class StreetKeyActivityTest {
    // The Robolectric application, fetched again by setUp before each test.
    private Context context;

    @Before
    public void setUp() {
        host.AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the consent version is stored before any activity is
        // built.
        context.getSharedPreferences("privacy_consent", Context.MODE_PRIVATE).edit().putInt("version", 1).commit();
        // This is the app PIN the enrollment test types into "PIN do All Cordless".
        SecurePrefs.savePin(context, "2468");
        KeyIsoDep.nfcOn(context);
    }

    @Test
    public void addEnrollsTheKeyAfterBothPinsAndPreparesItsNfc() throws Exception {
        YubiKey key = new YubiKey("123456");
        StreetKeyActivity activity = start(new Intent(context, StreetKeyActivity.class).putExtra("enroll", true));
        type(activity, "Nome da chave", "Chaveiro");
        type(activity, "PIN do All Cordless", "2468");
        click(activity, "Continuar");
        click(activity, "Cadastrar");
        // The key is held only after "Cadastrar" is clicked. Its FIDO2 PIN is typed only after it
        // is held.
        KeyIsoDep.hold(context, key);
        type(activity, "PIN FIDO2 da YubiKey", "123456");
        click(activity, "Confirmar PIN");
        // This waits for the success text, because enrollment and the NFC write finish off the
        // main thread.
        find(activity, "NFC automático preparado");
        // Index 0 is the key just enrolled, the first entry in the store.
        JSONObject saved = StreetKeyStore.keys(context).getJSONObject(0);
        assertEquals("Chaveiro", saved.getString("name"));
        assertTrue(saved.getBoolean("nfcReady"));
        // The key's NDEF URI now equals the payload URI, which shows the write reached the key
        // itself.
        assertEquals(StreetNfcPayload.URI, key.ndefUri());
    }

    @Test
    public void prepareNfcWritesThePayloadToAnEnrolledKey() throws Exception {
        YubiKey key = enrolled("123456");
        // The "route" extra opens the NFC preparation for an already enrolled key, so no name or
        // app PIN is typed.
        StreetKeyActivity activity = start(new Intent(context, StreetKeyActivity.class).putExtra("route", true));
        KeyIsoDep.hold(context, key);
        type(activity, "PIN FIDO2 da YubiKey", "123456");
        click(activity, "Confirmar PIN");
        find(activity, "NFC automático preparado");
        assertEquals(StreetNfcPayload.URI, key.ndefUri());
        assertTrue(StreetKeyStore.keys(context).getJSONObject(0).getBoolean("nfcReady"));
    }

    @Test
    public void theEnrolledKeyLeavesRua() throws Exception {
        YubiKey key = enrolled("123456");
        // Rua must be active before the tap, so the test can show that the tap turns it off.
        streetOn();
        // The activity is started as Android would start it for a tap on a prepared key.
        StreetKeyActivity activity = tapped(key);
        type(activity, "PIN FIDO2 da YubiKey", "123456");
        click(activity, "Confirmar PIN");
        find(activity, "Modo Casa ativo");
        assertFalse(StreetModeController.active(context));
    }

    @Test
    public void anUnknownKeyOrAWrongKeyPinKeepsRua() throws Exception {
        YubiKey key = enrolled("123456");
        streetOn();
        // A fresh key with the same PIN was never enrolled, so its credential is not found in
        // StreetKeyStore even though the PIN is right.
        StreetKeyActivity unknown = tapped(new YubiKey("123456"));
        type(unknown, "PIN FIDO2 da YubiKey", "123456");
        click(unknown, "Confirmar PIN");
        find(unknown, "Esta chave não está cadastrada. O modo Rua foi mantido.");
        // The enrolled key is tapped again, this time with a PIN that differs from the one it was
        // built with.
        StreetKeyActivity wrongPin = tapped(key);
        type(wrongPin, "PIN FIDO2 da YubiKey", "654321");
        click(wrongPin, "Confirmar PIN");
        find(wrongPin, "Confira o PIN FIDO2 e o toque na chave. A operação foi recusada (49).");
        // Rua is still active after both refused attempts.
        assertTrue(StreetModeController.active(context));
    }

    @Test
    public void priorityServiceRefusesACallerWithoutThePinnedCertificate() throws Exception {
        PackageInfo caller = new PackageInfo();
        caller.packageName = "app.veltrunix";
        caller.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        // The caller's package is signed with the three bytes 1, 2, 3, and the test expects the
        // service to reject that signature.
        shadowOf(context.getPackageManager()).installPackage(caller);
        // UID 10321 maps to that package, so the service can look up the caller's package from the
        // calling UID.
        shadowOf(context.getPackageManager()).setPackagesForUid(10_321, "app.veltrunix");
        // The binder comes straight from onBind, so no ServiceConnection or bindService is
        // involved.
        IBinder service = Robolectric.buildService(StreetKeyPriorityService.class).create().get().onBind(new Intent());
        // Binder.getCallingUid() inside transact now returns 10321.
        ShadowBinder.setCallingUid(10_321);
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("br.com.miririo.protecaopessoal.KEY_PRIORITY");
        // A new Binder is passed as the call's strong binder argument.
        data.writeStrongBinder(new Binder());
        Parcel reply = Parcel.obtain();
        service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        // The service writes the SecurityException into the reply, and readException rethrows it
        // here with the same message.
        SecurityException refused = assertThrows(SecurityException.class, reply::readException);
        assertEquals("Aplicativo não autorizado", refused.getMessage());
        // The refused call did not set the blocked state.
        assertFalse(StreetKeyPriorityService.blocked());
    }

    /** A key enrolled by the app's own session code, with the NFC payload written to it. */
    private YubiKey enrolled(String pin) throws Exception {
        YubiKey key = new YubiKey(pin);
        // The 1000 is the NFC timeout in milliseconds. The single-thread executor runs the
        // device's work off the test thread.
        NfcYubiKeyDevice device = new NfcYubiKeyDevice(key.tag(), 1000, Executors.newSingleThreadExecutor());
        // The session closes at the end of the try block, before StreetNfcRoute.configure receives
        // the same device.
        try (Ctap2Session session = StreetFidoSession.connect(device)) {
            // pin::toCharArray gives a fresh char array each time the PIN is asked for. The entry
            // returned by enroll is stored with StreetKeyStore.confirm.
            StreetKeyStore.confirm(context, StreetFidoSession.enroll(session, "YubiKey 1", pin::toCharArray));
        }
        StreetNfcRoute.configure(device);
        return key;
    }

    private void streetOn() {
        // Device owner status and a remote link are set up before the switch to Rua. The test then
        // asserts that the switch succeeded.
        shadowOf(context.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(context, OwnerReceiver.class));
        SecurePrefs.saveRemoteLink(context, "device-1", "device-secret");
        assertTrue(StreetModeController.change(context, true, "{\"apps\":[],\"protections\":[],\"lock\":false}").success);
    }

    /** The prepared key held to the phone: Android starts the NFC alias with the key's URI and Tag. */
    private StreetKeyActivity tapped(YubiKey key) {
        // A key that never had the payload written has no NDEF URI, so the payload URI is used
        // instead and the intent still looks like a prepared tap. setClass sends the intent
        // straight to StreetKeyActivity, without manifest resolution.
        return start(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(key.ndefUri() == null ? StreetNfcPayload.URI : key.ndefUri()))
                .setClass(context, StreetKeyActivity.class).putExtra(NfcAdapter.EXTRA_TAG, key.tag()));
    }

    private static StreetKeyActivity start(Intent intent) {
        // setup() runs create, start, resume and visible, so the first screen is built before
        // anything is looked up.
        return Robolectric.buildActivity(StreetKeyActivity.class, intent).setup().get();
    }

    private static void type(StreetKeyActivity activity, String hint, String text) throws Exception {
        ((EditText) find(activity, hint)).setText(text);
    }

    private static void click(StreetKeyActivity activity, String text) throws Exception {
        // performClick returns true only when a click listener handled the click. Idling the main
        // looper then runs the work the click posted.
        assertTrue(find(activity, text).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (the key work runs on the activity's own threads) for a view showing this text or hint. */
    private static View find(StreetKeyActivity activity, String text) throws Exception {
        // There are 750 tries with 20 ms sleeps, so a missing view fails after roughly 15 seconds
        // plus the idling time.
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View found = find(activity.getWindow().getDecorView(), text);
            // Open dialogs are searched only when the activity window had no match, and only while
            // the dialog is still showing.
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (found == null && dialog.isShowing()) found = find(dialog.getWindow().getDecorView(), text);
            if (found != null) return found;
            Thread.sleep(20);
        }
        throw new AssertionError("Not on screen: " + text);
    }

    private static View find(View view, String text) {
        // A view that is not VISIBLE is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) return null;
        // A TextView matches on its text. An EditText also matches on its hint, so an empty field
        // with hint "PIN FIDO2 da YubiKey" is found by that hint.
        if (view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || view instanceof EditText && text.equals(String.valueOf(((EditText) view).getHint())))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
