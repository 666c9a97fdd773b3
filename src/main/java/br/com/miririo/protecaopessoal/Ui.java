/*
 * Static helpers that build the app's dark-themed views in code, using the color palette declared
 * here. Sizes are given in dp and converted by dp; the button, card and navigation builders
 * combine text, rounded, ripple and icon. icon draws named stroke icons from path data in a 24×24
 * box scaled to the drawable's bounds. configureWindow and applyInsets set the system bar colors
 * and pad a view by the system bars.
 */
package br.com.miririo.protecaopessoal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.PathParser;

final class Ui {
    static final int BACKGROUND = Color.rgb(5, 10, 18);
    static final int SURFACE = Color.rgb(12, 20, 28);
    static final int SURFACE_ALT = Color.rgb(21, 33, 54);
    static final int BORDER = Color.rgb(35, 46, 55);
    static final int TEXT = Color.rgb(248, 250, 252);
    static final int MUTED = Color.rgb(177, 183, 191);
    static final int BLUE = Color.rgb(37, 99, 235);
    static final int CYAN = Color.rgb(34, 211, 238);
    static final int GREEN = Color.rgb(52, 211, 153);
    static final int RED = Color.rgb(248, 113, 113);
    static final int AMBER = Color.rgb(251, 191, 36);

    private Ui() {
    }

    /**
     * Converts dp to pixels with rounding, e.g. 52 dp at density 2.75 gives 143 px.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static LinearLayout column(Context context, int padding) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(context, padding), dp(context, padding), dp(context, padding), dp(context, padding));
        return layout;
    }

    static TextView text(Context context, String value, float size, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(size);
        textView.setTextColor(color);
        // Bold means the medium font family in NORMAL style, not a synthetic bold.
        textView.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        // Adds 2 dp of extra spacing per line and keeps the line-height multiplier at 1.
        textView.setLineSpacing(dp(context, 2), 1);
        return textView;
    }

    static Button primaryButton(Context context, String label) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(context, 52));
        button.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8));
        // StateListDrawable picks the first matching entry, so the disabled entry must come before
        // the empty catch-all set.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{-android.R.attr.state_enabled}, rounded(SURFACE_ALT, BORDER, 14, context));
        background.addState(new int[0], ripple(rounded(BLUE, BLUE, 14, context)));
        button.setBackground(background);
        // Text turns muted when the button is disabled.
        button.setTextColor(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]}, new int[]{MUTED, Color.WHITE}));
        return button;
    }

    static Button secondaryButton(Context context, String label) {
        Button button = primaryButton(context, label);
        // Replacing the background drops the disabled state list, so a disabled secondary button
        // differs only by its muted text color.
        button.setBackground(ripple(rounded(SURFACE_ALT, BORDER, 16, context)));
        return button;
    }

    static GradientDrawable rounded(int color, int strokeColor, int radius, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setStroke(dp(context, 1), strokeColor);
        drawable.setCornerRadius(dp(context, radius));
        return drawable;
    }

    static GradientDrawable gradient(int first, int second, int radius, Context context) {
        // Diagonal gradient from top-left to bottom-right, with no stroke.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{first, second});
        drawable.setCornerRadius(dp(context, radius));
        return drawable;
    }

    static Drawable ripple(Drawable content) {
        // A null mask confines the ripple to the content drawable's shape.
        return new RippleDrawable(ColorStateList.valueOf(Color.argb(45, 255, 255, 255)), content, null);
    }

    static void configureWindow(Window window) {
        window.setStatusBarColor(BACKGROUND);
        window.setNavigationBarColor(BACKGROUND);
        // Clearing all visibility flags drops light status and navigation bar modes, so the system
        // icons stay light on the dark bars.
        window.getDecorView().setSystemUiVisibility(0);
    }

    /**
     * The starting padding is captured once, so repeated inset dispatches add to that base instead
     * of accumulating.
     */
    static void applyInsets(final View view) {
        final int left = view.getPaddingLeft();
        final int top = view.getPaddingTop();
        final int right = view.getPaddingRight();
        final int bottom = view.getPaddingBottom();
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            // API 30 and later reads system bars through WindowInsets.Type; older versions use the
            // system-window inset getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets system = insets.getInsets(WindowInsets.Type.systemBars());
                v.setPadding(left + system.left, top + system.top, right + system.right, bottom + system.bottom);
            } else {
                v.setPadding(left + insets.getSystemWindowInsetLeft(), top + insets.getSystemWindowInsetTop(),
                        right + insets.getSystemWindowInsetRight(), bottom + insets.getSystemWindowInsetBottom());
            }
            // Insets are returned unconsumed, so children still receive them.
            return insets;
        });
        // Asks for a new dispatch so the padding applies even if insets were already delivered.
        view.requestApplyInsets();
    }

    static LinearLayout.LayoutParams matchHeight(int height, Context context) {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(context, height));
    }

    /**
     * Any unrecognized name falls through to the default shape, so a typo yields an icon instead
     * of an error.
     */
    static Drawable icon(Context context, String name, int color) {
        String data;
        switch (name) {
            case "search": data = "M17,10A7,7 0,1 1,3,10A7,7 0,1 1,17,10 M15,15L21,21"; break;
            case "settings": data = "M9,3H15L16,6L19,7L21,10L19,12L20,15L17,18L14,18L12,21L9,19L6,19L4,16L5,13L3,10L5,7L8,6Z M15,12A3,3 0,1 1,9,12A3,3 0,1 1,15,12"; break;
            case "account": data = "M16,7A4,4 0,1 1,8,7A4,4 0,1 1,16,7 M4,21V19C4,14 20,14 20,19V21"; break;
            case "back": data = "M15,5L8,12L15,19"; break;
            case "chevron": data = "M6,9L12,15L18,9"; break;
            case "apps": data = "M3,3H9V9H3Z M15,3H21V9H15Z M3,15H9V21H3Z M15,15H21V21H15Z"; break;
            case "lock": data = "M6,10H18V21H6Z M8,10V7A4,4 0,0 1,16,7V10 M12,14V17"; break;
            case "link": data = "M10,13L14,9 M8,15L6,17C2,21 -1,15 3,12L7,8C9,6 11,6 13,8 M11,16C13,18 15,18 17,16L21,12C25,8 21,4 18,7L16,9"; break;
            case "outlineShield": data = "M12,3L21,6V12C21,18 16,21 12,23C8,21 3,18 3,12V6Z"; break;
            case "eye": data = "M2,12C7,3 17,3 22,12C17,21 7,21 2,12Z M15,12A3,3 0,1 1,9,12A3,3 0,1 1,15,12"; break;
            default: data = "M12,3L20,6V12C20,17 16,20 12,22C8,20 4,17 4,12V6Z M8,12L11,15L16,9"; break;
        }
        // The path is parsed once per call and shared by every draw of this drawable.
        final Path path = PathParser.createPathFromPathData(data);
        Drawable drawable = new Drawable() {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void draw(Canvas canvas) {
                paint.setColor(color);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.7f);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                // save and restore undo the translate and scale so the canvas is left unchanged
                // for later drawing.
                canvas.save();
                // Maps the 24-unit path box onto the bounds; at 22 dp and density 2 that is 44 px,
                // a scale of about 1.83, so the 1.7-unit stroke is about 3.1 px wide.
                canvas.translate(getBounds().left, getBounds().top);
                canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
                canvas.drawPath(path, paint);
                canvas.restore();
            }

            @Override
            public void setAlpha(int alpha) {
                paint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
                paint.setColorFilter(colorFilter);
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
        // Callers pass the drawable to setCompoundDrawables, which uses the bounds as set, so a
        // default 22 dp square is needed for it to appear.
        drawable.setBounds(0, 0, dp(context, 22), dp(context, 22));
        return drawable;
    }

    static void buttonIcon(Button button, String name) {
        button.setCompoundDrawables(icon(button.getContext(), name, CYAN), null, null, null);
        // 12 dp gap between the leading icon and the label.
        button.setCompoundDrawablePadding(dp(button.getContext(), 12));
    }

    static View navigationItem(Context context, String label, String iconName, final boolean selected) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER);
        item.setMinimumHeight(dp(context, 48));
        // Selected items get a tinted fill and border; unselected ones use the surface color for
        // both, so no border shows.
        item.setBackground(ripple(rounded(selected ? Color.rgb(10, 31, 40) : SURFACE, selected ? Color.rgb(29, 61, 73) : SURFACE, 10, context)));
        item.setFocusable(true);
        item.setClickable(true);
        item.setSelected(selected);
        item.setContentDescription(label);
        // Screen readers announce the item as a button with its selected state, since a
        // LinearLayout has neither role.
        item.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
                info.setSelected(selected);
            }
        });

        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(icon(context, iconName, selected ? CYAN : MUTED));
        // The icon and label are hidden from accessibility so the item is read once, through its
        // content description.
        iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(context, 23), dp(context, 23));
        item.addView(iconView, iconParams);

        TextView labelView = text(context, label, 14, selected ? CYAN : MUTED, false);
        labelView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.leftMargin = dp(context, 9);
        item.addView(labelView, labelParams);
        return item;
    }

    /**
     * Turns a button into a compact tile with a muted icon above the text and minimum widths
     * cleared.
     */
    static void appAction(final Button button, final String iconName, String target) {
        button.setTextSize(10);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(button.getContext(), 4), dp(button.getContext(), 6),
                dp(button.getContext(), 4), dp(button.getContext(), 6));
        button.setCompoundDrawables(null, icon(button.getContext(), iconName, MUTED), null, null);
        button.setCompoundDrawablePadding(dp(button.getContext(), 4));
        // Uses the text set at call time, so the label must be set first; e.g. label "Abrir" and
        // target "Mapas" give "Abrir de Mapas".
        button.setContentDescription(button.getText() + " de " + target);
    }

    /**
     * Card with an icon title and muted body text; the body's top padding spaces it below the
     * title.
     */
    static LinearLayout infoCard(Context context, String iconName, String title, String body) {
        LinearLayout card = column(context, 18);
        card.setBackground(rounded(SURFACE, BORDER, 18, context));
        TextView titleView = text(context, title, 17, TEXT, true);
        titleView.setCompoundDrawables(icon(context, iconName, CYAN), null, null, null);
        titleView.setCompoundDrawablePadding(dp(context, 12));
        card.addView(titleView);
        TextView bodyView = text(context, body, 14, MUTED, false);
        bodyView.setPadding(0, dp(context, 10), 0, 0);
        card.addView(bodyView);
        return card;
    }
}
