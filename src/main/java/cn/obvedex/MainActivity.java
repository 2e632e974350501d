/*
 * Shows the files that Library.scan finds in connected folders as a list or grid that can be
 * filtered, sorted and multi-selected, and also serves as an ACTION_GET_CONTENT picker that hands
 * chosen files back to the caller. onCreate restores saved state and builds the views. onResume
 * calls refresh, which scans on Library.IO and then, on the UI thread, refills files; applyFilter
 * derives visible from files using category, query and order, then updates the counter, footer and
 * both adapters. Item ids in selected are shared with the Rows adapter and MediaGrid. While
 * resumed, a ContentObserver and a timed poll trigger quiet refreshes, and the generation counter
 * discards results from superseded scans.
 */
package cn.obvedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Main screen listing the files found in the connected folders. */
@SuppressWarnings("deprecation")
public final class MainActivity extends Activity {
    /**
     * The index is the category number: applyFilter compares it with Item.category(), and 0 lets
     * every item through.
     */
    private static final String[] TYPES = {"全部", "文档", "图片", "视频", "音频", "压缩包", "其他"};
    /**
     * The index is the stored "order" preference: 0 sorts by modified time descending, 1 by name,
     * 2 by size descending.
     */
    private static final String[] SORTS = {"最新优先", "名称排序", "大小排序"};
    /**
     * The index is the stored view mode: 0 uses the ListView, and 1 and 2 use the GridView with
     * narrower or wider columns. VIEW_ICONS is parallel to it.
     */
    private static final String[] VIEWS = {"列表", "中等缩略图", "大缩略图"};
    private static final int[] VIEW_ICONS = {R.drawable.ic_list, R.drawable.ic_grid, R.drawable.ic_large};

    private Ui ui;
    private FileActions actions;
    private FileDeletion deletion;
    private PhonePickers pickers;
    /**
     * picking is true when launched with ACTION_GET_CONTENT; multi can only be true while picking
     * and EXTRA_ALLOW_MULTIPLE is set.
     */
    private boolean picking, multi;
    private int order;

    /**
     * files holds the scan results that pass the picker's MIME filter. visible is the filtered and
     * sorted subset, which Rows and MediaGrid read directly, so it is always refilled in place
     * rather than replaced.
     */
    private final ArrayList<Item> files = new ArrayList<>();
    private final ArrayList<Item> visible = new ArrayList<>();
    /**
     * Holds Item ids in the order they were picked. refresh prunes ids that are no longer found,
     * and applyFilter prunes hidden ones while selecting.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();
    private int category;
    private String query = "";
    private boolean busy;
    private boolean selecting;
    private boolean watching;
    /**
     * Incremented by each refresh; a scan's result is applied only if no later refresh has started
     * since.
     */
    private int generation;

    private LinearLayout root, footer;
    private ScrollView welcome;
    private LinearLayout page;
    private EditText search;
    private ImageView clear, logo;
    private ProgressBar loading;
    private ListView list;
    private GridView grid;
    private TextView empty, counter, notice, sortLabel, confirm, selectToggle;
    private LinearLayout viewButton;
    private ImageView viewIcon;
    private final ArrayList<TextView> chips = new ArrayList<>();
    private final SimpleDateFormat date = new SimpleDateFormat("yyyy/MM/dd  HH:mm", Locale.CHINA);
    private final Rows rows = new Rows();
    private MediaGrid tiles;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Quiet poll; it is skipped while paused or while a visible refresh or other work holds busy.
     */
    private final Runnable checkChanges = () -> {
        if (watching && !busy) refresh(true);
    };
    /**
     * Debounces notifications: each change restarts a 650 ms timer, so a burst of changes produces
     * one quiet refresh 650 ms after the last one.
     */
    private final ContentObserver changes = new ContentObserver(handler) {
        @Override public void onChange(boolean self) {
            if (!watching) return;
            handler.removeCallbacks(checkChanges);
            handler.postDelayed(checkChanges, 650);
        }
    };
    /**
     * The map instance last applied, compared by identity, so a quiet poll skips redrawing only
     * when the scan returns that same map object.
     */
    private Map<String, Item> displayed;
    /**
     * Registered only while selecting, on API 33 and later.
     */
    private OnBackInvokedCallback selectionBack;

    @Override protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ui = new Ui(this);
        actions = new FileActions(this);
        deletion = new FileDeletion(this);
        pickers = new PhonePickers(this);
        picking = Intent.ACTION_GET_CONTENT.equals(getIntent().getAction());
        multi = picking && getIntent().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        order = getPreferences(MODE_PRIVATE).getInt("order", 0);
        // Restores the screen after recreation; selection mode is never restored in picker mode.
        if (bundle != null) {
            actions.pending = bundle.getString("pending");
            category = bundle.getInt("category");
            query = bundle.getString("query", "");
            selected.addAll(bundle.getStringArrayList("selected"));
            selecting = !picking && bundle.getBoolean("selecting");
        }
        build();
        // Only the first creation passes the launching intent to actions.incoming, so a recreated
        // activity does not handle it twice.
        if (bundle == null) actions.incoming(getIntent());
    }

    @Override protected void onDestroy() {
        // The tile grid is closed before the activity finishes being destroyed.
        tiles.close();
        super.onDestroy();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("pending", actions.pending);
        state.putInt("category", category);
        state.putString("query", query);
        // Copied into an ArrayList because the Bundle stores string lists in that form.
        state.putStringArrayList("selected", new ArrayList<>(selected));
        state.putBoolean("selecting", selecting);
    }

    @Override protected void onResume() {
        super.onResume();
        // watching must be set before refresh, because the scan callback only registers observers
        // and schedules the poll while it is true.
        watching = true;
        refresh();
    }

    @Override protected void onPause() {
        // Clearing watching, dropping the pending poll and unregistering the observer stop
        // background refreshes. A scan already in flight still updates the list, but watchFolders
        // then returns early.
        watching = false;
        handler.removeCallbacks(checkChanges);
        getContentResolver().unregisterContentObserver(changes);
        super.onPause();
    }

    private void watchFolders(List<Uri> folders) {
        if (!watching) return;
        // Unregistering first makes each refresh replace the registrations instead of adding
        // duplicates; descendants are observed too.
        getContentResolver().unregisterContentObserver(changes);
        for (Uri folder : folders) {
            try {
                getContentResolver().registerContentObserver(folder, true, changes);
            } catch (SecurityException | IllegalArgumentException ignored) {
                // A stale or non-document URI cannot be observed.
            }
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled or failed results reach the handlers as null data.
        data = result == Activity.RESULT_OK ? data : null;
        // The write-grant request goes to the deletion flow; every other code goes to FileActions.
        if (request == FileDeletion.REQUEST_WRITE) deletion.authorized(data);
        else actions.result(request, data);
    }

    void message(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Besides the progress bar, busy blocks quiet polls and the refresh button.
     */
    void work(boolean on) {
        busy = on;
        loading.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
    }

    void refresh() {
        refresh(false);
    }

    private void refresh(boolean quiet) {
        handler.removeCallbacks(checkChanges);
        // Captures this scan's generation so the UI callback can tell whether it is still the
        // latest.
        final int state = ++generation;
        // Quiet refreshes leave the progress bar and busy untouched.
        if (!quiet) work(true);
        // Scanning and listing folders run off the main thread.
        Library.IO.execute(() -> {
            long start = SystemClock.elapsedRealtime();
            Map<String, Item> found = Library.scan(getApplicationContext());
            final List<Uri> folders = Library.folders(this);
            long delay = 0;
            // The first inbox or shared-storage folder adds a poll scaled to the scan time.
            for (Uri folder : folders) {
                boolean legacy = FolderGrant.isInbox(this, folder)
                        || "com.android.externalstorage.documents".equals(folder.getAuthority());
                if (!legacy) continue;
                long cost = SystemClock.elapsedRealtime() - start;
                // Example: a 1000 ms scan gives a 12000 ms poll; a 500 ms scan gives 6000 ms,
                // raised to the 8000 ms floor. With no such folder, delay stays 0 and only the
                // observer triggers refreshes.
                delay = Math.max(8_000, cost * 12);
                break;
            }
            // Effectively final copy so the lambda can capture it.
            long pause = delay;
            runOnUiThread(() -> {
                // Results are dropped when the activity is gone or a newer refresh has started.
                if (isDestroyed() || state != generation) return;
                if (!quiet) work(false);
                // Each applied scan reschedules the poll, so quiet refreshes repeat for as long as
                // the activity stays resumed.
                if (watching && pause > 0) {
                    handler.removeCallbacks(checkChanges);
                    handler.postDelayed(checkChanges, pause);
                }
                // A quiet poll keeps the current list while busy or when nothing changed.
                if (quiet && (busy || displayed == found)) return;
                displayed = found;
                files.clear();
                // In picker mode, items are kept only if Item.matches accepts the intent's type
                // and EXTRA_MIME_TYPES.
                for (Item item : found.values()) {
                    if (!picking || item.matches(getIntent().getType(),
                            getIntent().getStringArrayExtra(Intent.EXTRA_MIME_TYPES))) {
                        files.add(item);
                    }
                }
                // Drops selections for files that no longer exist.
                selected.retainAll(found.keySet());
                watchFolders(folders);
                // With no folders and no files, the welcome card replaces the file page.
                boolean firstRun = folders.isEmpty() && found.isEmpty();
                welcome.setVisibility(firstRun ? View.VISIBLE : View.GONE);
                page.setVisibility(firstRun ? View.GONE : View.VISIBLE);
                title.setText(picking ? "选择文件" : firstRun ? "轻拿文件" : "QQ 文件");
                // The notice is shown whenever Library.failures is positive.
                notice.setVisibility(Library.failures > 0 ? View.VISIBLE : View.GONE);
                applyFilter();
            });
        });
    }

    /**
     * Assigned in build and retitled by each applied refresh.
     */
    private TextView title;

    /**
     * Order matters here: page must exist before searchBar adds to it, and search.setText runs
     * last because its watcher calls applyFilter, which touches the chips, list, grid, counter and
     * footer.
     */
    private void build() {
        root = ui.box(true);
        root.setBackgroundColor(Ui.BG);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            getWindow().setNavigationBarColor(Ui.BG);
            // The light page background needs dark navigation bar icons.
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later the window draws edge to edge, and the listener pads root by the
            // bar, cutout and keyboard insets, returning the insets unconsumed.
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                // Keep content clear of system bars, display cutouts and the keyboard.
                int safe = WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime();
                Insets spacing = insets.getInsets(safe);
                view.setPadding(spacing.left, spacing.top, spacing.right, spacing.bottom);
                return insets;
            });
        }

        LinearLayout header = ui.box(false);
        header.setPadding(ui.dp(20), 0, ui.dp(9), 0);
        // In picker mode the logo is a back tool that finishes without returning a file.
        logo = picking ? ui.tool(R.drawable.ic_back, "取消选择", () -> finish()) : ui.icon(R.drawable.logo, 0);
        ui.add(header, logo, picking ? 42 : 33, picking ? 42 : 33, 0);
        ui.gap(header, picking ? 3 : 10);
        title = ui.label(picking ? "选择文件" : "轻拿文件", 23, Ui.INK, true);
        ui.add(header, title, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        ui.add(header, ui.tool(R.drawable.ic_refresh, "刷新",
                () -> { if (!busy) refresh(); }), 46, 46, 0);
        ui.add(header, ui.tool(R.drawable.ic_folder, "文件来源", this::sources), 46, 46, 0);
        ui.add(root, header, ViewGroup.LayoutParams.MATCH_PARENT, 70, 0);

        // Shown and hidden by work; INVISIBLE keeps its 4 dp row, so the layout does not jump.
        loading = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        loading.setIndeterminate(true);
        ui.add(root, loading, ViewGroup.LayoutParams.MATCH_PARENT, 4, 0);

        // Adds the welcome screen to root between the progress bar and the page; refresh shows at
        // most one of the two.
        setup();

        page = ui.box(true);
        page.setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(10));
        // Hidden until the first applied scan decides between welcome and page.
        page.setVisibility(View.GONE);
        ui.add(root, page, ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        searchBar();

        notice = ui.center("部分文件夹无法读取，点此检查授权", 14, Ui.BLUE, false);
        ui.tap(notice, Ui.PALE, 12, this::sources);
        ui.add(page, notice, ViewGroup.LayoutParams.MATCH_PARENT, 44, 0);

        LinearLayout shelf = ui.box(false);
        ui.pad(shelf, 4, 0);
        counter = ui.label("", 14, Ui.MUTED, false);
        counter.setMaxLines(1);
        counter.setAutoSizeTextTypeUniformWithConfiguration(11, 14, 1, TypedValue.COMPLEX_UNIT_SP);
        ui.add(shelf, counter, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // The selection toggle exists only outside picker mode; selectToggle stays null there, so
        // its users check picking first.
        if (!picking) {
            selectToggle = ui.center("多选", 14, Ui.BLUE, true);
            ui.tap(selectToggle, Color.TRANSPARENT, 12, () -> setSelecting(!selecting));
            ui.add(shelf, selectToggle, 50, 46, 0);
        }
        viewButton = ui.box(false);
        ui.tap(viewButton, Color.TRANSPARENT, 12, this::chooseView);
        viewButton.setPadding(ui.dp(6), 0, ui.dp(14), 0);
        viewIcon = ui.icon(R.drawable.ic_list, Ui.MUTED);
        ui.add(viewButton, viewIcon, 18, 18, 0);
        ui.gap(viewButton, 4);
        ui.add(viewButton, ui.label("查看", 14, Ui.MUTED, false),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        ui.add(shelf, viewButton, ViewGroup.LayoutParams.WRAP_CONTENT, 46, 0);
        LinearLayout sortButton = ui.box(false);
        ui.tap(sortButton, Color.TRANSPARENT, 12, this::sort);
        ui.add(sortButton, ui.icon(R.drawable.ic_sort, Ui.MUTED), 18, 18, 0);
        ui.gap(sortButton, 5);
        // Starts from the stored sort order.
        sortLabel = ui.label(SORTS[order], 14, Ui.MUTED, false);
        ui.add(sortButton, sortLabel,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        ui.add(shelf, sortButton, ViewGroup.LayoutParams.WRAP_CONTENT, 46, 0);
        ui.add(page, shelf, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);

        list = new ListView(this);
        list.setDivider(null);
        list.setVerticalScrollBarEnabled(false);
        list.setBackground(ui.shape(Ui.WHITE, 20));
        list.setClipToOutline(true);
        list.setAdapter(rows);
        list.setOnItemClickListener((listing, view, position, id) -> choose(visible.get(position)));
        // A long press outside picker mode enters selection mode and toggles the pressed item. In
        // multi-pick mode it only toggles, and in single-pick mode it does nothing but consume the
        // press.
        list.setOnItemLongClickListener((listing, view, position, id) -> {
            if (!picking && !selecting) setSelecting(true);
            if (multi || selecting) choose(visible.get(position));
            return true;
        });
        ui.add(page, list, ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);

        // MediaGrid receives the live visible and selected collections.
        tiles = new MediaGrid(ui, visible, selected);
        grid = new GridView(this);
        grid.setVerticalScrollBarEnabled(false);
        grid.setHorizontalSpacing(ui.dp(10));
        grid.setVerticalSpacing(ui.dp(12));
        // The grid shares the list's click handlers, so taps behave the same in both views.
        grid.setOnItemClickListener(list.getOnItemClickListener());
        grid.setOnItemLongClickListener(list.getOnItemLongClickListener());
        grid.setRecyclerListener(tiles);
        ui.add(page, grid, ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);

        empty = ui.center("", 16, Ui.MUTED, false);
        // With a category or query active, a tap resets the category and clears the search text;
        // otherwise it opens the folder sources.
        ui.tap(empty, Ui.WHITE, 20, () -> { if (category != 0 || !query.isEmpty()) {
            category = 0;
            search.setText("");
        } else sources(); });
        ui.add(page, empty, ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        footer = ui.box(true);
        ui.gap(footer, 10);
        // In picker mode selected items are taken from files, including ones hidden by the current
        // filter; otherwise from visible, which matches what applyFilter keeps selected. Does
        // nothing if none are found.
        confirm = ui.button("完成", true, () -> {
            ArrayList<Item> chosen = new ArrayList<>();
            for (Item item : picking ? files : visible) {
                if (selected.contains(item.id)) chosen.add(item);
            }
            if (chosen.isEmpty()) return;
            if (picking) actions.returnFiles(chosen);
            else deletion.request(chosen);
        });
        // Outside picker mode this button starts deletion.
        if (!picking) confirm.setBackgroundTintList(
                android.content.res.ColorStateList.valueOf(Ui.RED));
        ui.add(footer, confirm, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        ui.add(page, footer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);

        // Restores the saved query; the search watcher then sets query and runs the first
        // applyFilter.
        search.setText(query);
        setContentView(root);
        // A restored selection mode needs its back callback registered again.
        if (selecting) updateBackHandler();
    }

    /**
     * Builds the first-run card and help rows, hidden until refresh finds no folders and no files.
     */
    private void setup() {
        welcome = new ScrollView(this);
        welcome.setFillViewport(true);
        welcome.setVisibility(View.GONE);
        ui.add(root, welcome, ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        LinearLayout column = ui.box(true);
        welcome.addView(column);
        ui.pad(column, 20, 14);
        ui.gap(column, 12);
        LinearLayout card = ui.box(true);
        card.setBackground(ui.shape(Ui.WHITE, 26));
        ui.pad(card, 22, 26);
        ui.add(card, ui.icon(R.drawable.inbox, 0), 240, 150, 0);
        ui.gap(card, 15);
        ui.add(card, ui.center("QQ 文件，一处找齐", 23, Ui.INK, true),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        ui.gap(card, 12);
        ui.add(card, ui.center("连接接收目录，打开时自动查找新文件。\n上传时也能从这里直接选。",
                        15, Ui.MUTED, false),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        ui.gap(card, 26);
        ui.add(card, ui.button("连接 QQ 接收目录", true, () -> connectInbox(null)),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        ui.gap(card, 12);
        ui.add(card, ui.button("连接公共文件夹 Download/QQ", false,
                        () -> actions.connect("Download/QQ")),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        ui.gap(card, 16);
        ui.add(card, ui.center("能否直连取决于手机系统的授权范围", 13, Ui.MUTED, false),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        ui.add(column, card, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        ui.gap(column, 16);
        // The same actions are repeated in the sources sheet for when files already exist.
        helpRow(column, R.drawable.ic_download, "从手机导入文件", actions::importPicker);
        helpRow(column, R.drawable.ic_help, "找不到 QQ 文件夹？", this::help);
        helpRow(column, R.drawable.ic_send, "如何在其他应用里上传？", this::uploadHelp);
    }

    private void helpRow(LinearLayout parent, int icon, String text, Runnable action) {
        LinearLayout row = ui.box(false);
        ui.tap(row, Color.TRANSPARENT, 12, action);
        ui.pad(row, 12, 0);
        ui.add(row, ui.icon(icon, Ui.BLUE), 21, 21, 0);
        ui.gap(row, 12);
        ui.add(row, ui.label(text, 15, Ui.INK, false), 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        ui.add(row, ui.icon(R.drawable.ic_arrow, Ui.MUTED), 18, 18, 0);
        ui.add(parent, row, ViewGroup.LayoutParams.MATCH_PARENT, 53, 0);
    }

    /**
     * Builds the search field and category chips; the chips' tap handlers and colours are set in
     * applyFilter.
     */
    private void searchBar() {
        LinearLayout bar = ui.box(false);
        bar.setBackground(ui.shape(Ui.WHITE, 16));
        bar.setPadding(ui.dp(16), 0, ui.dp(3), 0);
        ui.add(bar, ui.icon(R.drawable.ic_search, Ui.MUTED), 21, 21, 0);
        ui.gap(bar, 10);
        search = new EditText(this);
        search.setBackground(null);
        search.setHint("搜索文件名或后缀");
        search.setHintTextColor(0xFF8A96AC);
        search.setTextColor(Ui.INK);
        search.setTextSize(16);
        search.setSingleLine();
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The search key only hides the keyboard and clears focus, because filtering already runs
        // on every edit.
        search.setOnEditorActionListener((view, action, event) -> {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
            return true;
        });
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // Trimmed and lower-cased with Locale.ROOT to match how applyFilter lowers names;
                // for example, " PDF " becomes "pdf".
                query = s.toString().trim().toLowerCase(Locale.ROOT);
                clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                applyFilter();
                // Any change of query scrolls back to the top.
                activeView().setSelection(0);
            }
        });
        ui.add(bar, search, 0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        clear = ui.tool(R.drawable.ic_close, "清空搜索", () -> search.setText(""));
        ui.add(bar, clear, 44, 44, 0);
        ui.add(page, bar, ViewGroup.LayoutParams.MATCH_PARENT, 52, 0);
        ui.gap(page, 16);
        HorizontalScrollView pills = new HorizontalScrollView(this);
        pills.setHorizontalScrollBarEnabled(false);
        pills.setClipChildren(false);
        LinearLayout tags = ui.box(false);
        pills.addView(tags);
        for (int i = 0; i < TYPES.length; i++) {
            TextView tag = ui.center(TYPES[i], 14, Ui.INK, true);
            ui.pad(tag, 16, 0);
            if (i != 0) ui.gap(tags, 8);
            ui.add(tags, tag, ViewGroup.LayoutParams.WRAP_CONTENT, 38, 0);
            chips.add(tag);
        }
        ui.add(page, pills, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        ui.gap(page, 5);
    }

    /**
     * Only the image category (2) and the video category (3) have a stored view mode, each under
     * its own key. Null means list only, and updateView then hides the view button.
     */
    private String viewPreference() {
        if (category == 2) return "imageView";
        if (category == 3) return "videoView";
        return null;
    }

    /**
     * The list is returned when the grid is hidden, including while the empty message is shown.
     */
    private AbsListView activeView() {
        return grid.getVisibility() == View.VISIBLE ? grid : list;
    }

    private void chooseView() {
        String key = viewPreference();
        // The key is non-null here because the view button is hidden whenever viewPreference
        // returns null.
        int current = getPreferences(MODE_PRIVATE).getInt(key, 0);
        Ui.Sheet dialog = ui.new Sheet("查看方式", null);
        for (int i = 0; i < VIEWS.length; i++) {
            final int option = i;
            int icon = i == current ? R.drawable.ic_check : VIEW_ICONS[i];
            dialog.option(icon, VIEWS[i], () -> {
                if (current == option) return;
                // Remembers the first visible position so the new layout scrolls to the same item.
                int first = activeView().getFirstVisiblePosition();
                getPreferences(MODE_PRIVATE).edit().putInt(key, option).apply();
                applyFilter();
                activeView().setSelection(first);
            });
        }
        dialog.show();
    }

    /**
     * Re-renders chip colours and handlers, rebuilds visible, then updates counters, footer and
     * adapters; it is called after every change of files, category, query, order, view mode or
     * selection.
     */
    private void applyFilter() {
        for (int i = 0; i < chips.size(); i++) {
            TextView tag = chips.get(i);
            tag.setSelected(i == category);
            tag.setTextColor(i == category ? Color.WHITE : Ui.MUTED);
            final int filter = i;
            ui.tap(tag, i == category ? Ui.BLUE : Ui.WHITE, 19, () -> {
                category = filter;
                applyFilter();
                activeView().setSelection(0);
            });
        }
        visible.clear();
        // Category 0 matches every item, and an empty query matches every name.
        for (Item item : files) {
            if ((category == 0 || item.category() == category)
                    && item.name.toLowerCase(Locale.ROOT).contains(query)) visible.add(item);
        }
        // Names are compared case-insensitively and break ties in the other two orders. Example:
        // two 10 KB files "b.txt" and "A.txt" sorted by size come out A.txt then b.txt.
        Comparator<Item> rank = Comparator.<Item, String>comparing(
                item -> item.name, String.CASE_INSENSITIVE_ORDER);
        if (order == 2) rank = Comparator.<Item>comparingLong(item -> item.size)
                .reversed().thenComparing(rank);
        else if (order != 1) rank = Comparator.<Item>comparingLong(item -> item.modified)
                .reversed().thenComparing(rank);
        visible.sort(rank);
        boolean emptyView = visible.isEmpty();
        updateView(emptyView);
        empty.setVisibility(emptyView ? View.VISIBLE : View.GONE);
        empty.setText(category == 0 && query.isEmpty()
                ? (picking ? "没有符合上传要求的文件" : "还没有收到文件") + "\n点此添加文件来源"
                : "没有匹配的文件\n点此清除筛选");
        // While selecting, selections hidden by the filter are dropped so the delete count matches
        // what is on screen. This is skipped before the first scan so restored selections survive
        // until files are loaded.
        if (selecting && displayed != null) {
            HashSet<String> shown = new HashSet<>();
            for (Item item : visible) shown.add(item.id);
            selected.retainAll(shown);
        }
        if (!picking) selectToggle.setText(selecting ? "取消" : "多选");
        // The confirm string is formatted with the selected count.
        confirm.setText(getString(picking ? R.string.confirm : R.string.remove, selected.size()));
        // The footer appears only in a multi-select mode with at least one item selected.
        footer.setVisibility((multi || selecting) && !selected.isEmpty() ? View.VISIBLE : View.GONE);
        rows.notifyDataSetChanged();
        // Tells the grid whether a selection mode is active.
        tiles.update(multi || selecting);
    }

    private void updateView(boolean emptyView) {
        String key = viewPreference();
        int mode = key == null ? 0 : getPreferences(MODE_PRIVATE).getInt(key, 0);
        Configuration settings = getResources().getConfiguration();
        // Narrow screens with large fonts hide the view icon and use a shorter counter.
        boolean compact = key != null && !picking
                && settings.screenWidthDp < 360 * settings.fontScale;
        int word = compact ? R.string.count : query.isEmpty() ? R.string.total : R.string.found;
        counter.setText(getString(word, visible.size()));
        viewButton.setVisibility(key == null ? View.GONE : View.VISIBLE);
        viewIcon.setVisibility(compact ? View.GONE : View.VISIBLE);
        viewIcon.setImageResource(VIEW_ICONS[mode]);
        viewButton.setContentDescription("查看方式，当前为" + VIEWS[mode]);
        // The list shows only in mode 0 when there are results.
        list.setVisibility(!emptyView && mode == 0 ? View.VISIBLE : View.GONE);
        boolean useGrid = !emptyView && mode != 0;
        grid.setVisibility(useGrid ? View.VISIBLE : View.GONE);
        if (!useGrid) {
            // A hidden grid has its adapter detached; it is attached again when a grid mode is
            // shown.
            if (grid.getAdapter() != null) grid.setAdapter(null);
            return;
        }
        // The 32 is the page's 16 dp padding on each side. At 392 dp, width is 360, giving 360/110
        // = 3 columns in mode 1 and 360/170 = 2 in mode 2; at 800 dp, 768 gives 6 and 4.
        int width = settings.screenWidthDp - 32;
        grid.setNumColumns(mode == 1 ? Math.max(3, width / 110) : Math.max(2, width / 170));
        if (grid.getAdapter() == null) grid.setAdapter(tiles);
    }

    /**
     * Entering or leaving selection mode always clears the selection.
     */
    private void setSelecting(boolean on) {
        selecting = on;
        selected.clear();
        updateBackHandler();
        applyFilter();
    }

    /**
     * On API 33 and later, any old callback is unregistered before replacement, so at most one is
     * registered, and none outside selection mode. Older versions use onBackPressed.
     */
    private void updateBackHandler() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (selectionBack != null) {
                getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(selectionBack);
            }
            selectionBack = selecting ? () -> setSelecting(false) : null;
            if (selectionBack != null) {
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                        android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, selectionBack);
            }
        }
    }

    /**
     * Back first leaves selection mode instead of closing the screen.
     */
    @Override public void onBackPressed() {
        if (selecting) setSelecting(false);
        else super.onBackPressed();
    }

    /**
     * Leaves selection mode and rescans so deleted files disappear.
     */
    void afterDelete() {
        setSelecting(false);
        refresh();
    }

    private void choose(Item item) {
        if (multi || selecting) {
            // add returns false for an id already present, so the same call both selects and
            // deselects.
            if (!selected.add(item.id)) selected.remove(item.id);
            applyFilter();
            return;
        }
        // A single pick returns the file at once; outside picker mode a tap opens the per-file
        // menu.
        if (picking) actions.returnFiles(Collections.singletonList(item));
        else menu(item);
    }

    private void sort() {
        Ui.Sheet dialog = ui.new Sheet("排序方式", null);
        for (int i = 0; i < SORTS.length; i++) {
            final int option = i;
            int icon = i == order ? R.drawable.ic_check : R.drawable.ic_sort;
            dialog.option(icon, SORTS[i], () -> {
                // The chosen order is saved to preferences and restored in onCreate.
                order = option;
                sortLabel.setText(SORTS[order]);
                getPreferences(MODE_PRIVATE).edit().putInt("order", order).apply();
                applyFilter();
                activeView().setSelection(0);
            });
        }
        dialog.show();
    }

    private void menu(Item item) {
        // Items without a path show a note instead; the copy option then copies the URI, and
        // passing true to clip selects this path or URI copy.
        Ui.Sheet dialog = ui.new Sheet(item.name, item.path == null ? "此来源仅提供文件链接" : item.path);
        dialog.option(R.drawable.ic_copy, "复制文件", () -> actions.clip(item, false));
        dialog.option(R.drawable.ic_path, item.path == null ? "复制文件 URI" : "复制路径",
                () -> actions.clip(item, true));
        dialog.option(R.drawable.ic_download, "另存为…", () -> actions.save(item));
        dialog.option(R.drawable.ic_send, "分享", () -> actions.share(item));
        dialog.option(R.drawable.ic_open, "用其他应用打开", () -> actions.open(item));
        dialog.option(R.drawable.ic_delete, "删除文件", Ui.RED, Ui.RED,
                () -> deletion.request(Collections.singletonList(item)));
        dialog.show();
    }

    /**
     * Lists the connected folders; tapping one asks for confirmation before actions.disconnect,
     * and further options add sources.
     */
    private void sources() {
        ArrayList<Uri> folders = Library.folders(this);
        Ui.Sheet dialog = ui.new Sheet("文件来源", folders.isEmpty()
                ? "连接文件夹后，返回应用时自动刷新。" : "已连接 " + folders.size() + " 个文件夹，点按可断开连接。");
        for (Uri tree : folders) {
            dialog.option(R.drawable.ic_folder, FolderGrant.title(this, tree), () ->
                    new AlertDialog.Builder(this)
                            .setTitle("断开文件夹连接？")
                            .setMessage("文件会从列表移除，手机上的原文件会保留。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("断开", (ignored, clicked) -> actions.disconnect(tree))
                            .show());
        }
        dialog.option(R.drawable.ic_plus, "连接 QQ 接收目录", () -> connectInbox(null));
        dialog.option(R.drawable.ic_folder, "连接公共文件夹 Download/QQ",
                () -> actions.connect("Download/QQ"));
        dialog.option(R.drawable.ic_folder, "自选文件夹",
                () -> actions.connect(null));
        dialog.option(R.drawable.ic_download, "从手机导入文件",
                actions::importPicker);
        dialog.option(R.drawable.ic_help, "找不到 QQ 文件夹？", this::help);
        dialog.option(R.drawable.ic_send, "如何在其他应用里上传？", this::uploadHelp);
        dialog.show();
    }

    void connectInbox(String note) {
        // The extra hint is added only on API 30 and later.
        String inbox = Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? "" :
                "\n\n若看不到 data，请返回。多数新版 Android 会限制访问。";
        // With no note, this shows the default title and instructions. A note replaces the
        // instructions, changes the title and adds the Download/QQ option.
        Ui.Sheet dialog = ui.new Sheet(note == null ? "连接 QQ 接收目录" : "未连接接收目录",
                pickers.description() + "\n\n" + (note == null
                        ? "在系统中确认 QQfile_recv 文件夹。"
                        + "如果只能选到 com.tencent.mobileqq，授权后也只会列出接收目录的文件。" + inbox : note));
        // The preferred picker is offered first and skipped in the loop below, so it appears only
        // once.
        if (pickers.preferred != null) {
            ComponentName picker = pickers.preferred;
            dialog.option(R.drawable.ic_folder, "使用" + pickers.family.label + "文件选择器",
                    () -> actions.inbox(picker));
        }
        for (Map.Entry<ComponentName, String> entry : pickers.available.entrySet()) {
            final ComponentName picker = entry.getKey();
            if (picker.equals(pickers.preferred)) continue;
            // If only one picker is available, it gets a generic label instead of its name.
            String action = pickers.available.size() == 1
                    ? "尝试系统授权" : "使用「" + entry.getValue() + "」授权";
            dialog.option(R.drawable.ic_folder, action, () -> actions.inbox(picker));
        }
        // With no known pickers, a fallback option calls actions.inbox with null.
        if (pickers.available.isEmpty()) dialog.option(R.drawable.ic_folder, "尝试系统授权", () -> actions.inbox(null));
        dialog.option(R.drawable.ic_folder, "连接旧版 Tencent/QQfile_recv",
                () -> actions.connect("Tencent/QQfile_recv"));
        if (note != null) dialog.option(R.drawable.ic_folder, "连接公共文件夹 Download/QQ",
                () -> actions.connect("Download/QQ"));
        dialog.option(R.drawable.ic_help, "其他保存位置和连接方式", this::help);
        dialog.show();
    }

    private void help() {
        Ui.Sheet dialog = ui.new Sheet("找到 QQ 保存的文件", "QQ 默认接收目录通常叫 "
                + "QQfile_recv。如果系统不允许选择，可查看 QQ 有没有修改下载位置的选项，连接你设定的文件夹。\n\n"
                + "公共目录 Download/QQ 只能列出实际保存到这里的文件。"
                + "也可以在 QQ 里用「分享」或「用其他应用打开」导入副本。");
        dialog.option(R.drawable.ic_folder, "尝试连接 QQ 接收目录", () -> connectInbox(null));
        dialog.option(R.drawable.ic_folder, "连接 Download/QQ",
                () -> actions.connect("Download/QQ"));
        dialog.option(R.drawable.ic_plus, "自选文件夹", () -> actions.connect(null));
        dialog.show();
    }

    private void uploadHelp() {
        Ui.Sheet dialog = ui.new Sheet("从上传页面选文件",
                "在其他应用里点「上传文件」，选择「轻拿文件」。如果打开了系统文件选择器，点左上角菜单，再选「轻拿文件」。\n\n"
                + "有些应用仅支持自己的相册或文件列表。可以点文件选择「分享」或「另存为」。"
                + "复制文件后，也可以在支持粘贴文件的应用中粘贴。");
        dialog.option(R.drawable.ic_check, "知道了", () -> { });
        dialog.show();
    }

    /**
     * Reads visible directly and uses positions as item ids, so notifyDataSetChanged must follow
     * any change to visible, as applyFilter does.
     */
    private final class Rows extends BaseAdapter {
        public int getCount() { return visible.size(); }
        public Item getItem(int position) { return visible.get(position); }
        public long getItemId(int position) { return position; }
        public View getView(int position, View old, ViewGroup parent) {
            // A recycled view's tag is its Row, so its child views are reused without being looked
            // up again.
            Row row = old == null ? new Row() : (Row) old.getTag();
            Item item = getItem(position);
            ui.badge(row.badge, item);
            row.name.setText(item.name);
            // A negative size shows an unknown-size label, and a modified time of 0 or less shows
            // the size alone.
            String size = item.size >= 0 ? Formatter.formatFileSize(MainActivity.this, item.size) : "大小未知";
            row.details.setText(item.modified > 0
                    ? getString(R.string.details, size, date.format(new Date(item.modified))) : size);
            boolean on = selected.contains(item.id);
            // Icon precedence: a check when selected, an empty box in selection mode, an arrow in
            // picker mode (unselected multi-pick rows included), and dots otherwise.
            row.end.setImageResource(on ? R.drawable.ic_check : selecting ? R.drawable.ic_unchecked
                    : picking ? R.drawable.ic_arrow : R.drawable.ic_dots);
            row.line.setSelected(on);
            row.end.setContentDescription(selecting || multi ? (on ? "已选中" : "未选中") : null);
            row.end.setColorFilter(on ? Ui.BLUE : Ui.MUTED);
            row.line.setBackgroundColor(on ? Ui.PALE : Color.TRANSPARENT);
            // The last row shows no divider below it.
            row.divider.setVisibility(position == getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
            return row.container;
        }
    }

    /**
     * Holds one row's views; the container's tag points back to this holder for recycling.
     */
    private final class Row {
        final LinearLayout container = ui.box(true);
        final LinearLayout line = ui.box(false);
        final TextView badge = ui.center("", 10, Ui.WHITE, true);
        final TextView name = ui.label("", 16, Ui.INK, true);
        final TextView details = ui.label("", 12, Ui.MUTED, false);
        final ImageView end = ui.icon(R.drawable.ic_dots, Ui.MUTED);
        final View divider = new View(MainActivity.this);
        Row() {
            container.setTag(this);
            line.setPadding(ui.dp(13), ui.dp(15), ui.dp(14), ui.dp(15));
            line.setMinimumHeight(ui.dp(82));
            ui.add(line, badge, 42, 46, 0);
            ui.gap(line, 12);
            LinearLayout copy = ui.box(true);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            details.setSingleLine();
            ui.add(copy, name, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
            ui.gap(copy, 7);
            ui.add(copy, details, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
            ui.add(line, copy, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            ui.gap(line, 7);
            ui.add(line, end, 21, 21, 0);
            ui.add(container, line, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
            divider.setBackgroundColor(0xFFEDF0F6);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            // 67 equals the line's 13 dp left padding plus the badge's 42 width plus the 12 gap,
            // so the divider starts where the text column begins.
            params.setMargins(ui.dp(67), 0, ui.dp(16), 0);
            container.addView(divider, params);
        }
    }
}
