/*
 * The host's hands for the start (host.Start): what a user does on the phone, given as steps
 * separated by ';':
 *   click:TEXT      taps the item of a shown popup menu, or else the shown view with that text
 *                   or content description, or pattern for it (the topmost window's first:
 *                   dialogs, popups), or its clickable parent
 *   hold:TEXT       a long press on the shown view with that text, as click finds it
 *   type:HINT=VALUE types into the shown field with that hint (or content description)
 *   key:NAME        presses a key, e.g. key:VOLUME_DOWN
 *   back, home      the Back button; the Home button (starts the HOME activity)
 *   wait:MS         lets the app run that long
 *   open:NAME,k=v   starts the app's activity NAME by intent, with extras as the start takes them
 *   push:ACTION,... the stand-in panel sends a command to the device linked last (host.Push)
 *   yubikey:PIN     holds the stand-in YubiKey with that FIDO2 PIN to the phone (host.key.KeyIsoDep)
 * Activities that the app starts are started as Android would, and the top one is followed.
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.MenuItem;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

final class Steps {
    /** The app's task, bottom first, and the one of them that is resumed (the top, or none). */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private ActivityController<? extends Activity> resumed;

    Steps(ActivityController<? extends Activity> first) {
        stack.add(first);
        resumed = first;
    }

    /**
     * The activity on top, after starting those the app asked for (the one below pauses and
     * stops; a singleTask or singleTop one already there gets the intent) and closing finished
     * ones (the one below comes back).
     */
    Activity top() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            ActivityInfo info = next.resolveActivityInfo(app.getPackageManager(), 0);
            if (info == null || !info.packageName.equals(app.getPackageName())) {
                System.out.println("== started outside the app: " + next + (next.getData() == null ? "" : " " + next.getData()));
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
            if (stack.get(i).get().isFinishing()) close(stack.remove(i));
        if (stack.isEmpty()) throw new IllegalStateException("No activity of the app is left on screen.");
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

    /** An intent for the app's activity NAME, with extras k=v,k=v ("action" and "data" set those). */
    static Intent intent(String name, String extras) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name.contains(".") ? name
                : "br.com.miririo.protecaopessoal." + name));
        for (String pair : extras.split(",")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? kv[1] : "";
            if (kv[0].equals("action")) intent.setAction(value);
            else if (kv[0].equals("data")) intent.setData(Uri.parse(value));
            else if (value.equals("true") || value.equals("false")) intent.putExtra(kv[0], Boolean.parseBoolean(value));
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

    /** Lets the app run, with the services that it starts and stops (host.Push). */
    static void idle(long millis) throws Exception {
        long until = System.currentTimeMillis() + millis;
        do {
            Push.runServices();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < until);
    }

    void run(String steps) throws Exception {
        for (String step : steps.split(";")) {
            if (step.isEmpty()) continue;
            System.out.println("> " + step);
            String[] part = step.split(":", 2);
            String arg = part.length > 1 ? part[1] : "";
            Activity activity = top();
            switch (part[0]) {
                case "click":
                    if (!clickMenu(arg)) taker(find(activity, arg, false), false).performClick();
                    break;
                case "hold": taker(find(activity, arg, false), true).performLongClick(); break;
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
                case "back": activity.onBackPressed(); break;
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
                case "yubikey": host.key.KeyIsoDep.hold(activity, arg); break;
                default: throw new IllegalArgumentException("Unknown step: " + step);
            }
            idle(part[0].equals("wait") ? Long.parseLong(arg) : 500);
        }
    }

    /** The shown view with that text (or field with that hint), topmost window first. */
    private static View find(Activity activity, String text, boolean field) {
        List<View> windows = windows(activity);
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = find(windows.get(i), text, field);
            if (found != null) return found;
        }
        throw new IllegalStateException("Nothing shown reads \"" + text + "\"");
    }

    /** The view itself, or its nearest parent that takes a tap (or a long press). */
    private static View taker(View view, boolean longPress) {
        while (!(longPress ? view.isLongClickable() : view.isClickable()) && view.getParent() instanceof View)
            view = (View) view.getParent();
        return view;
    }

    /** The text itself, or a pattern for it (e.g. click:\d+:\d+ for the clock). */
    private static boolean reads(String shown, String text) {
        try {
            return shown.equals(text) || shown.matches(text);
        } catch (java.util.regex.PatternSyntaxException notAPattern) {
            return false;
        }
    }

    private static View find(View view, String text, boolean field) {
        if (!view.isShown()) return null;
        if (field && view instanceof EditText) {
            CharSequence hint = ((EditText) view).getHint(), description = view.getContentDescription();
            if (hint != null && text.equals(hint.toString()) || description != null && text.equals(description.toString())) return view;
        } else if (!field && (view instanceof TextView && reads(((TextView) view).getText().toString(), text)
                || view.getContentDescription() != null && reads(view.getContentDescription().toString(), text))) {
            return view;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, field);
                if (found != null) return found;
            }
        return null;
    }
}
