/*
 * Builds an app picker view. The user pins up to 12 shortcut targets, shown as a four-column grid
 * above an alphabetical, sectioned list of the apps not yet pinned. An edit mode adds, removes and
 * drag-reorders pins, then hands the final list to a SaveAction. The static factories return
 * either a bare Panel or a Tabs wrapper. A Panel can be a themed page using MenuList for nested
 * scrolling. Tabs hosts the Panel's header above an apps/quick-actions tab pair. Panel holds the
 * shared state: items, chosen, visible, rows and sectionPositions. Each change to chosen is
 * followed by renderSelected, and list changes by refreshRows; saving is asynchronous and finishes
 * on the main handler.
 */
package dev.local.sunwindowdemo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.NestedScrollingChild3;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

import dev.local.sunwindowdemo.core.ui.MenuBackground;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Callers keep only the returned View and pass it back to back, edit, updateApps, bottomInset and
 * the others. Those methods cast it to Panel, Tabs or QuickPage, so passing the wrong kind fails
 * with ClassCastException.
 */
public final class AppList {
    /**
     * Builds a standalone card panel with its own header and pinned grid inside the list; a null
     * theme means the colors are resolved from the context theme.
     */
    static View create(Context c, List<AppCatalog.App> apps, List<ShortcutTarget> initial,
            Consumer<ShortcutTarget> launch, SaveAction save, Runnable close) {
        return new Panel(c, apps, initial, launch, save);
    }

    /**
     * Creates the Panel with shared set to true, so its title row and pinned grid are not added to
     * the list but handed to Tabs to place above the tab bar.
     */
    static View create(Context c, List<AppCatalog.App> apps, List<ShortcutTarget> initial,
            Consumer<ShortcutTarget> launch, SaveAction save, List<QuickEntry> quick, Consumer<String> quickAction) {
        Panel panel = new Panel(c, apps, initial, launch, save, null, true);
        return new Tabs(c, panel, quick, quickAction);
    }

    /**
     * Returns true only when a Tabs view is showing the quick tab, after asking it to switch back
     * to apps. Any other view, or the apps tab, returns false so the caller handles back itself.
     * select ignores the request while a save runs, but this still returns true.
     */
    static boolean back(View value) {
        if (value instanceof Tabs tabs && tabs.quickShown) {
            tabs.select(false);
            return true;
        }
        return false;
    }

    /**
     * A non-null theme array supplies surface, text, secondary and accent colors at indices 0 to
     * 3. It also turns the panel into a page: no card background or side padding, no title row, a
     * MenuList for nested scrolling and taller tiles.
     */
    static View createPage(Context c, List<AppCatalog.App> apps, List<ShortcutTarget> initial,
            Consumer<ShortcutTarget> launch, SaveAction save, int[] theme) {
        return new Panel(c, apps, initial, launch, save, theme);
    }

    static View createPage(Context c, List<AppCatalog.App> apps, List<ShortcutTarget> initial,
            Consumer<ShortcutTarget> launch, SaveAction save, int[] theme, BiConsumer<Boolean, Boolean> state) {
        Panel panel = new Panel(c, apps, initial, launch, save, theme);
        panel.editState = state;
        // The constructor already ran renderSelected before editState was set, so the current pair
        // is pushed once here; for a new panel it is (false, false), and later changes arrive from
        // renderSelected.
        state.accept(panel.editing, panel.saving);
        return panel;
    }

    /**
     * Only a Panel is accepted; a Tabs view would fail the cast. Entering edit mode is immediate,
     * while leaving it starts a save through toggleEditing.
     */
    static void edit(View value) {
        ((Panel) value).toggleEditing();
    }

    /**
     * Replaces the catalog while keeping the list's scroll position. The first visible position
     * and its top offset are read before the rows are rebuilt and restored afterwards. Pinned
     * entries are resolved again by key against the new list; a key that no longer resolves keeps
     * its old target rather than being dropped.
     */
    static void updateApps(View value, List<AppCatalog.App> updated) {
        Panel panel = value instanceof Tabs tabs ? tabs.apps : (Panel) value;
        int first = panel.list.getFirstVisiblePosition();
        View top = panel.list.getChildAt(0);
        int offset = top == null ? 0 : top.getTop();
        panel.apps = List.copyOf(updated);
        panel.items.clear();
        for (AppCatalog.App app : updated) panel.items.add(ShortcutTarget.app(panel.c, app));
        panel.chosen.replaceAll(item -> {
            ShortcutTarget refreshed = ShortcutTarget.fromKey(panel.c, item.key(), updated);
            return refreshed == null ? item : refreshed;
        });
        panel.renderSelected();
        panel.refreshRows();
        panel.list.setSelectionFromTop(first, offset);
    }

    static Geometry.Placement placement(Context c, WindowMetrics metrics) {
        Rect bounds = metrics.getBounds();
        boolean landscape = bounds.width() > bounds.height();
        // In landscape only display-cutout insets are excluded; in portrait the system bars are
        // excluded too. The insets are taken ignoring visibility, so temporarily hidden bars still
        // count.
        int flags = WindowInsets.Type.displayCutout()|(landscape ? 0 : WindowInsets.Type.systemBars());
        Insets safe = metrics.getWindowInsets().getInsetsIgnoringVisibility(flags);
        float density = c.getResources().getDisplayMetrics().density;
        // Margin in pixels: 4dp in landscape, 12dp in portrait. For example, at density 2.75 a
        // portrait window gets round(33) = 33px.
        int margin = Math.round((landscape ? 4 : 12) * density);
        // The shorter window side is passed as the size, and the usable rectangle is the window
        // bounds shrunk by the safe insets on each edge.
        return Geometry.place(Math.min(bounds.width(),bounds.height()),false,bounds.left+safe.left,bounds.top+safe.top,
                bounds.right-safe.right,bounds.bottom-safe.bottom,margin);
    }

    static void bottomInset(View value, int inset) {
        Panel panel = (Panel) value;
        // Keeps the 2dp top and bottom padding set in the constructor and adds the inset below it,
        // so the last rows can scroll clear of whatever covers the bottom. Negative insets count
        // as zero.
        panel.list.setPadding(0, panel.dp(2), 0, panel.dp(2)+Math.max(0,inset));
    }

    static void blur(View value, boolean enabled) {
        Panel panel = value instanceof Tabs tabs ? tabs.apps : (Panel) value;
        // Page panels draw no card background, so nothing is bound. For Tabs the blur is bound to
        // the Tabs view itself, using the inner Panel's container color and a 28dp radius.
        if (panel.page) return;
        MenuBackground.bind(value, enabled, panel.container, panel.dp(28));
    }

    static View quickPage(Context c, List<QuickEntry> entries, Consumer<String> action) {
        return new QuickPage(c, entries, action);
    }

    static void updateQuick(View value, List<QuickEntry> entries) {
        ((QuickPage) value).update(entries);
    }

    /**
     * Vertically stacks the Panel's header, a two-button tab bar, and a FrameLayout in which the
     * Panel and a QuickPage overlap with only one of them visible. quickShown records which one
     * that is, and back reads it.
     */
    private static final class Tabs extends LinearLayout {
        final Panel apps;
        final View quick;
        final TextView appTab, quickTab;
        boolean quickShown;

        Tabs(Context c, Panel apps, List<QuickEntry> quickEntries, Consumer<String> quickAction) {
            super(c);
            this.apps = apps;
            setOrientation(VERTICAL);
            setClipToOutline(true);
            // The shared Panel was given its rounded container background because it is not a
            // page. Clearing it stops a second card being drawn inside the tabs.
            apps.setBackgroundColor(0);
            apps.setClipToOutline(false);
            // Pinned quick tiles in the Panel run their action through this consumer; until it is
            // set they do nothing.
            apps.quickAction = quickAction;
            // Added here because the Panel skipped adding its header to itself when shared, so
            // this is the header's only parent.
            addView(apps.header, new LayoutParams(-1,-2));

            LinearLayout nav = new LinearLayout(c);
            nav.setPadding(apps.dp(12), apps.dp(6), apps.dp(12), apps.dp(4));
            appTab = apps.button("应用", () -> select(false));
            quickTab = apps.button("快捷功能", () -> select(true));
            nav.addView(appTab, new LayoutParams(0,apps.dp(40),1));
            nav.addView(quickTab, new LayoutParams(0,apps.dp(40),1));
            addView(nav);
            apps.manage.setOnClickListener(ignored -> apps.toggleEditing());

            // In edit mode, tapping a quick entry pins it through the Panel instead of running it.
            // Pinning then removes the entry from this page via quickRefresher.
            quick = new QuickPage(c, availableQuick(quickEntries), key -> {
                if (apps.editing) apps.toggleQuick(key);
                else quickAction.accept(key);
            });
            // renderSelected calls this after every rebuild, so entries pinned or unpinned in the
            // Panel disappear from or return to the quick page. It is set after the Panel
            // constructor ran, which is why the first QuickPage is built with an already filtered
            // list.
            apps.quickRefresher = () -> updateQuick(quick, availableQuick(quickEntries));
            quick.setOnScrollChangeListener((view,x,y,oldX,oldY) -> {
                // Only reacts while the quick tab is showing. Scrolling past the top collapses the
                // pinned grid, mirroring what the list's scroll listener does for the apps tab.
                if (quickShown) apps.setSelectedCollapsed(y > 0);
            });
            FrameLayout content = new FrameLayout(c);
            addView(content, new LayoutParams(-1,0,1));
            content.addView(apps, new FrameLayout.LayoutParams(-1,-1));
            content.addView(quick, new FrameLayout.LayoutParams(-1,-1));
            // Starts on the apps tab, which also styles both tab buttons.
            select(false);
        }

        /**
         * Keeps entries in their given order and drops those whose derived key is already in
         * chosen.
         */
        private List<QuickEntry> availableQuick(List<QuickEntry> entries) {
            ArrayList<QuickEntry> visible = new ArrayList<>();
            for (QuickEntry entry : entries) if (apps.selectedIndex(QuickActionCatalog.key(entry.id())) < 0) {
                visible.add(entry);
            }
            return visible;
        }

        void select(boolean quick) {
            // Tab switching is locked while a save is in flight, so the view stays put until
            // finishSaving clears the flag.
            if (apps.saving) return;
            quickShown = quick;
            apps.setVisibility(quick ? GONE : VISIBLE);
            this.quick.setVisibility(quick ? VISIBLE : GONE);
            // Each switch re-expands the pinned area, because the collapse came from the previous
            // tab's scroll position.
            apps.setSelectedCollapsed(false);
            for (TextView tab : new TextView[]{appTab, quickTab}) {
                // Parsed as (tab == quickTab) == quick. For example, appTab with quick false gives
                // false == false, so appTab is selected.
                boolean selected = tab == quickTab == quick;
                tab.setSelected(selected);
                tab.setTextColor(selected ? apps.accent : apps.secondary);
                tab.setBackground(selected ? apps.round(apps.tonal, 20) : null);
            }
        }
    }

    /**
     * Scrollable grid of quick entries, four per row, with a centered message when none are left.
     * keys holds the id order of the grid currently built, so update can reuse tiles when only
     * labels or icons change.
     */
    private static final class QuickPage extends ScrollView {
        final LinearLayout rows;
        final ArrayList<IconTile> cells = new ArrayList<>();
        final Consumer<String> action;
        final boolean compact;
        final int text, accent;
        List<String> keys = List.of();

        QuickPage(Context c, List<QuickEntry> entries, Consumer<String> action) {
            super(c);
            this.action = action;
            // Landscape uses the compact row height of 66dp instead of 72dp.
            compact = c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            text = themeColor(c, android.R.attr.textColorPrimary, 0xff1d1b20);
            accent = themeColor(c, android.R.attr.colorAccent, 0xff6750a4);
            setFillViewport(true);
            setVerticalScrollBarEnabled(false);
            setVerticalFadingEdgeEnabled(false);
            setClipToPadding(false);
            setPadding(pixels(c,12),0,pixels(c,12),0);
            rows = new LinearLayout(c);
            rows.setOrientation(LinearLayout.VERTICAL);
            addView(rows, new FrameLayout.LayoutParams(-1,-2));
            update(entries);
        }

        /**
         * Handles three cases. An empty list replaces everything with a message and clears keys so
         * the next non-empty list rebuilds. A different id sequence rebuilds all rows and tiles.
         * The same sequence keeps the tiles and only refreshes their text, icon and description in
         * the final loop.
         */
        void update(List<QuickEntry> entries) {
            List<String> nextKeys = entries.stream().map(QuickEntry::id).toList();
            Context c = getContext();
            if (entries.isEmpty()) {
                keys = List.of();
                cells.clear();
                rows.removeAllViews();
                TextView empty = new TextView(c);
                empty.setText("全部快捷功能都已添加");
                empty.setTextSize(12);
                empty.setTextColor(text);
                empty.setAlpha(.7f);
                empty.setGravity(Gravity.CENTER);
                rows.addView(empty, new LinearLayout.LayoutParams(-1,pixels(c,compact ? 66 : 72)));
                return;
            }
            if (!keys.equals(nextKeys)) {
                keys = nextKeys;
                cells.clear();
                rows.removeAllViews();
                LinearLayout row = null;
                for (int i=0;i<entries.size();i++) {
                    // A new row starts every four entries. With 6 entries, rows start at i = 0 and
                    // i = 4, and the second row gets two tiles plus two spacers from the padding
                    // loop below.
                    if (i%4==0) {
                        row = new LinearLayout(c);
                        rows.addView(row, new LinearLayout.LayoutParams(-1,pixels(c,compact ? 66 : 72)));
                    }
                    QuickEntry entry = entries.get(i);
                    IconTile tile = new IconTile(c,compact,false,true,entry.label(),entry.icon(),text,accent);
                    tile.setOnClickListener(ignored -> action.accept(entry.id()));
                    cells.add(tile);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,-1,1);
                    params.setMargins(pixels(c,2),0,pixels(c,2),0);
                    row.addView(tile,params);
                }
                // Pad the last row with empty cells so tiles keep their width
                if (row != null) while (row.getChildCount()<4) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,-1,1);
                    params.setMargins(pixels(c,2),0,pixels(c,2),0);
                    row.addView(new View(c),params);
                }
            }
            // cells.get(i) relies on cells matching entries one-to-one in order. That holds
            // because cells was built from an id sequence equal to the current one.
            for (int i=0;i<entries.size();i++) {
                QuickEntry entry = entries.get(i);
                IconTile cell = cells.get(i);
                cell.title.setText(entry.label());
                cell.image.setImageDrawable(entry.icon());
                cell.setContentDescription(entry.label());
            }
        }
    }

    private static int pixels(Context c, float dp) {
        // Converts dp to pixels, rounding to nearest; for example, 12dp at density 2.75 gives
        // round(33.0) = 33.
        return Math.round(dp*c.getResources().getDisplayMetrics().density);
    }

    private static int themeColor(Context c,int attr,int fallback){
        TypedValue value=new TypedValue();
        // If the attribute points at a resource, that resource is loaded with getColor; otherwise
        // the attribute's raw data is used as the color. An unresolved attribute or a
        // RuntimeException while loading falls back to the given default.
        try{if(c.getTheme().resolveAttribute(attr,value,true)) return value.resourceId!=0 ? c.getColor(value.resourceId) : value.data;}catch(RuntimeException ignored){}
        return fallback;
    }

    /**
     * The picker itself: an optional title row, the pinned grid in selectedScroll/selectedRows,
     * and a ListView of section headers and four-wide app rows. The body overlays an IndexBar and
     * a letter bubble on the right. page means a themed full page without a card. sharedHeader
     * means the header and pinned grid live in a Tabs parent instead of the list's header view.
     * State is read and written on the main thread, and main schedules the index fade and drag
     * auto-scroll runnables.
     */
    private static final class Panel extends LinearLayout {
        final Context c;
        final boolean page, sharedHeader, compact;
        final int surface,text,secondary,accent,container,tonal;
        List<AppCatalog.App> apps;
        final Consumer<ShortcutTarget> launch;
        final SaveAction save;
        /**
         * items holds every app in catalog order; chosen holds the pinned targets, unique by key
         * and at most 12; visible is items minus anything pinned, rebuilt by refreshRows.
         */
        final ArrayList<ShortcutTarget> items = new ArrayList<>(), chosen = new ArrayList<>(), visible = new ArrayList<>();
        final ArrayList<AppRow> rows = new ArrayList<>();
        /**
         * One slot per character of the index alphabet (26 letters plus '#'). Each slot holds the
         * list position, counting header views, of that section's header row, or -1 when the
         * section is empty.
         */
        final int[] sectionPositions = new int["ABCDEFGHIJKLMNOPQRSTUVWXYZ#".length()];
        final Handler main = new Handler(Looper.getMainLooper());
        /**
         * Kept as fields so removeCallbacks gets the same Runnable instances that were posted; a
         * fresh method reference each time would never match.
         */
        final Runnable hideIndex = this::hideIndex, dragScroll = this::scrollDrag;
        Consumer<String> quickAction = ignored -> {};
        Runnable quickRefresher;
        final LinearLayout header, selectedScroll, selectedRows;
        final TextView help, manage;
        final View divider;
        final FrameLayout body;
        final ListView list;
        final BaseAdapter adapter;
        final TextView empty;
        final TextView bubble;
        final IndexBar index;
        BiConsumer<Boolean, Boolean> editState;
        /**
         * While true, taps, tab switches, toggles, drags and further saves are ignored until
         * finishSaving runs.
         */
        boolean saving;
        boolean editing, scrolling, indexTouching;
        boolean selectedCollapsed, disposed;
        ValueAnimator selectedAnimator;
        /**
         * hover is the chosen index the drag would drop into, or -1; dragFrom is the chosen index
         * of the dragged item, or -1 when no drag is active.
         */
        int hover = -1, dragFrom = -1;
        float dragX, dragY;

        Panel(Context c, List<AppCatalog.App> apps, List<ShortcutTarget> initial, Consumer<ShortcutTarget> launch, SaveAction save) {
            this(c,apps,initial,launch,save,null,false);
        }

        Panel(Context c, List<AppCatalog.App> apps, List<ShortcutTarget> initial, Consumer<ShortcutTarget> launch, SaveAction save, int[] theme) {
            this(c,apps,initial,launch,save,theme,false);
        }

        Panel(Context c, List<AppCatalog.App> apps, List<ShortcutTarget> initial, Consumer<ShortcutTarget> launch, SaveAction save, int[] theme, boolean shared) {
            super(c);
            this.c=c;
            this.apps=List.copyOf(apps);
            this.launch=launch;
            this.save=save;
            page=theme!=null;
            sharedHeader=shared;
            compact=c.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;
            // Theme array order is surface, text, secondary, accent; without a theme, each color
            // comes from the context theme with a fixed fallback.
            surface=theme==null ? color(android.R.attr.colorBackground,0xfff8f7fc) : theme[0];
            text=theme==null ? color(android.R.attr.textColorPrimary,0xff1d1b20) : theme[1];
            secondary=theme==null ? color(android.R.attr.textColorSecondary,0xff625f68) : theme[2];
            accent=theme==null ? color(android.R.attr.colorAccent,0xff6750a4) : theme[3];
            // Derived surfaces: container mixes 4.5% of the text color into the surface, and tonal
            // mixes 13% of the accent.
            container=blend(surface,text,.045f);
            tonal=blend(surface,accent,.13f);
            setOrientation(VERTICAL);
            setPadding(page ? 0 : dp(12),0,page ? 0 : dp(12),0);
            if (!page) setBackground(round(container,28));
            setClipToOutline(!page);
            setClipToPadding(false);
            // An empty listener makes the card clickable, so taps on its gaps are consumed rather
            // than passed to views behind it.
            setOnClickListener(ignored -> {});
            // Only page panels take part in nested scrolling at this level.
            setNestedScrollingEnabled(theme!=null);

            for (AppCatalog.App app : this.apps) items.add(ShortcutTarget.app(c,app));
            // Null entries, invalid keys and duplicate keys are skipped, and anything past 12 is
            // dropped; the first occurrence of a key wins.
            for (ShortcutTarget value : initial) {
                if (value != null && ShortcutTarget.validKey(value.key())
                        && selectedIndex(value.key()) < 0 && chosen.size() < 12) chosen.add(value);
            }

            header = new LinearLayout(c);
            header.setOrientation(VERTICAL);

            manage = button("管理", this::toggleEditing);
            manage.setBackground(null);
            manage.setTextColor(text);
            manage.setIncludeFontPadding(false);
            manage.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
            // Pages get no title row. manage is built but not attached to anything, so edit mode
            // on a page is driven through AppList.edit and reported through editState.
            if (!page) {
                LinearLayout moreRow = new LinearLayout(c);
                moreRow.setGravity(Gravity.CENTER_VERTICAL);
                TextView more = label("更多", 14, text);
                more.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                more.setIncludeFontPadding(false);
                moreRow.addView(more,new LayoutParams(0,dp(compact ? 36 : 42),1));
                moreRow.addView(manage,new LayoutParams(dp(72),dp(compact ? 36 : 42)));
                header.addView(moreRow);
                // In shared mode the header is left unattached for Tabs to add. It gets 12dp side
                // padding because the Panel's own 12dp padding no longer surrounds it.
                if (!shared) addView(header);
                else header.setPadding(dp(12),0,dp(12),0);
            }

            selectedScroll = new LinearLayout(c);
            selectedScroll.setOrientation(VERTICAL);
            selectedRows = new LinearLayout(c);
            selectedRows.setOrientation(VERTICAL);
            selectedScroll.addView(selectedRows,new LayoutParams(-1,-2));
            // The pinned area is the drop target for reordering; every drag event is handled by
            // drag.
            selectedScroll.setOnDragListener((ignored,event)->drag(event));
            help = label("", 11, secondary);
            help.setPadding(dp(4),dp(2),dp(4),dp(4));
            help.setMaxLines(2);
            divider = new View(c);
            divider.setBackgroundColor(blend(container,text,.12f));
            LayoutParams dividerParams = new LayoutParams(-1,dp(1));
            dividerParams.setMargins(0,dp(6),0,dp(6));
            // The divider exists only when the pinned grid is the list's header view. updateIndex
            // reads its bottom edge only in that mode.
            if (!shared) selectedScroll.addView(divider,dividerParams);
            if (shared) header.addView(selectedScroll,new LayoutParams(-1,-2));

            body = new FrameLayout(c);
            body.setClipChildren(false);
            body.setClipToPadding(false);
            addView(body,new LayoutParams(-1,0,1));
            // Pages get MenuList so list scrolling is reported to an androidx nested-scrolling
            // parent.
            list = theme == null ? new ListView(c) : new MenuList(c);
            list.setDivider(null);
            list.setDividerHeight(0);
            list.setClipToPadding(false);
            list.setPadding(0,dp(2),0,dp(2));
            list.setVerticalFadingEdgeEnabled(false);
            list.setCacheColorHint(0);
            list.setNestedScrollingEnabled(true);
            list.setVerticalScrollBarEnabled(false);
            // A transparent selector removes the list's own press highlight; each tile draws its
            // own ripple.
            list.setSelector(new ColorDrawable(0));
            body.addView(list,new FrameLayout.LayoutParams(-1,-1));
            // Two view types: a section header TextView (type 0) and a row of four tiles (type 1).
            // Section rows are disabled so they cannot be clicked. Recycled row layouts are
            // emptied and refilled on every bind, because the tiles depend on editing and on which
            // items are pinned.
            adapter = new BaseAdapter() {
                @Override public int getCount(){return rows.size();}
                @Override public Object getItem(int position){return rows.get(position);}
                @Override public long getItemId(int position){return position;}
                @Override public int getViewTypeCount(){return 2;}
                @Override public int getItemViewType(int position){return rows.get(position).section==null ? 1 : 0;}
                @Override public boolean areAllItemsEnabled(){return false;}
                @Override public boolean isEnabled(int position){return rows.get(position).section==null;}
                @Override public View getView(int position, View recycle, ViewGroup parent) {
                    AppRow row=rows.get(position);
                    if (row.section!=null) {
                        TextView value=recycle instanceof TextView old ? old : label("",14,accent);
                        value.setText(row.section);
                        value.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
                        value.setPadding(dp(6),0,0,0);
                        value.setLayoutParams(new AbsListView.LayoutParams(-1,dp(sectionHeight())));
                        return value;
                    }
                    LinearLayout cells=recycle instanceof LinearLayout old ? old : new LinearLayout(c);
                    cells.removeAllViews();
                    cells.setLayoutParams(new AbsListView.LayoutParams(-1,dp(appTileHeight())));
                    // Always four columns; missing cells are blank Views with the same weight so
                    // tile widths match across rows.
                    for (int column=0; column<4; column++) {
                        View view;
                        if (column<row.items.size()) {
                            ShortcutTarget target=row.items.get(column);
                            view=tile(target);
                            view.setOnClickListener(ignored->{
                                // In edit mode a tap pins the app, which refreshRows then removes
                                // from the list; otherwise it launches.
                                if (saving) return;
                                if (editing) toggle(target);
                                else launch.accept(target);
                            });
                        } else {
                            view=new View(c);
                        }
                        LayoutParams params=new LayoutParams(0,-1,1);
                        params.setMargins(dp(2),0,dp(2),0);
                        cells.addView(view,params);
                    }
                    return cells;
                }
            };
            // In non-shared mode the pinned grid is list position 0. This is why sectionPositions
            // add getHeaderViewsCount and updateIndex treats position 0 as the pinned area.
            if (!shared) list.addHeaderView(selectedScroll,null,false);
            list.setAdapter(adapter);
            empty = label("",14,secondary);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(16),0,dp(16),0);
            empty.setLayoutParams(new AbsListView.LayoutParams(-1,dp(72)));
            // Footer used for the empty-state message; refreshRows shows it only when no rows
            // remain.
            list.addFooterView(empty,null,false);
            bubble = label("",22,accent);
            bubble.setGravity(Gravity.CENTER);
            bubble.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
            bubble.setBackground(round(tonal,20));
            bubble.setVisibility(GONE);
            bubble.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            FrameLayout.LayoutParams bubbleParams=new FrameLayout.LayoutParams(dp(40),dp(40),Gravity.TOP|Gravity.RIGHT);
            bubbleParams.rightMargin=dp(32);
            body.addView(bubble,bubbleParams);
            index = new IndexBar(c);
            index.setVisibility(INVISIBLE);
            // The index bar background is the container color at alpha 0xe6 out of 0xff, so
            // slightly translucent over the list.
            index.setBackground(round((container & 0x00ffffff) | 0xe6000000, 13));
            body.addView(index,new FrameLayout.LayoutParams(dp(26),-1,Gravity.RIGHT));
            list.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override public void onScrollStateChanged(AbsListView ignored,int state){
                    // Any state other than idle counts as scrolling, which keeps the index bar
                    // visible.
                    scrolling=state!=SCROLL_STATE_IDLE;
                    updateIndex();
                }
                @Override public void onScroll(AbsListView ignored,int first,int count,int total){
                    updateIndex();
                    // Collapses the pinned area once the first visible position passes 0. The
                    // visibility check stops a hidden Panel behind the quick tab from changing the
                    // shared header. setSelectedCollapsed ignores the call unless the header is
                    // shared.
                    if (Panel.this.getVisibility()==VISIBLE) setSelectedCollapsed(first>0);
                }
            });
            // Initial build: the pinned grid first, then list rows, since refreshRows reads chosen
            // to decide which apps are hidden.
            renderSelected();
            refreshRows();
        }

        int dp(float value){return Math.round(value*c.getResources().getDisplayMetrics().density);}
        /**
         * Row heights in dp: 96 for pages, 66 in landscape, 72 otherwise; section headers are 22
         * or 26.
         */
        int appTileHeight(){return page ? 96 : compact ? 66 : 72;}
        int sectionHeight(){return compact ? 22 : 26;}

        /**
         * Shows the index bar while the list scrolls or the bar is touched, and fades it 650ms
         * after both stop. It is called from scroll callbacks, index touch release, refreshRows
         * and after each renderSelected layout pass.
         */
        void updateIndex() {
            if (index==null) return;
            // The index bar stays hidden while the selected area is still on screen
            boolean unlayered=list.getFirstVisiblePosition()<=0 && (sharedHeader
                    || selectedScroll.getTop()+divider.getBottom()>list.getPaddingTop());
            // A pending fade is always dropped first; it is re-posted below only when the bar is
            // visible and idle.
            main.removeCallbacks(hideIndex);
            // With no rows, or while the list is still at its top, the bar and bubble are hidden
            // immediately with no fade.
            if (rows.isEmpty() || unlayered) {
                index.animate().cancel();
                index.setVisibility(INVISIBLE);
                bubble.setVisibility(GONE);
                return;
            }
            if (scrolling || indexTouching) {
                index.animate().cancel();
                index.setAlpha(1);
                index.setVisibility(VISIBLE);
            } else if (index.getVisibility()==VISIBLE) {
                main.postDelayed(hideIndex,650);
            }
        }

        void hideIndex() {
            if (!scrolling && !indexTouching) {
                index.animate().alpha(0).setDuration(140)
                        .withEndAction(()->index.setVisibility(INVISIBLE)).start();
            }
        }

        int color(int attr,int fallback){return themeColor(c,attr,fallback);}
        /**
         * Per-channel linear mix; alpha is dropped, so the result is opaque. For example, for
         * blend(0xfff8f7fc, 0xff6750a4, .13f), red is round(248*.87 + 103*.13) = round(229.15) =
         * 229.
         */
        static int blend(int base,int overlay,float amount){
            return Color.rgb(Math.round(Color.red(base)*(1-amount)+Color.red(overlay)*amount),
                    Math.round(Color.green(base)*(1-amount)+Color.green(overlay)*amount),
                    Math.round(Color.blue(base)*(1-amount)+Color.blue(overlay)*amount));
        }
        GradientDrawable round(int color,float radius){
            GradientDrawable drawable=new GradientDrawable();
            drawable.setColor(color);
            drawable.setCornerRadius(dp(radius));
            return drawable;
        }
        Drawable ripple(int color){
            // Ripple uses the accent at alpha 0x26, about 15%. Its content is the given color as a
            // 22dp rounded rect, and its opaque white mask clips the ripple to those corners.
            return new RippleDrawable(ColorStateList.valueOf((accent&0x00ffffff)|0x26000000),
                    round(color,22),round(0xffffffff,22));
        }
        TextView label(String value,int size,int color){
            TextView view=new TextView(c);
            view.setText(value);
            view.setTextSize(size);
            view.setTextColor(color);
            view.setGravity(Gravity.CENTER_VERTICAL);
            return view;
        }
        TextView button(String value,Runnable action){
            TextView view=label(value,14,accent);
            view.setGravity(Gravity.CENTER);
            view.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
            view.setBackground(ripple(0));
            view.setOnClickListener(ignored->action.run());
            return view;
        }
        /**
         * Linear search by key returning the chosen index, or -1. Callers also use it as a
         * membership test, since keys in chosen are unique.
         */
        int selectedIndex(String key){
            for (int i=0;i<chosen.size();i++) if (chosen.get(i).key().equals(key)) return i;
            return -1;
        }
        /**
         * Animates the pinned grid between its natural height and 0 over 160ms, with alpha
         * following height. For example, a height of 60 out of 120 gives alpha 0.5. Only
         * shared-header, non-page panels do this. The natural height is measured at the current
         * width, or the header's width if still unlaid, and at least 1px. The start height is read
         * before any running animation is cancelled.
         */
        void setSelectedCollapsed(boolean collapsed) {
            if (page || !sharedHeader || selectedCollapsed==collapsed || selectedScroll==null) return;
            selectedCollapsed=collapsed;
            int start=selectedScroll.getHeight();
            if(selectedAnimator!=null)selectedAnimator.cancel();
            int parentWidth=(selectedScroll.getWidth()>0?selectedScroll:header).getWidth();
            selectedScroll.measure(View.MeasureSpec.makeMeasureSpec(Math.max(1,parentWidth),View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
            int end=selectedScroll.getMeasuredHeight();
            int from=start;
            int to=collapsed ? 0 : end;
            selectedAnimator=ValueAnimator.ofInt(from,to);
            selectedAnimator.setDuration(160);
            selectedAnimator.addUpdateListener(animation->{
                int height=(int)animation.getAnimatedValue();
                ViewGroup.LayoutParams params=selectedScroll.getLayoutParams();
                if(params!=null){params.height=height;selectedScroll.setLayoutParams(params);}
                selectedScroll.setAlpha(end>0?Math.min(1f,height/(float)end):1f);
            });
            selectedAnimator.addListener(new AnimatorListenerAdapter(){
                @Override public void onAnimationEnd(Animator animation){
                    selectedAnimator=null;
                    resetSelectedHeight();
                }
            });
            selectedAnimator.start();
        }
        /**
         * Snaps to the final state: height 0 and transparent when collapsed, WRAP_CONTENT (-2) and
         * opaque otherwise. A cancelled animator's end listener re-enters here with
         * selectedAnimator already null, so the call does not loop.
         */
        void resetSelectedHeight(){
            if(selectedAnimator!=null)selectedAnimator.cancel();
            ViewGroup.LayoutParams params=selectedScroll.getLayoutParams();
            if(params!=null){params.height=selectedCollapsed?0:-2;selectedScroll.setLayoutParams(params);}
            selectedScroll.setAlpha(selectedCollapsed?0f:1f);
        }
        /**
         * Entering edit mode is immediate and re-expands the pinned area. Leaving it starts a
         * save: saving is set and rendered first so tiles and manage lock, then a copy of chosen
         * goes to save. The callback is posted to the main thread, and only Boolean.TRUE counts as
         * success. A RuntimeException thrown synchronously by save fails the save at once.
         */
        void toggleEditing(){
            if(saving)return;
            if(!editing){editing=true;renderSelected();adapter.notifyDataSetChanged();setSelectedCollapsed(false);return;}
            saving=true;renderSelected();adapter.notifyDataSetChanged();
            try{save.save(List.copyOf(chosen),done->main.post(()->finishSaving(Boolean.TRUE.equals(done))));
            }catch(RuntimeException ignored){finishSaving(false);}
        }
        /**
         * Ignored after detach or when no save is pending, so a late or repeated callback does
         * nothing. Success leaves edit mode. Failure keeps edit mode and chosen intact and shows a
         * short toast, so the user can save again.
         */
        void finishSaving(boolean success){
            if(disposed||!saving)return;
            saving=false;
            if(success)editing=false;
            else Toast.makeText(c,"保存失败，请重试",Toast.LENGTH_SHORT).show();
            renderSelected();adapter.notifyDataSetChanged();
        }
        /**
         * Unpins when the key is present, otherwise appends it. At 12 pins a toast is shown and
         * nothing changes. Both the grid and the list are rebuilt, since the list hides pinned
         * apps.
         */
        void toggle(ShortcutTarget item){
            if(saving)return;
            int found=selectedIndex(item.key());
            if(found>=0){chosen.remove(found);}
            else{
                if(chosen.size()>=12){Toast.makeText(c,"最多添加 12 个快捷入口",Toast.LENGTH_SHORT).show();return;}
                chosen.add(item);
            }
            renderSelected();refreshRows();
        }
        void toggleQuick(String id){
            // Ids that QuickActionCatalog.find does not know are ignored. Known ones are resolved
            // with the same key scheme availableQuick uses to hide pinned entries.
            ShortcutTarget target=QuickActionCatalog.find(id)==null?null:ShortcutTarget.fromKey(c,QuickActionCatalog.key(id),apps);
            if(target!=null)toggle(target);
        }
        /**
         * Rebuilds every pinned tile from chosen. It first stops drag auto-scroll, clears hover
         * and snaps any collapse animation, since tile positions are about to change. It ends by
         * refreshing the quick page, running updateIndex after layout, and requesting layout
         * because the row count may change.
         */
        void renderSelected(){
            main.removeCallbacks(dragScroll);hover=-1;
            resetSelectedHeight();
            manage.setText(saving?"保存中…":(editing?"完成":"管理"));
            manage.setEnabled(!saving);
            if(editState!=null)editState.accept(editing,saving);
            help.setVisibility(editing&&!compact?VISIBLE:GONE);
            selectedRows.removeAllViews();
            // The placeholder takes one tile-row height and carries no index tag, so dropIndex
            // never picks it.
            if(chosen.isEmpty()){TextView empty=label(editing?"点击下方应用或快捷功能添加":"点击管理添加快捷入口",12,secondary);empty.setGravity(Gravity.CENTER);selectedRows.addView(empty,new LayoutParams(-1,dp(appTileHeight())));}
            // Rows of four. With 5 pins, rows start at 0 and 4, and the second row holds one tile
            // and three blanks.
            for(int rowStart=0;rowStart<chosen.size();rowStart+=4){
                LinearLayout row=new LinearLayout(c);
                selectedRows.addView(row,new LayoutParams(-1,dp(appTileHeight())));
                for(int column=0;column<4;column++){
                    int index=rowStart+column;
                    View cell;
                    if(index<chosen.size()){
                        ShortcutTarget item=chosen.get(index);
                        cell=tile(item);
                        // The chosen index is stored as the tag; dropIndex reads it back and
                        // ignores untagged blanks.
                        cell.setTag(index);
                        cell.setOnClickListener(ignored->{
                            if(saving)return;
                            // Outside edit mode, pinned quick entries run their action through
                            // quickAction, which does nothing unless Tabs set it, and other
                            // targets go to launch.
                            if(editing)toggle(item);
                            else if(item.quick)quickAction.accept(item.action);
                            else launch.accept(item);
                        });
                        cell.setOnLongClickListener(ignored->{
                            // Returning false outside edit mode leaves the long press unhandled.
                            // In edit mode the key travels as the drag's local state, which drag
                            // reads back.
                            if(!editing||saving)return false;
                            return cell.startDragAndDrop(ClipData.newPlainText("shortcut-target",item.key()),
                                    new View.DragShadowBuilder(cell),item.key(),0);
                        });
                        cell.setContentDescription(item.label+(editing?"，点击移除，长按拖动调整顺序":item.quick?"，点击执行":"，点击打开"));
                    }else cell=new View(c);
                    LayoutParams params=new LayoutParams(0,-1,1);
                    params.setMargins(dp(2),0,dp(2),0);
                    row.addView(cell,params);
                }
            }
            if (quickRefresher != null) quickRefresher.run();
            selectedScroll.post(this::updateIndex);
            requestLayout();
        }
        /**
         * Converts a point in selectedScroll coordinates into selectedRows space. It returns the
         * chosen index of the tagged tile whose center is closest by squared distance. For
         * example, from (50,30), a center at (40,36) scores 100+36 = 136 and beats one at (120,36)
         * at 4936. Returns -1 only if no tagged tile exists.
         */
        int dropIndex(float x,float y){
            float localX=x+selectedScroll.getScrollX()-selectedRows.getLeft();
            float localY=y+selectedScroll.getScrollY()-selectedRows.getTop();
            int best=-1;float bestDistance=Float.MAX_VALUE;
            for(int row=0;row<selectedRows.getChildCount();row++){
                View view=selectedRows.getChildAt(row);
                if(!(view instanceof LinearLayout rowView))continue;
                for(int column=0;column<rowView.getChildCount();column++){
                    View child=rowView.getChildAt(column);
                    if(!(child.getTag() instanceof Integer index))continue;
                    float dx=localX-rowView.getLeft()-child.getLeft()-child.getWidth()/2f;
                    float dy=localY-rowView.getTop()-child.getTop()-child.getHeight()/2f;
                    float distance=dx*dx+dy*dy;
                    if(distance<bestDistance){bestDistance=distance;best=index;}
                }
            }
            return best;
        }
        /**
         * Tile for a chosen index: row index/4, column index%4. For example, 6 maps to row 1,
         * column 2. Returns null when the index or row is out of range.
         */
        View selectedTile(int index){
            if(index<0||index>=chosen.size())return null;
            int row=index/4;
            return row<selectedRows.getChildCount()?((LinearLayout)selectedRows.getChildAt(row)).getChildAt(index%4):null;
        }
        /**
         * Previews a reorder by sliding each tile to where it would land if dropped at hover. Does
         * nothing when the slot has not changed.
         */
        void highlightDrop(){
            int destination=dropIndex(dragX,dragY);
            if(destination==hover)return;
            hover=destination;
            for(int index=0;index<chosen.size();index++){
                View tile=selectedTile(index);
                if(tile==null)continue;
                // Tiles between the dragged one and the drop slot shift by one place
                int layoutIndex=index;
                // Dragging from 1 to 4 moves tiles 2, 3 and 4 back into slots 1, 2 and 3. Dragging
                // from 4 to 1 moves tiles 1, 2 and 3 forward into 2, 3 and 4. The dragged tile
                // stays put and is kept invisible.
                if(hover>=0&&dragFrom>=0){
                    if(dragFrom<hover&&index>dragFrom&&index<=hover)layoutIndex=index-1;
                    else if(hover<dragFrom&&index>=hover&&index<dragFrom)layoutIndex=index+1;
                }
                View target=selectedTile(layoutIndex);
                if(target==null)continue;
                View source=(View)tile.getParent();
                View slot=(View)target.getParent();
                // The offset is the target slot's position in selectedRows minus the tile's own,
                // so a tile can move across rows as well as columns.
                float x=slot.getLeft()+target.getLeft()-source.getLeft()-tile.getLeft();
                float y=slot.getTop()+target.getTop()-source.getTop()-tile.getTop();
                tile.animate().translationX(x).translationY(y)
                        .alpha(index==dragFrom ? 0f : 1f).setDuration(140).start();
            }
        }
        /**
         * Resets translation and alpha on every child, blanks included, and stops auto-scroll; the
         * tile order itself is left to renderSelected.
         */
        void clearDrag(){
            main.removeCallbacks(dragScroll);hover=-1;
            for(int row=0;row<selectedRows.getChildCount();row++){
                View view=selectedRows.getChildAt(row);
                if(view instanceof LinearLayout rowView)for(int column=0;column<rowView.getChildCount();column++)
                    rowView.getChildAt(column).animate().translationX(0).translationY(0)
                            .alpha(1).setDuration(140).start();
            }
        }
        /**
         * Auto-scrolls the list while a drag sits near the list's top or bottom edge. It steps
         * 10dp every 16ms and re-posts itself until the pointer leaves the edge zone, there is no
         * drop slot, editing ends or the panel is detached. With a shared header the selected
         * area sits above the list and does not scroll with it, so nothing is scrolled.
         */
        void scrollDrag(){
            if(!editing||saving||hover<0||disposed||sharedHeader)return;
            int[] header=new int[2],list=new int[2];
            selectedScroll.getLocationOnScreen(header);
            this.list.getLocationOnScreen(list);
            // y is the list's top in selectedScroll coordinates, the space dragY is in. The edge
            // zone is 24dp, capped at a third of the list height. For example, at density 2 with a
            // 600px list, zone = min(48, 200) = 48.
            int y=list[1]-header[1],zone=Math.min(dp(24),this.list.getHeight()/3),delta=0;
            if(dragY<y+zone)delta=-1;else if(dragY>y+this.list.getHeight()-zone)delta=1;
            if(delta==0)return;
            this.list.smoothScrollBy(delta*dp(10),16);
            highlightDrop();
            main.postDelayed(dragScroll,16);
        }
        boolean drag(DragEvent event){
            // Accepts only drags carrying a pinned key while editing and not saving. Returning
            // false on the start event means no further events for that drag reach this view.
            if(!editing||saving||!(event.getLocalState() instanceof String key)||selectedIndex(key)<0)return false;
            int action=event.getAction();
            // Recomputed on every event from the key's current position, so it stays right after a
            // drop reorders chosen.
            dragFrom=selectedIndex(key);
            // The dragged tile is hidden at start; the drag shadow stands in for it.
            if(action==DragEvent.ACTION_DRAG_STARTED){View view=selectedTile(dragFrom);if(view!=null)view.setAlpha(0f);}
            if(action==DragEvent.ACTION_DRAG_LOCATION||action==DragEvent.ACTION_DROP){
                dragX=event.getX();dragY=event.getY();highlightDrop();
                main.removeCallbacks(dragScroll);
                // Any pending scroll step is dropped. A location event restarts scrollDrag, which
                // keeps re-posting while the pointer stays near an edge.
                if(action==DragEvent.ACTION_DRAG_LOCATION)main.post(dragScroll);
            }
            if(action==DragEvent.ACTION_DROP){
                int from=selectedIndex(key);
                // Remove then insert. For example, chosen [A,B,C,D] with A dropped at hover 2
                // becomes [B,C,D] and then [B,C,A,D], matching the preview. The rebuild retags the
                // tiles with their new indices.
                if(hover>=0){ShortcutTarget value=chosen.remove(from);chosen.add(hover,value);renderSelected();}
                clearDrag();
                return true;
            }
            // Exiting the area only clears the preview and keeps dragFrom, so re-entering
            // continues the same drag; the end event clears dragFrom.
            if(action==DragEvent.ACTION_DRAG_ENDED||action==DragEvent.ACTION_DRAG_EXITED){
                clearDrag();
                if(action==DragEvent.ACTION_DRAG_ENDED)dragFrom=-1;
            }
            return true;
        }
        /**
         * Builds a new tile on each call. In edit mode it adds a corner badge: minus for pinned
         * targets, plus for the rest.
         */
        View tile(ShortcutTarget entry){
            IconTile tile=new IconTile(c,compact,page,entry.quick,entry.label,entry.icon,text,accent);
            if(editing){
                TextView badge=label(selectedIndex(entry.key())>=0?"−":"+",16,accent);
                badge.setGravity(Gravity.CENTER);
                badge.setBackground(round(tonal,12));
                badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(dp(22),dp(22),Gravity.TOP|Gravity.RIGHT);
                tile.artwork.addView(badge,params);
            }
            tile.setContentDescription(entry.label+(editing?(selectedIndex(entry.key())>=0?"，已选，点击移除":"，点击添加"):""));
            return tile;
        }
        /**
         * Draws the 27 index characters spaced evenly down its height. A touch picks a character
         * and jumps the list to that section's header row.
         */
        final class IndexBar extends View{
            final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
            int active=-1;
            IndexBar(Context context){
                super(context);
                setContentDescription("按字母滑动定位，中文应用按拼音分组");
                setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
            @Override protected void onDraw(Canvas canvas){
                super.onDraw(canvas);
                float step=(float)getHeight()/"ABCDEFGHIJKLMNOPQRSTUVWXYZ#".length();
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
                // Text size is 80% of the step, clamped between 6dp and 11dp.
                paint.setTextSize(Math.min(dp(11),Math.max(dp(6),step*.8f)));
                // When a step is shorter than 10dp, only every skip-th character is drawn, plus
                // '#' and the active one. For example, at density 2 with a 216px bar, step = 8px
                // and skip = ceil(20/8) = 3, so A, D, G and onward are drawn.
                int skip=Math.max(1,(int)Math.ceil(dp(10)/Math.max(1,step)));
                for(int i=0;i<"ABCDEFGHIJKLMNOPQRSTUVWXYZ#".length();i++){
                    if(i%skip!=0&&i!="ABCDEFGHIJKLMNOPQRSTUVWXYZ#".length()-1&&i!=active)continue;
                    paint.setColor(i==active?accent:secondary);
                    Paint.FontMetrics metrics=paint.getFontMetrics();
                    // Baseline set so the glyph's vertical center sits in the middle of its step.
                    float y=(i+.5f)*step-(metrics.ascent+metrics.descent)/2f;
                    canvas.drawText("ABCDEFGHIJKLMNOPQRSTUVWXYZ#".substring(i,i+1),getWidth()/2f,y,paint);
                }
            }
            @Override public boolean onTouchEvent(MotionEvent event){
                int action=event.getActionMasked();
                if(action==MotionEvent.ACTION_DOWN||action==MotionEvent.ACTION_MOVE){
                    indexTouching=true;
                    main.removeCallbacks(hideIndex);
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Maps touch y to 0..26. For example, y = 100 on a 540px bar gives
                    // (int)(100/540*27) = 5, the sixth character.
                    int index=Math.max(0,Math.min(26,(int)(event.getY()/Math.max(1,getHeight())*27f)));
                    active=index;
                    int position=-1;
                    // An empty section falls through to the next non-empty one below, then to the
                    // nearest one above. The list therefore jumps whenever any section exists.
                    for(int i=index;i<sectionPositions.length;i++)if(sectionPositions[i]>=0){position=sectionPositions[i];break;}
                    if(position<0)for(int i=active-1;i>=0;i--)if(sectionPositions[i]>=0){position=sectionPositions[i];break;}
                    if(position>=0)list.setSelectionFromTop(position,0);
                    bubble.setText("ABCDEFGHIJKLMNOPQRSTUVWXYZ#".substring(active,active+1));
                    FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)bubble.getLayoutParams();
                    // The bubble is centered on the finger and clamped to stay inside the body.
                    params.topMargin=Math.max(0,Math.min(body.getHeight()-dp(40),(int)event.getY()-dp(20)));
                    bubble.setLayoutParams(params);
                    bubble.setVisibility(VISIBLE);
                    invalidate();
                    return true;
                }
                if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL){
                    // Lets the parent intercept again and hides the bubble; updateIndex then
                    // schedules the bar's fade.
                    getParent().requestDisallowInterceptTouchEvent(false);
                    indexTouching=false;
                    active=-1;
                    bubble.setVisibility(GONE);
                    invalidate();
                    updateIndex();
                }
                return true;
            }
        }
        /**
         * A section header row has section text and no items; an app row has a null section and
         * one to four items.
         */
        static final class AppRow{final String section;final List<ShortcutTarget> items;AppRow(String section,List<ShortcutTarget> items){this.section=section;this.items=items;}}
        static final String ALPHABET="ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
        /**
         * Only a single character found in ALPHABET maps to its slot. Null, multi-character or
         * unmatched values go to 26, the '#' section, which '#' itself also maps to.
         */
        int sectionIndex(String value){int index=value!=null&&value.length()==1?ALPHABET.indexOf(value):-1;return index>=0?index:26;}
        /**
         * Rebuilds visible as items minus pinned, then emits sections in ALPHABET order with
         * catalog order kept inside each. Each non-empty section contributes a header row followed
         * by rows of up to four items. Every call scans visible once per character, 27 passes in
         * all.
         */
        void refreshRows(){
            visible.clear();
            for(ShortcutTarget item:items)if(selectedIndex(item.key())<0)visible.add(item);
            rows.clear();Arrays.fill(sectionPositions,-1);
            for(int index=0;index<ALPHABET.length();index++){
                ArrayList<ShortcutTarget> section=new ArrayList<>();
                for(ShortcutTarget item:visible)if(sectionIndex(item.section)==index)section.add(item);
                if(section.isEmpty())continue;
                // Stored before the header row is added, plus the list's header view count, so
                // setSelectionFromTop lands on the header row itself.
                sectionPositions[index]=rows.size()+list.getHeaderViewsCount();
                rows.add(new AppRow(ALPHABET.substring(index,index+1),List.of()));
                for(int start=0;start<section.size();start+=4)
                    rows.add(new AppRow(null,List.copyOf(section.subList(start,Math.min(start+4,section.size())))));
            }
            adapter.notifyDataSetChanged();
            boolean isEmpty=rows.isEmpty();
            empty.setText("暂无可启动的应用");
            empty.setVisibility(isEmpty ? VISIBLE : GONE);
            list.setVisibility(VISIBLE);
            updateIndex();
            bubble.setVisibility(GONE);
        }
        /**
         * disposed makes any later finishSaving a no-op. All queued work on main is removed as
         * well, including a posted save result, index fades and drag auto-scroll.
         */
        @Override
        protected void onDetachedFromWindow() {
            disposed=true;
            main.removeCallbacksAndMessages(null);
            resetSelectedHeight();
            super.onDetachedFromWindow();
        }
    }

    /**
     * done may be invoked from any thread, because Panel posts the result to the main handler.
     * Anything other than Boolean.TRUE, including null, is treated as a failed save.
     */
    interface SaveAction {void save(List<ShortcutTarget> targets,Consumer<Boolean> done);}

    /**
     * id is what the quick action consumer receives, and it is passed through
     * QuickActionCatalog.key to match pinned targets.
     */
    public record QuickEntry(String id, String label, Drawable icon) {}

    /**
     * A ListView that implements NestedScrollingChild3 by forwarding each call to a
     * NestedScrollingChildHelper, so an androidx nested-scrolling parent receives its scroll and
     * fling events. Overloads without a type argument default to TYPE_TOUCH.
     */
    private static final class MenuList extends ListView implements NestedScrollingChild3 {
        private final NestedScrollingChildHelper scrolling = new NestedScrollingChildHelper(this);

        private MenuList(Context c) {
            super(c);
            setNestedScrollingEnabled(true);
        }

        @Override
        public void setNestedScrollingEnabled(boolean enabled) {
            super.setNestedScrollingEnabled(enabled);
            // Field initializers run only after super(c) returns, so a call made from the
            // superclass constructor sees scrolling as null and updates the framework flag alone.
            if (scrolling != null) scrolling.setNestedScrollingEnabled(enabled);
        }

        @Override public boolean isNestedScrollingEnabled() {
            // Reports false while the helper does not yet exist, which can only be during
            // superclass construction.
            return scrolling != null && scrolling.isNestedScrollingEnabled();
        }

        @Override public boolean startNestedScroll(int axes) {
            return startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
        }

        @Override public boolean startNestedScroll(int axes,int type) {
            return scrolling.startNestedScroll(axes,type);
        }

        @Override public void stopNestedScroll() {
            stopNestedScroll(ViewCompat.TYPE_TOUCH);
        }

        @Override public void stopNestedScroll(int type) {
            scrolling.stopNestedScroll(type);
        }

        @Override public boolean hasNestedScrollingParent() {
            return hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
        }

        @Override public boolean hasNestedScrollingParent(int type) {
            return scrolling.hasNestedScrollingParent(type);
        }

        @Override public boolean dispatchNestedPreScroll(int dx,int dy,int[] consumed,int[] offset) {
            return dispatchNestedPreScroll(dx,dy,consumed,offset,ViewCompat.TYPE_TOUCH);
        }

        @Override public boolean dispatchNestedPreScroll(int dx,int dy,int[] consumed,int[] offset,int type) {
            return scrolling.dispatchNestedPreScroll(dx,dy,consumed,offset,type);
        }

        @Override public boolean dispatchNestedScroll(int consumedX,int consumedY,int remainingX,
                int remainingY,int[] offset) {
            return dispatchNestedScroll(consumedX,consumedY,remainingX,remainingY,offset,
                    ViewCompat.TYPE_TOUCH);
        }

        @Override public boolean dispatchNestedScroll(int consumedX,int consumedY,int remainingX,
                int remainingY,int[] offset,int type) {
            return scrolling.dispatchNestedScroll(consumedX,consumedY,remainingX,remainingY,offset,type);
        }

        @Override public void dispatchNestedScroll(int consumedX,int consumedY,int remainingX,
                int remainingY,int[] offset,int type,int[] consumed) {
            scrolling.dispatchNestedScroll(consumedX,consumedY,remainingX,remainingY,offset,type,consumed);
        }

        @Override public boolean dispatchNestedPreFling(float velocityX,float velocityY) {
            return scrolling.dispatchNestedPreFling(velocityX,velocityY);
        }

        @Override public boolean dispatchNestedFling(float velocityX,float velocityY,boolean consumed) {
            return scrolling.dispatchNestedFling(velocityX,velocityY,consumed);
        }
    }

    /**
     * A tile with an icon area above a single-line, ellipsized title. enlarged gives page panels a
     * bigger icon, text and top padding, and compact shrinks sizes in landscape. Quick icons are
     * tinted dark and set on a white circle.
     */
    private static final class IconTile extends LinearLayout {
        final FrameLayout artwork;
        final ImageView image;
        final TextView title;
        IconTile(Context c,boolean compact,String label,Drawable icon,int text,int accent){this(c,compact,false,label,icon,text,accent);}
        IconTile(Context c,boolean compact,boolean enlarged,String label,Drawable icon,int text,int accent){this(c,compact,enlarged,false,label,icon,text,accent);}
        IconTile(Context c,boolean compact,boolean enlarged,boolean quick,String label,Drawable icon,int text,int accent){
            super(c);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            setPadding(pixels(c,2),pixels(c,enlarged?6:(compact?2:4)),pixels(c,2),pixels(c,2));
            GradientDrawable background=new GradientDrawable();
            background.setColor(0xffffffff);
            background.setCornerRadius(pixels(c,22));
            // The ripple has no content layer and uses a white 22dp rounded rect as its mask, so
            // only the press ripple draws, bounded by the rounded shape.
            setBackground(new RippleDrawable(ColorStateList.valueOf((accent&0x00ffffff)|0x26000000),null,background));
            artwork=new FrameLayout(c);
            addView(artwork,new LayoutParams(-1,pixels(c,enlarged?60:(compact?36:40))));
            image=new ImageView(c);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The icon is copied through its constant state and mutated, so the tint applied below
            // does not change the shared drawable other views use. An icon without constant state
            // is used as is.
            image.setImageDrawable(icon!=null&&icon.getConstantState()!=null
                    ?icon.getConstantState().newDrawable(c.getResources()).mutate():icon);
            if(quick){
                image.setImageTintList(ColorStateList.valueOf(0xff1b1c1f));
                FrameLayout plate=new FrameLayout(c);
                GradientDrawable shape=new GradientDrawable();
                shape.setShape(GradientDrawable.OVAL);
                shape.setColor(0xffffffff);
                plate.setBackground(shape);
                // The quick plate is 36dp with a 20dp icon, shrinking to 32dp and 18dp in
                // landscape.
                int plateSize=pixels(c,compact?32:36),size=pixels(c,compact?18:20);
                artwork.addView(plate,new FrameLayout.LayoutParams(plateSize,plateSize,Gravity.CENTER));
                plate.addView(image,new FrameLayout.LayoutParams(size,size,Gravity.CENTER));
            }else{
                int size=pixels(c,enlarged?52:(compact?32:36));
                artwork.addView(image,new FrameLayout.LayoutParams(size,size,Gravity.CENTER));
            }
            title=new TextView(c);
            title.setText(label);
            title.setTextSize(enlarged?13:11);
            title.setTextColor(text);
            title.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
            title.setSingleLine(true);
            title.setIncludeFontPadding(false);
            title.setEllipsize(TextUtils.TruncateAt.END);
            addView(title,new LayoutParams(-1,pixels(c,enlarged?20:17)));
            setContentDescription(label);
        }
    }
}
