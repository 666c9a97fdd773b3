/*
 * Hosts a launcher-style activity whose screens are built in code, with the visible screen held in
 * a field that steers back navigation. Back presses first close any open mode (app selection,
 * drawer rearranging, widget editor) and only then move between screens. It also holds a reusable
 * heading builder, plain data holders for apps, folders and widget edit targets, and a horizontal
 * scroller that snaps to whole pages.
 */
package br.com.miririo.protecaopessoal;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.List;

public final class LauncherActivity extends Activity {
    /**
     * The screen now showing; handleBackNavigation reads it to pick where back leads.
     */
    private Screen screen;
    private boolean rearrangingDrawer;
    private boolean selectingApps;
    /**
     * Cleared right after it runs, so the next back press falls through to screen navigation.
     */
    private Runnable dismissWidgetEditor;
    private View selectedWidgetFrame;

    private enum Screen { SETUP, PUBLIC, DRAWER, EDIT_HOME, UNLOCK, PRIVATE, CONFIG }

    static final class AppEntry {
        final String label; final String packageName; final Drawable icon;
        AppEntry(String label, String packageName, Drawable icon) { this.label = label; this.packageName = packageName; this.icon = icon; }
    }

    private static final class FolderEntry {
        final String name; final List<AppEntry> members; final boolean drawerFolder;
        FolderEntry(String name, List<AppEntry> members) { this(name, members, false); }
        /**
         * The two-argument constructor always sets drawerFolder to false.
         */
        FolderEntry(String name, List<AppEntry> members, boolean drawerFolder) { this.name = name; this.members = members; this.drawerFolder = drawerFolder; }
    }

    private static final class WidgetEditTarget {
        final int id; final View frame; final Runnable showEditor;
        WidgetEditTarget(int id, View frame, Runnable showEditor) { this.id = id; this.frame = frame; this.showEditor = showEditor; }
    }


    /**
     * Builds a row with a 52dp gradient badge holding the shield icon, followed by a column with
     * the small eyebrow line over the larger title, then appends the row to page.
     */
    private void addHeading(LinearLayout page, String eyebrow, String title) {
        LinearLayout heading = new LinearLayout(this);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER);
        header.setBackground(Ui.gradient(Ui.BLUE, Ui.CYAN, 16, this));
        ImageView shield = new ImageView(this);
        shield.setImageResource(R.drawable.ic_device_protection);
        header.addView(shield, new LinearLayout.LayoutParams(-1, -1));
        heading.addView(header, new LinearLayout.LayoutParams(Ui.dp(this, 52), Ui.dp(this, 52)));
        LinearLayout copy = Ui.column(this, 0);
        TextView label = Ui.text(this, eyebrow, 11f, Ui.CYAN, true);
        label.setLetterSpacing(0.08f);
        copy.addView(label);
        TextView heroTitle = Ui.text(this, title, 21f, Ui.TEXT, true);
        heroTitle.setPadding(0, Ui.dp(this, 3), 0, 0);
        copy.addView(heroTitle);
        // Zero width with weight 1 makes the text column fill whatever the badge leaves; the 13dp
        // left margin spaces it from the badge.
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, -2, 1);
        copyParams.setMargins(Ui.dp(this, 13), 0, 0, 0);
        heading.addView(copy, copyParams);
        page.addView(heading);
    }

    @Override
    public void onBackPressed() { handleBackNavigation(); }

    /**
     * Checks run in a fixed order: app selection, then drawer rearranging, then the widget editor,
     * and only then the screen. CONFIG goes back to PRIVATE; PRIVATE, UNLOCK, DRAWER and EDIT_HOME
     * go to PUBLIC; PUBLIC ignores back; SETUP or a null screen finishes the activity.
     */
    private void handleBackNavigation() {
        if (selectingApps) { endAppSelection(); return; }
        if (rearrangingDrawer) { endDrawerRearrange(); return; }
        if (selectedWidgetFrame != null && dismissWidgetEditor != null) { dismissWidgetEditor.run(); dismissWidgetEditor = null; return; }
        if (screen == Screen.CONFIG) showPrivate();
        else if (screen == Screen.PRIVATE || screen == Screen.UNLOCK) showPublic();
        else if (screen == Screen.DRAWER) showPublic();
        else if (screen == Screen.EDIT_HOME) showPublic();
        else if (screen != Screen.PUBLIC) finish();
    }

    /**
     * afterTextChanged stays abstract, so subclasses only need to implement that one callback.
     */
    private static abstract class SimpleTextWatcher implements android.text.TextWatcher {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    // Horizontal scroller that snaps to whole pages; a fast fling moves at most one page.
    private static final class PagedAppsScrollView extends HorizontalScrollView {
        /**
         * Width of one page in pixels; at zero or below, the view's own width is used, and the
         * divisor is never below 1.
         */
        private int pageExtent;
        private int explicitPageCount;
        private int touchStartPage;
        private boolean flung;

        PagedAppsScrollView(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(android.view.MotionEvent event) {
            if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
                flung = false;
                // Records the page where the touch began, e.g. scrollX 1500 with extent 1000
                // rounds to page 2. This also runs in onTouchEvent because ACTION_DOWN may reach
                // either method.
                touchStartPage = Math.round(getScrollX() / (float) Math.max(1, pageExtent > 0 ? pageExtent : getWidth()));
            }
            return super.onInterceptTouchEvent(event);
        }

        @Override
        public void fling(int velocityX) {
            int extent = Math.max(1, pageExtent > 0 ? pageExtent : getWidth());
            // Without an explicit count, pages = child width / extent, e.g. 3000 / 1000 = 3; with
            // no child it is 1.
            int count = explicitPageCount > 0 ? explicitPageCount : (getChildCount() == 0 ? 1 : Math.max(1, getChildAt(0).getWidth() / extent));
            // Stops the ACTION_UP handler from snapping over the fling target.
            flung = true;
            // Only flings faster than 450 px/s change the page, by exactly one; slower flings
            // return to the starting page. For example, start page 2 of 3 with velocity 800 gives
            // min(3, 2) = page 2.
            int direction = Math.abs(velocityX) > 450 ? (velocityX > 0 ? 1 : -1) : 0;
            int target = Math.max(0, Math.min(touchStartPage + direction, count - 1));
            smoothScrollTo(target * extent, 0);
        }

        @Override
        public boolean onTouchEvent(android.view.MotionEvent event) {
            if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
                flung = false;
                touchStartPage = Math.round(getScrollX() / (float) Math.max(1, pageExtent > 0 ? pageExtent : getWidth()));
            }
            boolean consumed = super.onTouchEvent(event);
            // Snaps when the finger lifts without a fling, or on any cancel.
            if ((event.getActionMasked() == android.view.MotionEvent.ACTION_UP && !flung)
                    || event.getActionMasked() == android.view.MotionEvent.ACTION_CANCEL) snapToNearestPage();
            return consumed;
        }

        private void snapToNearestPage() {
            int extent = Math.max(1, pageExtent > 0 ? pageExtent : getWidth());
            int count = explicitPageCount > 0
                    ? explicitPageCount
                    : (getChildCount() == 0 ? 1 : Math.max(1, getChildAt(0).getWidth() / extent));
            // Rounds to the nearest page and clamps it, e.g. scrollX 2600 with extent 1000 gives
            // 3, clamped to page 2 when there are 3 pages.
            int page = Math.max(0, Math.min(Math.round(getScrollX() / (float) extent), count - 1));
            smoothScrollTo(page * extent, 0);
        }
    }

}
