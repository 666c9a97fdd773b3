/*
 * Builds the folder screens of the launcher as full-screen dialogs: a paged 3x3 folder view, a
 * rename sheet, a popup action menu and a checkbox picker for adding apps. Every folder flow
 * starts from a FolderEntry that openFolderByName builds from the package set stored under the
 * folder name. The drawerFolder flag picks either the drawer folder map or the home folder map,
 * and every call passes it on. A dialog that hands off to another closes itself first. After
 * saving, a flow re-renders the drawer grid or the public pages, then reopens the folder by name
 * so it shows the stored state. Folder names are the keys every step uses, so after a rename the
 * returned name is the one later steps must use.
 */
package br.com.miririo.protecaopessoal;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Each folder open builds new views from the stored sets. Nothing here updates an open folder in
 * place; changes are shown by closing and reopening.
 */
public final class LauncherActivity extends Activity {
    /**
     * Every app entry the activity holds. The add-apps picker offers only entries from this list.
     */
    private final List<AppEntry> apps = new ArrayList<>();

    /**
     * One folder ready for display. members holds the resolved entries in the stored set's
     * iteration order. drawerFolder picks which stored map is read or written and which surface is
     * re-rendered afterwards.
     */
    private static final class FolderEntry {
        final String name;
        final List<AppEntry> members;
        final boolean drawerFolder;

        /**
         * Defaults to a home folder, with drawerFolder false.
         */
        FolderEntry(String n, List<AppEntry> m) {
            this(n, m, false);
        }

        FolderEntry(String n, List<AppEntry> m, boolean drawer) {
            name = n;
            members = m;
            drawerFolder = drawer;
        }
    }

    /**
     * packageName is the key kept in folder sets and checked against the hidden and discreet sets.
     * label is shown and also searched by the picker.
     */
    static final class AppEntry {
        final String label;
        final String packageName;
        final Drawable icon;

        AppEntry(String label, String packageName, Drawable icon) {
            this.label = label;
            this.packageName = packageName;
            this.icon = icon;
        }
    }

    /**
     * opensChild is a one-element array so the lambdas can set it. It tells the dismiss listener
     * that another dialog is taking over, so the listener skips its own name commit and re-render.
     */
    private void openFolder(FolderEntry folder) {
        Dialog dialog = new Dialog(this);
        boolean[] opensChild = new boolean[] {false};
        FrameLayout window = new FrameLayout(this);
        applyLauncherBackground(window);
        softenDrawerWallpaper(window);
        // Positions below are fractions of the screen size. Example: a 2400 px tall screen puts
        // the name at 288 px, the add button at 660 px and the card at 768 px from the top, and
        // the card is 1200 px high.
        int routeHeight = getResources().getDisplayMetrics().heightPixels;
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        // Example: a 1080 px wide screen gives a folder width of Math.round(820.8) = 821 px.
        int compactFolderWidth = Math.round(displayWidth * 0.76f);
        // Lets the root layer take focus, so the requestFocus call at the end keeps focus away
        // from the name field.
        window.setFocusableInTouchMode(true);

        // Pages scroll horizontally within the folder itself. Folder names stay fixed while pages swipe left and right.
        LinearLayout card = Ui.column(this, 0);
        card.setPadding(Ui.dp(this, 12), Ui.dp(this, 26), Ui.dp(this, 12), Ui.dp(this, 18));
        card.setBackground(Ui.rounded(Color.argb(65, 255, 255, 255), 0, 34, this));

        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);

        // Here the name field is a click target, not an editor. It is made non-focusable below, so
        // a tap reaches its click listener, which opens the separate rename sheet.
        EditText folderName = new EditText(this);
        folderName.setText(folder.name);
        folderName.setTextColor(Color.WHITE);
        folderName.setHintTextColor(Ui.MUTED);
        folderName.setTextSize(29f);
        folderName.setGravity(Gravity.CENTER);
        folderName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        folderName.setBackgroundColor(Color.TRANSPARENT);
        folderName.setPadding(0, 0, Ui.dp(this, 8), 0);
        folderName.setSingleLine(true);
        folderName.setSelectAllOnFocus(false);
        folderName.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Keep the keyboard closed unless the user explicitly taps the name.
        folderName.setFocusable(false);
        folderName.setCursorVisible(false);
        topBar.addView(folderName, new LinearLayout.LayoutParams(0, Ui.dp(this, 54), 1f));

        // Both header actions share one rounded style. The add button's background is cleared once
        // it moves onto the full-screen layer.
        TextView addInside = folderHeaderAction("+");
        TextView options = folderHeaderAction("\u22ee");
        topBar.addView(addInside, new LinearLayout.LayoutParams(Ui.dp(this, 46), Ui.dp(this, 46)));
        topBar.addView(options, new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 46)));
        // The name and the add button are placed directly on the full-screen layer instead of the top bar.
        topBar.removeView(folderName);
        topBar.removeView(addInside);
        FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(compactFolderWidth, Ui.dp(this, 64), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        nameParams.topMargin = Math.round(routeHeight * 0.12f);
        window.addView(folderName, nameParams);

        FrameLayout.LayoutParams actionParams = new FrameLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44), Gravity.TOP | Gravity.RIGHT);
        actionParams.topMargin = Math.round(routeHeight * 0.275f);
        // The margin is the side gap plus 14dp, which places the button just inside the card's
        // right edge. With 1080 and 821 px the gap is (1080 - 821) / 2 = 129 px, using integer
        // division.
        actionParams.rightMargin = ((displayWidth - compactFolderWidth) / 2) + Ui.dp(this, 14);
        addInside.setBackgroundColor(Color.TRANSPARENT);
        window.addView(addInside, actionParams);

        int iconSize = Ui.dp(this, 50);
        int pageDotsHeight = Ui.dp(this, 20);
        // The card's 12dp side padding leaves exactly gridWidth for the pager, so each page is as
        // wide as the pager. The page math in the scroll listener depends on this.
        int gridWidth = compactFolderWidth - Ui.dp(this, 24);
        int cellWidth = gridWidth / 3;
        // Ceiling of members / 9, with at least one page. 0 members gives 1 empty page, 9 gives 1,
        // and 10 gives (10 + 8) / 9 = 2.
        int pageCount = Math.max(1, (folder.members.size() + 8) / 9);

        PagedAppsScrollView pager = new PagedAppsScrollView(this);
        pager.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Each page is a 3x3 grid holding up to nine members. The pages sit side by side in one
        // horizontal row inside the pager.
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            GridLayout grid = new GridLayout(this);
            grid.setColumnCount(3);
            grid.setRowCount(3);
            grid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
            // Clamps the last page. With 10 members, page 1 covers only index 9, since min(10, 18)
            // = 10.
            int pageEnd = Math.min(folder.members.size(), (pageIndex * 9) + 9);
            for (int index = pageIndex * 9; index < pageEnd; index++) {
                // This final copy is what the click lambdas capture, so each one acts on its own
                // member.
                final AppEntry member = folder.members.get(index);
                LinearLayout icon = Ui.column(this, 4);
                icon.setGravity(Gravity.CENTER_HORIZONTAL);
                ImageView img = new ImageView(this);
                img.setImageDrawable(member.icon);
                icon.addView(img, new LinearLayout.LayoutParams(iconSize, iconSize));
                TextView label = Ui.text(this, member.label, 11, Color.WHITE, false);
                label.setGravity(Gravity.CENTER);
                label.setSingleLine(true);
                label.setEllipsize(TextUtils.TruncateAt.END);
                icon.addView(label, new LinearLayout.LayoutParams(-1, -2));
                GridLayout.LayoutParams p = new GridLayout.LayoutParams();
                p.width = cellWidth;
                p.height = Ui.dp(this, 98);
                grid.addView(icon, p);
                icon.setOnClickListener(v -> openApp(member));
                // A long press offers removal. The action sets opensChild and dismisses first, so
                // the dismiss listener skips its commit before removeAppFromFolder runs. Returning
                // true consumes the press, so no click follows.
                icon.setOnLongClickListener(v -> {
                    showFolderActions(icon, new String[] {"Remover da pasta"}, new Runnable[] {
                            () -> {
                                opensChild[0] = true;
                                dialog.dismiss();
                                removeAppFromFolder(folder.name, member.packageName, folder.drawerFolder);
                            }
                    });
                    return true;
                });
            }
            // Every page is 294dp high. The pager and its slot in the card use the same height.
            row.addView(grid, new LinearLayout.LayoutParams(gridWidth, Ui.dp(this, 294)));
        }
        pager.addView(row, new FrameLayout.LayoutParams(-2, Ui.dp(this, 294)));
        card.addView(pager, new LinearLayout.LayoutParams(-1, Ui.dp(this, 294)));

        LinearLayout pageIndicator = new LinearLayout(this);
        pageIndicator.setGravity(Gravity.CENTER);
        // One dot per page. The first dot starts highlighted because the pager starts at scroll
        // offset 0.
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            View page = new View(this);
            page.setBackground(Ui.rounded(pageIndex == 0 ? Color.WHITE : Color.argb(105, 255, 255, 255), 0, 6, this));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Ui.dp(this, 6), Ui.dp(this, 6));
            p.setMargins(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
            pageIndicator.addView(page, p);
        }
        pager.setOnScrollChangeListener((v, sx, sy, oldSx, oldSy) -> {
            // Rounds the scroll offset to the nearest page and clamps it. With a 790 px pager, sx
            // = 1300 gives round(1.65) = 2, which is cut to 1 when there are two pages.
            // Math.max(1, width) avoids dividing by zero before layout.
            int currentPage = Math.max(0, Math.min(pageCount - 1, Math.round(sx / (float) Math.max(1, pager.getWidth()))));
            for (int pageIndex = 0; pageIndex < pageIndicator.getChildCount(); pageIndex++) {
                pageIndicator.getChildAt(pageIndex).setBackground(Ui.rounded(pageIndex == currentPage ? Color.WHITE : Color.argb(105, 255, 255, 255), 0, 6, this));
            }
        });
        // With a single page the dots are INVISIBLE rather than GONE, so they keep their space and
        // the card's layout does not change with the page count.
        pageIndicator.setVisibility(pageCount > 1 ? View.VISIBLE : View.INVISIBLE);
        card.addView(pageIndicator, new LinearLayout.LayoutParams(-1, pageDotsHeight));

        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(compactFolderWidth, Math.round(routeHeight * 0.5f));
        cardParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        cardParams.topMargin = Math.round(routeHeight * 0.32f);
        // A clickable card consumes its own taps. Only taps on the surrounding layer reach the
        // dismissing listener set next.
        card.setClickable(true);
        window.setOnClickListener(view -> dialog.dismiss());
        window.addView(card, cardParams);

        dialog.setContentView(window);
        dialog.setCanceledOnTouchOutside(true);
        // Hands off to the rename sheet without committing here. The sheet commits later, using
        // the original name as the old name.
        folderName.setOnClickListener(v -> {
            opensChild[0] = true;
            dialog.dismiss();
            showFolderRenameEditor(folder.name, folder.drawerFolder);
        });
        // Commits any name change first and passes on the returned name, because the picker looks
        // the folder up by that name.
        addInside.setOnClickListener(v -> {
            opensChild[0] = true;
            String currentName = commitFolderRename(folder.name, folderName.getText().toString(), folder.drawerFolder);
            dialog.dismiss();
            showAddAppsToFolder(currentName, folder.drawerFolder);
        });
        // The one menu action commits the current name, then hands the returned name to
        // confirmDeleteFolder.
        options.setOnClickListener(v -> showFolderActions(options, new String[] {"Apagar pasta"}, new Runnable[] {
                () -> {
                    opensChild[0] = true;
                    String currentName = commitFolderRename(folder.name, folderName.getText().toString(), folder.drawerFolder);
                    dialog.dismiss();
                    confirmDeleteFolder(currentName, folder.drawerFolder);
                }
        }));
        // Runs on every close, including outside taps and back. When no child dialog takes over,
        // it commits the name and re-renders the surface that matches the folder kind.
        dialog.setOnDismissListener(d -> {
            if (!opensChild[0]) {
                commitFolderRename(folder.name, folderName.getText().toString(), folder.drawerFolder);
                if (folder.drawerFolder) renderDrawerGrid(); else renderPublicPages("");
            }
        });
        dialog.show();
        // Window settings are applied after show(), and getWindow can return null, so they are
        // guarded. A full-size layout with a transparent background lets the root layer cover the
        // screen while the dim shows through.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(-1, -1);
            dialog.getWindow().setDimAmount(0.38f);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // ADJUST_NOTHING stops the fixed-fraction positions from shifting when a keyboard
            // opens.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        window.requestFocus();
        // With animations disabled the card stays at full scale and alpha, so it still appears.
        if (ValueAnimator.areAnimatorsEnabled()) {
            card.setScaleX(0.86f);
            card.setScaleY(0.86f);
            card.setAlpha(0f);
            card.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(220).setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    /**
     * Touching outside does not close this sheet. Both Cancel and Save reopen the folder, so the
     * user always ends up back in the folder view.
     */
    private void showFolderRenameEditor(String oldName, boolean drawerFolder) {
        Dialog dialog = new Dialog(this);
        FrameLayout window = new FrameLayout(this);
        window.setPadding(Ui.dp(this, 22), Ui.dp(this, 58), Ui.dp(this, 22), Ui.dp(this, 22));
        LinearLayout sheet = Ui.column(this, 12);
        sheet.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 16));
        sheet.setBackground(Ui.rounded(Color.argb(255, 35, 36, 42), Color.argb(90, 255, 255, 255), 24, this));
        sheet.addView(Ui.text(this, "Nome da pasta", 16, Color.WHITE, true), Ui.matchHeight(30, this));
        EditText input = new EditText(this);
        input.setText(oldName);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(Ui.MUTED);
        input.setSingleLine(true);
        input.setSelectAllOnFocus(true);
        input.setTextSize(20f);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setBackground(Ui.rounded(Color.argb(125, 12, 13, 17), Color.argb(120, 255, 255, 255), 16, this));
        input.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), 0);
        sheet.addView(input, Ui.matchHeight(54, this));
        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        TextView cancel = Ui.text(this, "Cancelar", 14, Color.rgb(205, 208, 216), true);
        cancel.setGravity(Gravity.CENTER);
        TextView save = Ui.text(this, "Salvar", 14, Color.WHITE, true);
        save.setGravity(Gravity.CENTER);
        save.setBackground(Ui.ripple(Ui.rounded(Color.argb(105, 255, 255, 255), 0, 17, this)));
        actions.addView(cancel, new LinearLayout.LayoutParams(Ui.dp(this, 92), Ui.dp(this, 42)));
        actions.addView(save, new LinearLayout.LayoutParams(Ui.dp(this, 82), Ui.dp(this, 42)));
        sheet.addView(actions);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(-1, -2);
        p.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        window.addView(sheet, p);
        dialog.setContentView(window);
        dialog.setCanceledOnTouchOutside(false);
        // Shared by Save and the keyboard's Done key. It commits, closes, re-renders, then reopens
        // under the name that commitFolderRename returns.
        Runnable apply = () -> {
            String newName = commitFolderRename(oldName, input.getText().toString(), drawerFolder);
            dialog.dismiss();
            if (drawerFolder) renderDrawerGrid(); else renderPublicPages("");
            openFolderByName(newName, drawerFolder);
        };
        cancel.setOnClickListener(v -> {
            dialog.dismiss();
            // Cancel reopens the folder under the old name without committing anything.
            openFolderByName(oldName, drawerFolder);
        });
        save.setOnClickListener(v -> apply.run());
        input.setOnEditorActionListener((v, actionId, event) -> {
            // Returns false for any other editor action, which leaves it to the default handling.
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            apply.run();
            return true;
        });
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(-1, -1);
            dialog.getWindow().setDimAmount(0.45f);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // ALWAYS_VISIBLE asks for the keyboard when the sheet opens. ADJUST_RESIZE shrinks the
            // window so the sheet stays above the keyboard.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        input.requestFocus();
        // Posting the call delays showSoftInput until the input is attached and focused. Called
        // directly after show(), it may find no focused view.
        input.post(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * Common look for the folder header buttons. setClickable stops taps from falling through to
     * the dismissing background.
     */
    private TextView folderHeaderAction(String text) {
        TextView action = Ui.text(this, text, 25, Color.WHITE, false);
        action.setGravity(Gravity.CENTER);
        action.setBackground(Ui.rounded(Color.argb(80, 255, 255, 255), 0, 23, this));
        action.setClickable(true);
        return action;
    }

    /**
     * labels[i] runs actions[i], so actions must be at least as long as labels. The popup is
     * created focusable, so back and outside taps close it.
     */
    private void showFolderActions(View anchor, String[] labels, Runnable[] actions) {
        LinearLayout box = Ui.column(this, 0);
        box.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));
        box.setBackground(Ui.rounded(Color.argb(252, 48, 49, 56), Color.argb(65, 255, 255, 255), 18, this));
        PopupWindow popup = new PopupWindow(box, Ui.dp(this, 210), -2, true);
        for (int itemIndex = 0; itemIndex < labels.length; itemIndex++) {
            final int actionIndex = itemIndex;
            TextView item = Ui.text(this, labels[itemIndex], 15, Color.WHITE, false);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(Ui.dp(this, 15), 0, Ui.dp(this, 15), 0);
            item.setOnClickListener(v -> {
                // The popup closes before the action runs, so the action can open a new dialog
                // without the menu still on screen.
                popup.dismiss();
                actions[actionIndex].run();
            });
            box.addView(item, new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)));
        }
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setElevation(Ui.dp(this, 10));
        // Shift the menu to the left of the anchor.
        popup.showAsDropDown(anchor, -Ui.dp(this, 165), -Ui.dp(this, 8));
    }

    /**
     * Shorthand for a home folder.
     */
    private void openFolderByName(String folderName) {
        openFolderByName(folderName, false);
    }

    /**
     * Shows nothing if no folder is stored under this name. Packages that findApp cannot resolve
     * are left out, so the folder lists only resolved apps, in the stored set's iteration order.
     */
    private void openFolderByName(String folderName, boolean drawerFolder) {
        Set<String> packages = drawerFolder ? SecurePrefs.drawerFolders(this).get(folderName) : SecurePrefs.folders(this).get(folderName);
        if (packages == null) return;
        List<AppEntry> members = new ArrayList<>();
        for (String packageName : packages) {
            AppEntry app = findApp(packageName);
            if (app != null) members.add(app);
        }
        openFolder(new FolderEntry(folderName, members, drawerFolder));
    }

    private void showAddAppsToFolder(String folderName) {
        showAddAppsToFolder(folderName, false);
    }

    /**
     * Returns silently when no folder is stored under this name.
     */
    private void showAddAppsToFolder(String folderName, boolean drawerFolder) {
        Set<String> selected = drawerFolder ? SecurePrefs.drawerFolders(this).get(folderName) : SecurePrefs.folders(this).get(folderName);
        if (selected == null) return;
        List<AppEntry> options = new ArrayList<>();
        Set<String> hidden = SecurePrefs.hiddenPackages(this);
        Set<String> discreet = SecurePrefs.discreetPackages(this);
        // Offers only apps that are not already in this folder and not in the hidden or discreet
        // sets. Apps that belong to other folders are still offered.
        for (AppEntry app : apps) {
            if (!selected.contains(app.packageName) && !hidden.contains(app.packageName) && !discreet.contains(app.packageName)) options.add(app);
        }
        Dialog dialog = new Dialog(this);
        LinearLayout box = Ui.column(this, 0);
        box.setPadding(Ui.dp(this, 18), Ui.dp(this, 14), Ui.dp(this, 18), Ui.dp(this, 12));
        box.setBackgroundColor(Color.rgb(20, 21, 26));

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "\u2039", 36, Color.WHITE, false);
        back.setGravity(Gravity.CENTER);
        top.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 46), Ui.dp(this, 50)));
        top.addView(Ui.text(this, "Selecionar aplicativos", 20, Color.WHITE, true), new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 1f));
        TextView save = Ui.text(this, "Adicionar", 14, Color.rgb(115, 205, 255), true);
        save.setGravity(Gravity.CENTER);
        top.addView(save, new LinearLayout.LayoutParams(Ui.dp(this, 82), Ui.dp(this, 50)));
        box.addView(top);

        EditText searchInput = new EditText(this);
        searchInput.setHint("Pesquisar aplicativos");
        searchInput.setTextColor(Color.WHITE);
        searchInput.setHintTextColor(Color.rgb(155, 156, 164));
        searchInput.setSingleLine(true);
        searchInput.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        searchInput.setBackground(Ui.rounded(Color.rgb(42, 43, 50), 0, 23, this));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, Ui.dp(this, 48));
        searchParams.setMargins(0, Ui.dp(this, 8), 0, Ui.dp(this, 12));
        box.addView(searchInput, searchParams);

        LinearLayout list = Ui.column(this, 0);
        // boxes, optionViews and options share indexes: entry i in each belongs to the same row.
        // Both the search filter and the save loop depend on this.
        List<CheckBox> boxes = new ArrayList<>();
        List<View> optionViews = new ArrayList<>();
        for (AppEntry option : options) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            CheckBox checkbox = new CheckBox(this);
            checkbox.setButtonTintList(ColorStateList.valueOf(Color.rgb(90, 190, 245)));
            row.addView(checkbox, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 56)));
            ImageView img = new ImageView(this);
            img.setImageDrawable(option.icon);
            row.addView(img, new LinearLayout.LayoutParams(Ui.dp(this, 38), Ui.dp(this, 38)));
            TextView label = Ui.text(this, option.label, 15, Color.WHITE, false);
            label.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 56), 1f);
            labelParams.setMargins(Ui.dp(this, 14), 0, 0, 0);
            row.addView(label, labelParams);
            // Tapping anywhere on the row toggles its checkbox.
            row.setOnClickListener(v -> checkbox.setChecked(!checkbox.isChecked()));
            list.addView(row, new LinearLayout.LayoutParams(-1, Ui.dp(this, 58)));
            boxes.add(checkbox);
            optionViews.add(row);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        box.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        searchInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Search only hides rows with GONE and keeps their checked state. A checked row
                // hidden by the query is still added on save.
                String query = normalize(s.toString());
                for (int optionIndex = 0; optionIndex < options.size(); optionIndex++) {
                    optionViews.get(optionIndex).setVisibility(matches(query, options.get(optionIndex)) ? View.VISIBLE : View.GONE);
                }
            }
        });
        // Back closes the picker without saving and without reopening the folder.
        back.setOnClickListener(v -> dialog.dismiss());
        save.setOnClickListener(v -> {
            // Copies the stored set so the existing order is kept. New packages are appended in
            // picker order, and a set cannot hold duplicates.
            Set<String> updated = new LinkedHashSet<>(selected);
            for (int optionIndex = 0; optionIndex < boxes.size(); optionIndex++) {
                if (boxes.get(optionIndex).isChecked()) {
                    String packageName = options.get(optionIndex).packageName;
                    // Before a package is added, it goes to the removal helper for the other
                    // folders of the same kind, drawer or home.
                    if (drawerFolder) removePackageFromOtherDrawerFolders(packageName, folderName);
                    else removePackageFromOtherFolders(packageName, folderName);
                    updated.add(packageName);
                    // For home folders only, the package's home flags and its stored home position
                    // are also updated through SecurePrefs.
                    if (!drawerFolder) {
                        SecurePrefs.setHomePackage(this, packageName, true);
                        SecurePrefs.setRemovedFromHome(this, packageName, false);
                        SecurePrefs.removeHomePosition(this, packageName);
                    }
                }
            }
            // One save covers all checked apps. With nothing checked, the unchanged set is written
            // back.
            if (drawerFolder) SecurePrefs.saveDrawerFolder(this, folderName, updated); else SecurePrefs.saveFolder(this, folderName, updated);
            dialog.dismiss();
            // Re-renders first, then reopens, so the folder view is built from the saved set.
            if (drawerFolder) renderDrawerGrid(); else renderPublicPages("");
            openFolderByName(folderName, drawerFolder);
        });
        dialog.setContentView(box);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(-1, -1);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Empty adapter, so the search listener only needs to override afterTextChanged.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
