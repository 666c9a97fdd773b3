/*
 * The host's hands for the start (host.Start): what a user does on the phone, given as steps
 * separated by ';':
 *   click:TEXT      taps the item of a shown popup menu, or else the first shown view with that
 *                   text or content description, or pattern for it (the topmost window's first:
 *                   dialogs, popups), that itself or a parent of it takes a tap; an item of a
 *                   list (a dialog's) as the list takes a tap
 *   hold:TEXT       a finger held on the centre of the shown view with that text, past the
 *                   long-press timeout, then lifted
 *   drag:TEXT>TEXT  a finger held on the view with the first text (of several, the one nearest
 *                   the second), moved and lifted on the centre of the second; when the hold
 *                   starts a drag and drop (View.startDragAndDrop), the views under the finger
 *                   get its events and the one under the lift its drop
 *   switch:TEXT     flips the Switch in the row that shows that text
 *   type:HINT=VALUE types into the shown field with that hint (or content description, or text)
 *   key:NAME        presses a key, e.g. key:VOLUME_DOWN
 *   back, home      the Back button (to the topmost dialog or popup first); the Home button
 *                   (starts the HOME activity)
 *   finger:ok       lays an enrolled finger on the fingerprint sensor (finger:other, one that
 *                   is not); see -Dstandin.fingerprint in host.Platform
 *   wait:MS         lets the app run that long, and runs its scheduled jobs as their time comes
 *   open:NAME,k=v   starts the app's activity NAME by intent, with extras as the start takes them
 *   push:ACTION,... the stand-in panel sends a command to the device linked last (host.Push)
 *   answer:k=v,...  the other app answers the last intent that the app started outside itself:
 *                   RESULT_OK, with data and extras as open: takes them
 *   yubikey:PIN     holds the stand-in YubiKey with that FIDO2 PIN to the phone (host.key.KeyIsoDep)
 * Activities that the app starts are started as Android would, and the top one is followed; what
 * the app's last activity answers its caller as it finishes is printed.
 */
package host;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MenuItem;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceControl;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

final class Steps {
    /** The app's task, bottom first, and the one of them that is resumed (the top, or none). */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private ActivityController<? extends Activity> resumed;
    /** The last intent that the app started for another app. */
    private Intent outside;

    Steps(ActivityController<? extends Activity> first) {
        stack.add(first);
        resumed = first;
    }

    /** Prints what the last activity of the app answers its caller (the start) as it finishes. */
    private static void answered(Activity activity) {
        int code = shadowOf(activity).getResultCode();
        Intent data = shadowOf(activity).getResultIntent();
        Bundle extras = data == null ? null : data.getExtras();
        if (extras != null) extras.keySet(); // unparcels it, so that it prints its values
        System.out.println("== result to the caller: " + (code == Activity.RESULT_OK ? "RESULT_OK" : code == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : code)
                + (data == null || data.getData() == null ? "" : " " + data.getData()) + (extras == null ? "" : " " + extras));
    }

    /**
     * The other app's answer to the last intent that the app started outside itself: RESULT_OK,
     * with data and extras as open: takes them.
     */
    private void answer(Activity activity, String extras) throws Exception {
        if (outside == null) throw new IllegalStateException("The app started nothing outside itself.");
        shadowOf(activity).receiveResult(outside, Activity.RESULT_OK, extras(new Intent(), extras));
        outside = null;
    }

    /**
     * The activity on top, after starting those the app asked for (the one below pauses and
     * stops; a singleTask or singleTop one already there gets the intent) and closing finished
     * ones (the one below comes back); null once none is left.
     */
    Activity top() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            ActivityInfo info = next.resolveActivityInfo(app.getPackageManager(), 0);
            if (info == null || !info.packageName.equals(app.getPackageName())) {
                System.out.println("== started outside the app: " + next + (next.getData() == null ? "" : " " + next.getData()));
                outside = next;
                continue;
            }
            Class<? extends Activity> type = Class.forName(info.targetActivity != null ? info.targetActivity : info.name).asSubclass(Activity.class);
            int found = stack.size() - 1;
            while (found >= 0 && !(type.isInstance(stack.get(found).get()) && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                    || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && found == stack.size() - 1))) found--;
            if (found >= 0) {
                while (stack.size() > found + 1) close(stack.remove(stack.size() - 1));
                stack.get(found).newIntent(next);
            } else {
                leave();
                stack.add(resumed = Robolectric.buildActivity(type, next).setup());
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--)
            if (stack.get(i).get().isFinishing()) {
                if (stack.size() == 1) answered(stack.get(0).get());
                close(stack.remove(i));
            }
        if (stack.isEmpty()) return null;
        if (resumed == null) resumed = stack.get(stack.size() - 1).restart().resume();
        return resumed.get();
    }

    private void leave() {
        if (resumed != null) resumed.pause().stop();
        resumed = null;
    }

    private void close(ActivityController<? extends Activity> controller) {
        if (controller == resumed) leave();
        controller.destroy();
    }

    /** An intent for the app's activity NAME, with extras as extras() takes them. */
    static Intent intent(String name, String extras) throws Exception {
        return extras(new Intent(RuntimeEnvironment.getApplication(), Class.forName(name.contains(".") ? name
                : "br.com.miririo.protecaopessoal." + name)), extras);
    }

    /**
     * Extras k=v,k=v: true and false become booleans, [1,2] an integer list, [a,b] a string list;
     * "action" and "data" set the intent's action and data.
     */
    static Intent extras(Intent intent, String extras) {
        for (String pair : extras.split(",(?=[\\w.]+=)")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? kv[1] : "";
            if (kv[0].equals("action")) intent.setAction(value);
            else if (kv[0].equals("data")) intent.setData(Uri.parse(value));
            else if (value.equals("true") || value.equals("false")) intent.putExtra(kv[0], Boolean.parseBoolean(value));
            else if (value.matches("\\[[\\d,]*]")) {
                ArrayList<Integer> list = new ArrayList<>();
                for (String item : value.substring(1, value.length() - 1).split(",")) if (!item.isEmpty()) list.add(Integer.valueOf(item));
                intent.putIntegerArrayListExtra(kv[0], list);
            } else if (value.matches("\\[.*]"))
                intent.putStringArrayListExtra(kv[0], new ArrayList<>(List.of(value.substring(1, value.length() - 1).split(","))));
            else intent.putExtra(kv[0], value);
        }
        return intent;
    }

    /** Taps the item with that title in a shown popup menu. */
    private static boolean clickMenu(String title) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        if (menu == null || !shadowOf(menu).isShowing()) return false;
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (reads(String.valueOf(item.getTitle()), title)) {
                menu.dismiss();
                return shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
            }
        }
        return false;
    }

    /** The windows of the top activity: its own, then the dialogs and popups over it, topmost last. */
    static List<View> windows(Activity activity) {
        View own = activity.getWindow().getDecorView();
        Object token = ((WindowManager.LayoutParams) own.getLayoutParams()).token;
        List<View> shown = new ArrayList<>(List.of(own));
        for (View root : ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews")) {
            Object owner = ((WindowManager.LayoutParams) root.getLayoutParams()).token;
            if (root != own && root.isShown() && (owner == token || owner == own.getWindowToken())) shown.add(root);
        }
        shown.sort(Comparator.comparingInt(root -> ((WindowManager.LayoutParams) root.getLayoutParams()).type));
        return shown;
    }

    /**
     * Lets the app run that long, its clock too, with the services it starts and stops and, with
     * jobs, its scheduled jobs as their time comes (host.Push).
     */
    static void idle(long millis, boolean jobs) throws Exception {
        long until = System.currentTimeMillis() + millis;
        do {
            if (jobs) Push.runJobs(); else Push.runServices();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        } while (System.currentTimeMillis() < until);
    }

    void run(String steps) throws Exception {
        for (String step : steps.split(";")) {
            if (step.isEmpty()) continue;
            System.out.println("> " + step);
            String[] part = step.split(":", 2);
            String arg = part.length > 1 ? part[1] : "";
            Activity activity = top();
            if (activity == null) throw new IllegalStateException("No activity of the app is left on screen.");
            switch (part[0]) {
                case "click":
                    if (!clickMenu(arg)) taker(activity, arg).run();
                    break;
                case "hold": press(find(activity, arg, false), null); break;
                case "drag": {
                    View to = find(activity, arg.split(">", 2)[1], false);
                    // Of the views that read the first text, the finger takes the one nearest the target.
                    press(shown(activity, arg.split(">", 2)[0], false).stream().min(Comparator.comparingDouble(view ->
                            Math.hypot(centre(view)[0] - centre(to)[0], centre(view)[1] - centre(to)[1]))).get(), to);
                    break;
                }
                case "switch": switchOf(find(activity, arg, false)).performClick(); break;
                case "type": {
                    String[] field = arg.split("=", 2);
                    ((EditText) find(activity, field[0], true)).setText(field[1]);
                    break;
                }
                case "key": {
                    int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg);
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                    break;
                }
                case "back": {
                    List<View> windows = windows(activity);
                    if (windows.size() == 1) activity.onBackPressed();
                    else for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
                        windows.get(windows.size() - 1).dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
                    break;
                }
                case "finger": {
                    ShadowFingerprintManager sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));
                    if (arg.equals("ok")) sensor.authenticationSucceeds(); else sensor.authenticationFails();
                    break;
                }
                case "home":
                    RuntimeEnvironment.getApplication().startActivity(new Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_HOME).setPackage(activity.getPackageName())
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                case "wait": break;
                case "open":
                    RuntimeEnvironment.getApplication().startActivity(intent(arg.split(",", 2)[0], arg.contains(",") ? arg.split(",", 2)[1] : "")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                case "push": Push.fromSteps(arg); break;
                case "answer": answer(activity, arg); break;
                case "yubikey": host.key.KeyIsoDep.hold(activity, arg); break;
                default: throw new IllegalArgumentException("Unknown step: " + step);
            }
            idle(part[0].equals("wait") ? Long.parseLong(arg) : 500, part[0].equals("wait"));
        }
    }

    /** The shown views with that text (or fields with that hint or text), topmost window first. */
    private static List<View> shown(Activity activity, String text, boolean field) {
        List<View> windows = windows(activity), found = new ArrayList<>();
        for (int i = windows.size() - 1; i >= 0; i--) find(windows.get(i), text, field, found);
        if (found.isEmpty()) throw new IllegalStateException("Nothing shown reads \"" + text + "\"");
        return found;
    }

    private static View find(Activity activity, String text, boolean field) {
        return shown(activity, text, field).get(0);
    }

    /**
     * The tap on the first view with that text that itself, or a parent of it, takes a tap, or
     * that is (in) an item of a list: the list's item click, as a list answers a finger.
     */
    private static Runnable taker(Activity activity, String text) {
        for (View view : shown(activity, text, false)) {
            for (View at = view; ; at = (View) at.getParent()) {
                if (at.isClickable()) return at::performClick;
                if (at.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) at.getParent();
                    int position = list.getPositionForView(at);
                    View item = at;
                    return () -> list.performItemClick(item, position, list.getItemIdAtPosition(position));
                }
                if (!(at.getParent() instanceof View)) break;
            }
        }
        throw new IllegalStateException("Nothing that reads \"" + text + "\" takes a tap");
    }

    /** The only Switch of the nearest row around the view that has one. */
    private static View switchOf(View view) {
        for (View row = view; row.getParent() instanceof ViewGroup; ) {
            row = (View) row.getParent();
            List<View> switches = new ArrayList<>();
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++)
                if (((ViewGroup) row).getChildAt(i) instanceof Switch) switches.add(((ViewGroup) row).getChildAt(i));
            if (switches.size() == 1) return switches.get(0);
        }
        throw new IllegalStateException("No Switch in the row of \"" + view + "\"");
    }

    /**
     * A finger on the view's centre (of its part on screen), held past the long-press timeout,
     * then lifted there or, with a target, moved in steps and lifted on the target's centre (in
     * the same window). Once the hold starts a drag and drop, the window's touch is cancelled and
     * its views get the drag's events instead, as the system sends them.
     */
    private static void press(View from, View to) throws Exception {
        View window = from.getRootView();
        int[] start = centre(from), end = to == null ? start : centre(to);
        long down = SystemClock.uptimeMillis();
        ShadowWindowManagerGlobal.clearLastDragClipData();
        touch(window, down, MotionEvent.ACTION_DOWN, start[0], start[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        boolean dragging = ShadowWindowManagerGlobal.getLastDragClipData() != null;
        if (dragging) {
            touch(window, down, MotionEvent.ACTION_CANCEL, start[0], start[1]);
            drag(window, DragEvent.ACTION_DRAG_STARTED, start[0], start[1], false);
        }
        // A finger moves a few pixels an event, so the app sees its drag begin before a pager does.
        int moves = to == null ? 0 : Math.max(1, (Math.abs(end[0] - start[0]) + Math.abs(end[1] - start[1])) / 4);
        for (int i = 1; i <= moves; i++) {
            float x = start[0] + (end[0] - start[0]) * i / (float) moves, y = start[1] + (end[1] - start[1]) * i / (float) moves;
            if (dragging) drag(window, DragEvent.ACTION_DRAG_LOCATION, x, y, false);
            else touch(window, down, MotionEvent.ACTION_MOVE, x, y);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8));
        }
        if (!dragging) touch(window, down, MotionEvent.ACTION_UP, end[0], end[1]);
        else drag(window, DragEvent.ACTION_DRAG_ENDED, end[0], end[1], drag(window, DragEvent.ACTION_DROP, end[0], end[1], false));
    }

    /** An event of the drag under way, sent to the window's views: whether a view took it. */
    private static boolean drag(View window, int action, float x, float y, boolean result) throws Exception {
        ClipData data = ShadowWindowManagerGlobal.getLastDragClipData();
        DragEvent event = ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain", from(int.class, action), from(float.class, x),
                from(float.class, y), from(float.class, 0f), from(float.class, 0f), from(int.class, 0),
                from(Object.class, ReflectionHelpers.getField(window.getViewRootImpl(), "mLocalDragState")),
                from(ClipDescription.class, data.getDescription()), from(ClipData.class, action == DragEvent.ACTION_DROP ? data : null), from(SurfaceControl.class, null),
                from(Class.forName("com.android.internal.view.IDragAndDropPermissions"), null), from(boolean.class, result));
        return window.dispatchDragEvent(event);
    }

    /** The centre of the part of the view that the window shows. */
    private static int[] centre(View view) {
        Rect shown = new Rect();
        view.getGlobalVisibleRect(shown);
        return new int[] {shown.centerX(), shown.centerY()};
    }

    private static void touch(View window, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The text itself, or a pattern for it (e.g. click:\d+:\d+ for the clock). */
    private static boolean reads(String shown, String text) {
        try {
            return shown.equals(text) || shown.matches(text);
        } catch (java.util.regex.PatternSyntaxException notAPattern) {
            return false;
        }
    }

    private static void find(View view, String text, boolean field, List<View> found) {
        if (!view.isShown()) return;
        if (field && view instanceof EditText) {
            CharSequence hint = ((EditText) view).getHint(), description = view.getContentDescription();
            if (hint != null && text.equals(hint.toString()) || description != null && text.equals(description.toString())
                    || text.equals(((EditText) view).getText().toString())) found.add(view);
        } else if (!field && (view instanceof TextView && reads(((TextView) view).getText().toString(), text)
                || view.getContentDescription() != null && reads(view.getContentDescription().toString(), text))) {
            found.add(view);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), text, field, found);
    }
}
