/*
 * Drives MainActivity under Robolectric through first-run consent and PIN creation, PIN unlock
 * with its failure lockout, and the screens opened by the management_settings and street_panel
 * extras. Each test finds views by visible text or by hint in the window's view tree, types into
 * them and clicks them. After each step it drains the main looper, so posted work has run before
 * the next assertion. startUnlocking sets up the usual starting state: consent recorded and PIN
 * 1234 saved, so the activity opens at the PIN prompt.
 */
package br.com.miririo.protecaopessoal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The keystore provider is installed before each test, ahead of any PIN or preference call
        // the activity makes.
        host.AndroidKeyStoreProvider.install();
    }

    @Test
    public void consentThenPinCreationOpensFerramentas() {
        MainActivity activity = start(new Intent(context, MainActivity.class));
        // The dialog's first visible CheckBox is ticked before the positive button is pressed, and
        // idle() lets the resulting work run before consent is checked.
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) find(consent.getWindow().getDecorView(), CheckBox.class, null)).setChecked(true);
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(PrivacyConsent.granted(context));
        View root = root(activity);
        assertNotNull(find(root, TextView.class, "Crie seu PIN"));
        // The confirmation 4320 does not match 4321, so no PIN may be stored. Only the confirm
        // field is retyped for the second try; the first field keeps 4321.
        type(root, "Novo PIN", "4321");
        type(root, "Confirme o PIN", "4320");
        click(root, "Criar PIN e continuar");
        assertFalse(SecurePrefs.hasPin(context));
        type(root, "Confirme o PIN", "4321");
        click(root, "Criar PIN e continuar");
        assertTrue(SecurePrefs.verifyPin(context, "4321"));
        assertNotNull(find(root(activity), TextView.class, "Vincular"));
    }

    @Test
    public void wrongPinIsRefusedCountedAndLocksTheRightOneOut() {
        MainActivity activity = startUnlocking(new Intent(context, MainActivity.class));
        // Five wrong PINs in a row. PinRulesTest shows that the fifth failure starts a block of up
        // to 30 s.
        for (int attempt = 0; attempt < 5; attempt++) unlock(activity, "0000");
        assertNotNull(find(root(activity), TextView.class, "PIN incorreto."));
        assertTrue(SecurePrefs.blockedRemaining(context) > 0);
        // While the block lasts, even the correct PIN 1234 is refused: Vincular stays hidden and a
        // wait message containing Aguarde is shown.
        unlock(activity, "1234");
        assertNull(find(root(activity), TextView.class, "Vincular"));
        assertNotNull(find(root(activity), TextView.class, "Aguarde"));
    }

    @Test
    public void managementSettingsRestoresProtections() throws Exception {
        ComponentName admin = new ComponentName(context, OwnerReceiver.class);
        DevicePolicyManager manager = context.getSystemService(DevicePolicyManager.class);
        // The app is made device owner and its own uninstall is blocked, so the restore action has
        // something to undo.
        shadowOf(manager).setDeviceOwner(admin);
        manager.setUninstallBlocked(admin, context.getPackageName(), true);
        MainActivity activity = startUnlocking(new Intent(context, MainActivity.class)
                .putExtra("management_settings", true));
        unlock(activity, "1234");
        View root = root(activity);
        assertNotNull(find(root, TextView.class, "Configurações do app"));
        // Remover vínculo is shown only while linked.
        assertNull(find(root, TextView.class, "Remover vínculo"));
        click(root, "Restaurar proteções");
        // The result text may appear only later, so the loop polls up to 200 times with 20 ms
        // sleeps (about 4 s), draining the looper each round until Restaurados: shows.
        for (int wait = 0; wait < 200 && find(root, TextView.class, "Restaurados:") == null; wait++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(find(root, TextView.class, "Restaurados:"));
        // After restoring, uninstall of the app is no longer blocked.
        assertFalse(manager.isUninstallBlocked(admin, context.getPackageName()));
    }

    @Test
    public void streetPanelShowsRuaECasa() {
        MainActivity activity = startUnlocking(new Intent(context, MainActivity.class)
                .putExtra("street_panel", true));
        // Before unlock, the street panel's controls are not visible.
        assertNull(find(root(activity), TextView.class, "Ativar modo Rua"));
        unlock(activity, "1234");
        assertNotNull(find(root(activity), TextView.class, "Rua e Casa"));
        assertNotNull(find(root(activity), TextView.class, "Ativar modo Rua"));
    }

    private MainActivity startUnlocking(Intent intent) {
        // Consent version 1 is written straight into privacy_consent. Asserting the commit makes
        // sure it is on disk before the activity reads it.
        assertTrue(context.getSharedPreferences("privacy_consent", Context.MODE_PRIVATE).edit()
                .putInt("version", 1).commit());
        SecurePrefs.savePin(context, "1234");
        MainActivity activity = start(intent);
        assertNotNull(find(root(activity), TextView.class, "Digite seu PIN para continuar."));
        return activity;
    }

    private static MainActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume; idle() then runs whatever
        // was posted to the main looper meanwhile.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void unlock(MainActivity activity, String pin) {
        // Types into the field hinted Digite seu PIN and presses Confirmar; click drains the
        // looper afterwards.
        type(root(activity), "Digite seu PIN", pin);
        click(root(activity), "Confirmar");
    }

    private static View root(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(View root, String hint, String value) {
        // Every EditText whose hint equals the given hint exactly gets the value, not only the
        // first. A missing hint becomes the text "null" through String.valueOf, so it never
        // matches a real hint.
        for (View view : all(root))
            if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint())))
                ((EditText) view).setText(value);
    }

    private static void click(View root, String text) {
        View view = find(root, TextView.class, text);
        // The label is passed as the assertion message, so a failure names the control that was
        // not found.
        assertNotNull(text, view);
        view.performClick();
        idle();
    }

    /** The first visible view of the type (breadth first) whose text holds part (any when null). */
    private static View find(View root, Class<?> type, String part) {
        // Only shown views count, which under isShown means their ancestors are visible too, and
        // text is matched as a substring. When part is not null, the type must be TextView or a
        // subclass because of the cast.
        for (View view : all(root)) {
            if (!type.isInstance(view) || !view.isShown()) continue;
            if (part == null || ((TextView) view).getText().toString().contains(part)) return view;
        }
        return null;
    }

    private static java.util.List<View> all(View root) {
        java.util.List<View> views = new java.util.ArrayList<>();
        views.add(root);
        // Children are appended to the same list that is walked by index, so the walk ends only
        // when no new views are added. This gives breadth-first order with the root first.
        for (int index = 0; index < views.size(); index++)
            if (views.get(index) instanceof ViewGroup group)
                for (int child = 0; child < group.getChildCount(); child++) views.add(group.getChildAt(child));
        return views;
    }
}
