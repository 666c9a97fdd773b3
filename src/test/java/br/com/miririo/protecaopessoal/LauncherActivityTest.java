/*
 * Robolectric tests that drive LauncherActivity through real clicks, key events, touches and drag
 * events, then check both the visible views and the state stored in SecurePrefs. setUp installs
 * three fake launcher apps. Most tests reach the public home through home(), which grants consent,
 * saves the PIN 1234 and waits until the app list has loaded and been redrawn. find() searches
 * every window, newest first, by text, hint, content description or a predicate. click, longPress
 * and drag build the gestures, advancing the main looper past the long-press timeout where a hold
 * is needed.
 */
package br.com.miririo.protecaopessoal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * The same application context that the activity and SecurePrefs read, so tests can seed and
     * inspect stored state directly.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private LauncherActivity activity;

    @Before public void setUp() {
        host.AndroidKeyStoreProvider.install();
        // Three apps every test starts with; tests needing more install them before home().
        install("com.example.mapas", "Mapas");
        install("com.example.notas", "Notas");
        install("com.example.banco", "Banco");
    }

    @Test public void firstStartGoesThroughConsentThenPinSetupThenPrivateArea() throws Exception {
        // Without consent the launcher starts MainActivity and finishes itself.
        launch();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        grantConsent();
        launch();
        assertNotNull(find("Crie seu PIN"));
        // A Home intent arriving during setup must leave the setup screen in place.
        activity.onNewIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        idle();
        assertNotNull(find("Crie seu PIN")); // Home does not skip the setup
        EditText pin = (EditText) find("Novo PIN"), confirm = (EditText) find("Confirme o PIN");
        pin.setText("123"); confirm.setText("123");
        click("Criar PIN e continuar");
        // The launcher reports setup mistakes as errors on the fields themselves.
        assertEquals("Use de 4 a 8 números", String.valueOf(pin.getError()));
        pin.setText("123456"); confirm.setText("123457");
        click("Criar PIN e continuar");
        assertEquals("Os PINs não são iguais", String.valueOf(confirm.getError()));
        // A mismatched confirmation saves no PIN.
        assertFalse(SecurePrefs.hasPin(context));
        confirm.setText("123456");
        click("Criar PIN e continuar");
        assertTrue(SecurePrefs.verifyPin(context, "123456"));
        assertNotNull(find("Privados"));
    }

    @Test public void publicHomeListsInstalledAppsAndATapOpensOne() throws Exception {
        home();
        assertNotNull(find("Notas"));
        assertNotNull(clock());
        click("Mapas");
        // Tapping a home cell starts the app's package.
        assertEquals("com.example.mapas", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test public void drawerSearchFiltersTheAppsAndOpensOne() throws Exception {
        home();
        click("Todos os aplicativos");
        assertNotNull(find("Mapas"));
        ((EditText) find("Pesquisar")).setText("not");
        idle();
        assertNull(find("Mapas"));
        click("Notas");
        assertEquals("com.example.notas", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test public void hiddenGestureThenPinOpensPrivateAreaAndAWrongPinIsRefusedAndCounted() throws Exception {
        home();
        // Three taps on the clock and then Volume Down is the gesture that opens the PIN prompt.
        tapClock(3);
        pressVolumeDown();
        EditText pin = (EditText) find("Digite seu PIN");
        pin.setText("9999");
        click("Confirmar");
        assertEquals("PIN incorreto", String.valueOf(pin.getError()));
        // One wrong PIN leaves a count of 1 in the private settings.
        assertEquals(1, prefs().getInt("failed_attempts", 0));
        pin.setText("1234");
        click("Confirmar");
        assertNotNull(find("Privados"));
        // The right PIN resets the count to 0.
        assertEquals(0, prefs().getInt("failed_attempts", 0));
    }

    @Test public void gestureNeedsThreeClockTapsAndALockoutRefusesEvenTheRightPin() throws Exception {
        home();
        // Five recorded failures put the PIN under a wait before the prompt is even opened.
        for (int i = 0; i < 5; i++) SecurePrefs.recordFailure(context);
        // Two taps are not enough: Volume Down opens nothing.
        tapClock(2);
        pressVolumeDown();
        assertNull(find("Digite seu PIN"));
        // A third tap, added to the earlier two, completes the gesture.
        tapClock(1);
        pressVolumeDown();
        EditText pin = (EditText) find("Digite seu PIN");
        pin.setText("1234");
        click("Confirmar");
        // Even the right PIN gets the wait message while the lockout lasts.
        assertTrue(String.valueOf(pin.getError()).startsWith("Aguarde "));
        assertNull(find("Privados"));
    }

    @Test public void discreetModeHidesAnAppFromThePublicHome() throws Exception {
        home();
        tapClock(3);
        pressVolumeDown();
        ((EditText) find("Digite seu PIN")).setText("1234");
        click("Confirmar");
        click("Configurações");
        // The label's grandparent is the settings row, and its third child is the discreet-mode
        // switch.
        ViewGroup row = (ViewGroup) find("Banco").getParent().getParent();
        ((Switch) row.getChildAt(2)).setChecked(true);
        idle();
        // Turning the switch on asks for confirmation first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(SecurePrefs.discreetPackages(context).contains("com.example.banco"));
        click("Privados");
        assertNotNull(find("Banco"));
        // Back leaves the private area for the public home, where Banco must now be absent.
        activity.onBackPressed();
        idle();
        assertNotNull(find("Mapas"));
        assertNull(find("Banco"));
    }

    @Test public void aFolderIsCreatedFromASelectionAndRenamed() throws Exception {
        home();
        // A long press on a cell opens its menu, where Selecionar starts a multi-selection.
        longPress(cell("Mapas"));
        click("Selecionar");
        click("Notas");
        click("Criar pasta");
        // A new folder gets the default name Pasta and holds the selected apps.
        assertEquals(Set.of("com.example.mapas", "com.example.notas"), SecurePrefs.folders(context).get("Pasta"));
        assertNull(find("Mapas"));
        click("Pasta"); // opens the folder
        click("Pasta"); // its name opens the rename sheet
        ((EditText) find("Pasta")).setText("Trabalho");
        click("Salvar");
        assertEquals(Set.of("Trabalho"), SecurePrefs.folders(context).keySet());
        // The folder's home cell is stored under "folder:" plus its name and moves with a rename.
        assertTrue(SecurePrefs.homePositions(context).containsKey("folder:Trabalho"));
        assertFalse(SecurePrefs.homePositions(context).containsKey("folder:Pasta"));
        // A numbered folder renamed to its taken base name keeps its own name and apps.
        SecurePrefs.saveFolder(context, "Trabalho 2", Set.of("com.example.banco"));
        SecurePrefs.setHomePosition(context, "folder:Trabalho 2", 0, 3, 3);
        launch();
        click("Trabalho 2");
        click("Trabalho 2");
        ((EditText) find("Trabalho 2")).setText("Trabalho");
        click("Salvar");
        // Renaming to a name that is taken leaves the folder's name and its apps unchanged.
        assertEquals(Set.of("com.example.banco"), SecurePrefs.folders(context).get("Trabalho 2"));
    }

    @Test public void removingOneAppOfATwoAppFolderGivesTheOtherTheFolderCell() throws Exception {
        SecurePrefs.saveFolder(context, "Jogos", new LinkedHashSet<>(List.of("com.example.mapas", "com.example.notas")));
        // The folder sits on page 0 at cell (2, 1).
        SecurePrefs.setHomePosition(context, "folder:Jogos", 0, 2, 1);
        home();
        click("Jogos");
        cell("Notas").performLongClick();
        click("Remover da pasta");
        assertTrue(SecurePrefs.folders(context).isEmpty());
        Map<String, int[]> cells = SecurePrefs.homePositions(context);
        // With one app left the folder is removed, and that app takes over the folder's cell.
        assertArrayEquals(new int[] {0, 2, 1}, cells.get("com.example.mapas"));
        // The removed app gets a cell of its own.
        assertFalse(Arrays.equals(cells.get("com.example.notas"), cells.get("com.example.mapas")));
        assertNotNull(find("Notas"));
    }

    @Test public void appsStoredOnOneCellOrOffTheGridGetFreeCellsOfTheirOwn() throws Exception {
        SecurePrefs.setHomePosition(context, "com.example.mapas", 0, 0, 0);
        SecurePrefs.setHomePosition(context, "com.example.notas", 0, 0, 0);
        // Two apps share one cell, and Banco is stored at column 9, beyond the grid.
        SecurePrefs.setHomePosition(context, "com.example.banco", 0, 9, 1);
        home();
        Set<String> cells = new HashSet<>();
        for (int[] cell : SecurePrefs.homePositions(context).values()) {
            // Every stored cell must fall within 5 by 4; three distinct cells mean no two apps
            // overlap.
            assertTrue(cell[1] < 5 && cell[2] < 4);
            cells.add(Arrays.toString(cell));
        }
        assertEquals(3, cells.size());
        assertNotNull(find("Banco"));
    }

    @Test public void aPageIsAddedAndRemovedInTheOverview() throws Exception {
        home();
        editHome();
        click("Adicionar página");
        assertEquals(2, SecurePrefs.homePageCount(context));
        assertNotNull(find("Página 2"));
        // find returns the last match, which is the new page's delete button.
        click("Apagar página"); // the new page's
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, SecurePrefs.homePageCount(context));
        assertNull(find("Página 2"));
        // Deleting the added page leaves the first page's apps where they were.
        assertTrue(SecurePrefs.homePackages(context).contains("com.example.mapas"));
    }

    @Test public void aWidgetIsBoundAndPlacedOnAFreeArea() throws Exception {
        placeWidget(AppWidgetProviderInfo.RESIZE_NONE);
        // The widget keeps the id handed out in placeWidget, sits in row 1 and takes its target
        // width of 2 columns.
        assertEquals(Set.of(42), SecurePrefs.visibleWidgetIds(context));
        assertEquals(1, SecurePrefs.widgetRow(context, 42));
        assertEquals(2, SecurePrefs.widgetColumns(context, 42));
        assertNotNull(find(view -> view instanceof AppWidgetHostView));
        assertNotNull(find("Mapas"));
    }

    @Test public void aWidgetMovesToANewPage() throws Exception {
        placeWidget(AppWidgetProviderInfo.RESIZE_NONE);
        longPress(find(view -> view instanceof AppWidgetHostView));
        click("Mover");
        choose("Criar nova página");
        assertEquals(2, SecurePrefs.homePageCount(context));
        // Page indexes start at 0, so 1 is the page just created.
        assertEquals(1, SecurePrefs.widgetPage(context, 42));
    }

    @Test public void aWidgetsHandleResizesItAcrossOnly() throws Exception {
        placeWidget(AppWidgetProviderInfo.RESIZE_HORIZONTAL);
        longPress(find(view -> view instanceof AppWidgetHostView));
        View handle = find("Redimensionar widget"); // the bottom-right one
        int[] target = center(handle);
        // The finger moves a quarter of the window across and a fifth down, which the test reads
        // as one cell right and one row down.
        target[0] += handle.getRootView().getWidth() / 4;
        target[1] += handle.getRootView().getHeight() / 5;
        drag(handle, target); // a cell right, and a row down, which this widget can't grow
        // A horizontal-only widget grows from 2 columns to 3 while staying one row high.
        assertEquals(3, SecurePrefs.widgetColumns(context, 42));
        assertEquals(1, SecurePrefs.widgetRows(context, 42));
    }

    @Test public void themesApplyTheChosenTheme() throws Exception {
        home();
        editHome();
        click("Temas");
        // The Claro item is stored as the theme value "light".
        choose("Claro");
        assertEquals("light", SecurePrefs.launcherTheme(context));
    }

    @Test public void aPageDroppedOnAnotherSwapsThemAndTheirApps() throws Exception {
        home();
        editHome();
        click("Adicionar página");
        // Drops page 0's preview onto Página 2's preview.
        dropPage(0, find("Página 2"));
        // Mapas moves with its page to index 1, and the main page follows it there.
        assertEquals(1, SecurePrefs.homePositions(context).get("com.example.mapas")[0]);
        assertEquals(1, SecurePrefs.homeMainPage(context));
    }

    @Test public void drawerSortPutsTheAppsInAlphabeticalOrder() throws Exception {
        // The starting order is deliberately not alphabetical, so the sort has to change it.
        SecurePrefs.setLauncherOrder(context, List.of("com.example.notas", "com.example.mapas", "com.example.banco"));
        home();
        click("Todos os aplicativos");
        click("⋮");
        click("Ordenar");
        choose("Ordem alfabética");
        assertEquals(List.of("com.example.banco", "com.example.mapas", "com.example.notas"), SecurePrefs.launcherOrder(context));
    }

    @Test public void launcherSettingsClearTheOrderAndBringRemovedAppsHome() throws Exception {
        SecurePrefs.setLauncherOrder(context, List.of("com.example.notas", "com.example.mapas", "com.example.banco"));
        // Banco starts removed from the home screen, so it is not found there.
        SecurePrefs.setRemovedFromHome(context, "com.example.banco", true);
        home();
        assertNull(find("Banco"));
        editHome();
        click("Configurações");
        choose("Limpar organização personalizada");
        // Clearing the custom organisation empties both the removed set and the saved order.
        assertTrue(SecurePrefs.removedFromHome(context).isEmpty());
        assertTrue(SecurePrefs.launcherOrder(context).isEmpty());
    }

    @Test public void anEnrolledFingerOpensThePrivateAreaAndAnotherIsRefused() throws Exception {
        ShadowFingerprintManager sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        // One enrolled finger on a sensor reported as present.
        sensor.setDefaultFingerprints(1);
        home();
        tapClock(3);
        pressVolumeDown();
        // Gives the prompt 300 ms to start listening before the sensor reports anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the sensor starts listening
        sensor.authenticationFails();
        // A failed read shows a message and keeps the private area closed.
        assertNotNull(find("Digital não reconhecida. Tente novamente"));
        assertNull(find("Privados"));
        sensor.authenticationSucceeds();
        idle();
        assertNotNull(find("Privados"));
    }

    @Test public void anAppDroppedOnAFullDockTakesTheSlotAndSendsItsAppHome() throws Exception {
        install("com.google.android.dialer", "Telefone");
        install("com.google.android.apps.messaging", "Mensagens");
        install("com.sec.android.app.camera", "Câmera");
        home();
        // These three installed packages fill the dock in this order and stay off the grid.
        assertEquals(List.of("com.google.android.dialer", "com.google.android.apps.messaging",
                "com.sec.android.app.camera"), SecurePrefs.dockOrder(context));
        assertNull(find("Mensagens"));
        // The dock's second slot: two cells left of the all-apps cell.
        View dock = find("Todos os aplicativos");
        int[] middle = center(dock);
        // The dock's second slot lies two cell widths left of the all-apps cell's center.
        middle[0] -= dock.getWidth() * 2;
        drag(cell("Notas"), middle);
        assertEquals(List.of("com.google.android.dialer", "com.example.notas",
                "com.sec.android.app.camera"), SecurePrefs.dockOrder(context));
        // The app pushed out of the dock returns to the grid, and the dropped app leaves the grid.
        assertNotNull(find("Mensagens"));
        assertNull(find("Notas"));
    }

    // A widget of Mapas from the home's catalog, bound as the user allows it: id 42, on the home.
    private void placeWidget(int resizeMode) throws Exception {
        AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
        provider.provider = new ComponentName("com.example.mapas", "com.example.mapas.Widget");
        provider.providerInfo = new ActivityInfo();
        provider.providerInfo.packageName = "com.example.mapas";
        provider.providerInfo.name = "com.example.mapas.Widget";
        provider.providerInfo.nonLocalizedLabel = "Trânsito";
        provider.providerInfo.applicationInfo = context.getPackageManager().getApplicationInfo("com.example.mapas", 0);
        // Asks for a 2-by-1 area on the home grid.
        provider.targetCellWidth = 2; provider.targetCellHeight = 1;
        provider.resizeMode = resizeMode;
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        shadowOf(widgets).addInstalledProvider(provider);
        home();
        // Robolectric's widget host hands out id 0 (no widget) unless told which id to give.
        Field host = LauncherActivity.class.getDeclaredField("widgetHost");
        host.setAccessible(true);
        shadowOf((AppWidgetHost) host.get(activity)).setAppWidgetIdToAllocate(42);
        editHome();
        click("Widgets");
        click("Mapas");
        click("Adicionar");
        // The system's bind screen: the user allows it.
        Intent bind = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
        // The shadow binds id 42 to the provider, standing in for the user's approval.
        shadowOf(widgets).bindAppWidgetId(42, provider.provider);
        // RESULT_OK carrying id 42 lets the launcher place the widget.
        shadowOf(activity).receiveResult(bind, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42));
        idle();
    }

    // The drag that a hold on a page's preview starts, as the system carries it to the window's
    // views: started, then dropped on that view.
    private void dropPage(int page, View on) {
        int[] at = center(on);
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP}) {
            // DragEvent exposes no public constructor that sets these values, so the event is
            // built and filled by reflection.
            DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
            ReflectionHelpers.setField(event, "mAction", action);
            ReflectionHelpers.setField(event, "mX", (float) at[0]);
            ReflectionHelpers.setField(event, "mY", (float) at[1]);
            // The local state carries the page index that the drop target reads.
            ReflectionHelpers.setField(event, "mLocalState", page);
            // Sent through the decor view so every view in the window receives it, as a system
            // drag would.
            activity.getWindow().getDecorView().dispatchDragEvent(event);
        }
        idle();
    }

    // A finger held on the home's free space: its edit mode.
    private void editHome() {
        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performLongClick();
    }

    // A tap on the item of the shown dialog's list.
    private static void choose(String item) {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Clicks the item by its position in the dialog's list.
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(item));
        idle();
    }

    // An app with one launcher activity, as the package manager lists it.
    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.installPackage(info);
        ActivityInfo main = new ActivityInfo();
        // An exported Main activity in the package, so it can be started from the launcher.
        main.packageName = pkg; main.name = pkg + ".Main"; main.exported = true;
        main.applicationInfo = info.applicationInfo;
        packages.addOrUpdateActivity(main);
        // The MAIN and LAUNCHER filter is what puts the app in a launcher query.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(new ComponentName(pkg, main.name), filter);
    }

    private void grantConsent() {
        // Consent version 1 is written with commit, which stores it before the next launch reads
        // it.
        context.getSharedPreferences("privacy_consent", Context.MODE_PRIVATE).edit().putInt("version", 1).commit();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("device_owner_private_settings", Context.MODE_PRIVATE);
    }

    // Started as Android starts the HOME activity.
    private void launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setClass(context, LauncherActivity.class);
        // setup() runs the activity through create, start and resume before the test goes on.
        activity = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        idle();
    }

    // Consent and PIN given, the public home once the app list has loaded and the refresh that
    // follows the first resume has drawn it again.
    private void home() throws InterruptedException {
        grantConsent();
        SecurePrefs.savePin(context, "1234");
        launch();
        // The progress bar is gone once the app list has loaded on the worker thread.
        waitFor(() -> find(view -> view instanceof ProgressBar) == null);
        View dock = find("Todos os aplicativos");
        // Advancing 400 ms lets the refresh that follows the first resume run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // A new dock view instance shows the home screen has been drawn again.
        waitFor(() -> find("Todos os aplicativos") != dock);
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    // The app list loads on the launcher's worker thread.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 times every 20 ms, about 5 seconds, running main-thread tasks each time
        // so posted results are applied.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) { Thread.sleep(20); idle(); }
        assertTrue(condition.getAsBoolean());
    }

    private static View clock() {
        // The clock is the text view reading two digits, a colon and two digits.
        return find(view -> view instanceof TextView && ((TextView) view).getText().toString().matches("\\d\\d:\\d\\d"));
    }

    private static void tapClock(int taps) {
        View clock = clock();
        for (int i = 0; i < taps; i++) clock.performClick();
    }

    private void pressVolumeDown() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle();
    }

    /**
     * A label's parent is the cell that takes taps and long presses.
     */
    private static View cell(String label) { return (View) find(label).getParent(); }

    private static int[] center(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Center in screen coordinates, the frame that drag and the dock tests use.
        return new int[] {at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    private static void longPress(View view) {
        // The coordinates are local to the view, because the event goes straight to it.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new int[] {view.getWidth() / 2, view.getHeight() / 2}));
        // Holds past the long-press timeout so the hold fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // A cancel ends the gesture without lifting, so no click follows the hold.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, new int[] {0, 0}));
    }

    // A finger on the screen: press and hold, then move and lift at the target.
    private void drag(View view, int[] target) {
        int[] from = center(view);
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, from));
        // Holds past the long-press timeout so the hold starts before the finger moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, new int[] {from[0], from[1] + 60}));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, target));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, target));
        idle();
    }

    private static MotionEvent touch(int action, int[] at) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, with no modifier keys.
        return MotionEvent.obtain(now, now, action, at[0], at[1], 0);
    }

    private static View find(String text) {
        // Matches a view by its text, its hint or its content description.
        return find(view -> (view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(((TextView) view).getHint()))))
                || text.contentEquals(String.valueOf(view.getContentDescription())));
    }

    // The last shown view that matches, in the newest window that has one.
    private static View find(Predicate<View> match) {
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        // Windows are searched newest first, so an open dialog or sheet takes precedence over the
        // activity beneath it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), match);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, Predicate<View> match) {
        // Invisible and gone subtrees are skipped entirely.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof ViewGroup)
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        return match.test(view) ? view : null;
    }

    private static void click(String text) {
        View view = find(text);
        // A missing view fails the test, with the searched text as the message.
        assertNotNull(text, view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }
}
