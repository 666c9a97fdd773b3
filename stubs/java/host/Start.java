/*
 * The host's start: Android itself is not here, so this runs the app in Robolectric as Android
 * would. It launches the named activity of the app through an intent (with optional extras
 * k=v,k=v; "action" and "data" set the intent's action and data), lets the looper run, saves a
 * PNG screenshot of the window (and of dialogs and popups over it) and prints the texts on screen.
 * Steps (host.Steps) act on the screens in between, as a user would.
 * Usage: java ... host.Start <Activity> [k=v,k=v] [steps]   (see the README)
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;


public final class Start {
    public static void main(String[] args) {
        System.setProperty("start.activity", args.length > 0 && !args[0].isEmpty() ? args[0] : "LauncherActivity");
        System.setProperty("start.extras", args.length > 1 ? args[1] : "");
        System.setProperty("start.steps", args.length > 2 ? args[2] : "");
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, qualifiers = "w400dp-h800dp", shadows = {host.key.KeyIsoDep.class, Platform.class, Platform.Wallpaper.class, Widgets.Host.class, Widgets.Manager.class})
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Run {
        @Test
        public void start() throws Exception {
            AndroidKeyStoreProvider.install();
            Panel.start();
            Platform.install();
            Phone.installApps(org.robolectric.RuntimeEnvironment.getApplication());
            Widgets.install(org.robolectric.RuntimeEnvironment.getApplication());
            host.key.KeyIsoDep.nfcOn(org.robolectric.RuntimeEnvironment.getApplication());
            Intent intent = Steps.intent(System.getProperty("start.activity"), System.getProperty("start.extras"));
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Steps steps = new Steps(Robolectric.buildActivity(type, intent).setup());
            Steps.idle(Long.getLong("start.wait", 3000), false);
            steps.run(System.getProperty("start.steps"));
            Activity activity = steps.top();
            if (activity == null) {
                System.out.println("== no activity of the app is left on screen");
                return;
            }
            List<View> windows = Steps.windows(activity);
            View window = windows.get(0);
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            window.draw(canvas);
            System.out.println("== " + activity.getClass().getSimpleName());
            print(window);
            // Dialogs and popups over it, where their window puts them: a centred one is centred.
            for (View top : windows.subList(1, windows.size())) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) top.getLayoutParams();
                if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
                    canvas.drawColor(Color.argb(Math.round(params.dimAmount * 255), 0, 0, 0));
                boolean centred = (params.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL;
                canvas.save();
                canvas.translate(centred ? (bitmap.getWidth() - top.getWidth()) / 2f : params.x,
                        centred ? (bitmap.getHeight() - top.getHeight()) / 2f : params.y);
                top.draw(canvas);
                canvas.restore();
                System.out.println("== window over it");
                print(top);
            }
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null) System.out.println("== toast: " + toast);
            File file = new File(System.getProperty("start.screenshot", "target/screen.png")).getAbsoluteFile();
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: " + file);
        }

        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
                CharSequence hint = ((EditText) view).getHint();
                if (hint != null) System.out.println("[" + hint + "]");
            } else if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.length() > 0) System.out.println(text);
            }
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
