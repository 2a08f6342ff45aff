/*
 * Runs a single-activity price-comparison shopper whose whole interface is built in code: a header
 * with a search box, a swappable body, and a four-tab bottom bar. Each screen is drawn by calling
 * newScroll, which swaps in a fresh ScrollView and content column, and then appending views
 * through small builder helpers. Product lists, metadata, brands and details come from
 * Repository.get callbacks that are keyed by query strings. A shared generation counter, together
 * with the tab and detailMode fields, decides whether a late response may still draw. Favourites
 * live in a ShoppingList backed by SharedPreferences, and lifecycle callbacks start and stop
 * promos, accounts and the updater in step with resume and pause.
 */
package tr.com.pririza.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Colour constants are packed ARGB ints, the form Android colour APIs take. They are passed
     * straight to setTextColor, setColor and GradientDrawable.
     */
    static final int BG = 0xfffaf8fb;
    static final int INK = 0xff30263a;
    static final int LINE = 0xffede5ed;
    static final int MUTED = 0xff796f82;
    static final int ORANGE = 0xfff5853b;
    static final int PINK = 0xffea326b;
    static final int WHITE = Color.WHITE;
    /**
     * Handler bound to the main looper; it only carries the delayed inbox open posted in onCreate,
     * and onDestroy clears every pending callback.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds product JSON from every page loaded so far, in arrival order. It is cleared only by a
     * reset in loadProducts.
     */
    final ArrayList<JSONObject> products = new ArrayList<JSONObject>();
    /**
     * Ids already added to products; HashSet.add returning false means a product repeated on a
     * later page is skipped rather than shown twice.
     */
    final HashSet<Integer> loadedIds = new HashSet<Integer>();
    ShoppingList shopping;
    Repository repository;
    SharedPreferences preferences;
    LinearLayout root, header, bottom, content;
    ScrollView scroll;
    FrameLayout body;
    EditText search;
    AccountUi accounts;
    TextView accountButton;
    AppUpdater updater;
    /**
     * These start as empty arrays so that the dialogs and screens can call length() before
     * loadMeta finishes. A successful meta response replaces both.
     */
    JSONArray categories = new JSONArray(), markets = new JSONArray();
    /**
     * Filter state sent with every product request through stateQuery. The defaults here are the
     * values exploreHome restores, and the sort values match the keys offered in sortDialog.
     */
    String query = "", sort = "searched", categoryName = "Tüm kategoriler", marketName = "Tüm mağazalar", brand = "";
    /**
     * tab indexes the bottom bar as 0 explore, 1 categories, 2 favourites, 3 markets. page is the
     * next page to request. generation is bumped whenever in-flight responses must be ignored.
     * backScroll is the list position saved on entering detail.
     */
    int category, market, tab, page = 1, generation, detailId, backScroll;
    /**
     * offline marks the product list as built from cached data; metadataOffline does the same for
     * categories and markets. appResumed gates promos.start so it never runs while the activity is
     * paused.
     */
    boolean loading, hasMore, offline, metadataOffline, detailMode, listOffline, appResumed;
    JSONObject detailData;
    NetworkPromos promos;
    /**
     * The Turkish locale groups with dots and separates decimals with a comma. onCreate then fixes
     * it at two decimals, so 1234.5 formats as "1.234,50".
     */
    final NumberFormat currency = NumberFormat.getNumberInstance(new Locale("tr", "TR"));

    /**
     * The order here matters. Preferences must exist before ShoppingList. Saved filters are
     * restored before createShell, which copies query into the search box. accounts must exist
     * before createShell, which asks it for the bell view. The tab screen is drawn before any
     * detail is reopened.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        currency.setMinimumFractionDigits(2);
        currency.setMaximumFractionDigits(2);
        preferences = getSharedPreferences("pririza-comparison-v1", MODE_PRIVATE);
        shopping = new ShoppingList(preferences);
        repository = new Repository(getCacheDir());
        // Restores the filter fields written by onSaveInstanceState; absent int keys read as 0,
        // which means no category, no market, explore tab.
        if (state != null) {
            query = state.getString("query", "");
            category = state.getInt("category");
            categoryName = state.getString("category_name", "Tüm kategoriler");
            market = state.getInt("market");
            marketName = state.getString("market_name", "Tüm mağazalar");
            sort = state.getString("sort", "searched");
            tab = state.getInt("tab");
        }
        accounts = new AccountUi(this);
        createShell();
        // On API 33 and above, back gestures reach navigateBack through this callback; older
        // versions reach it through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher()
                    .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                            this::navigateBack);
        }
        loadMeta();
        showTab(tab);
        // A detail id saved in the bundle reopens that product and skips link handling, so a
        // recreated activity does not re-run the launch intent's deep link.
        int detail = state == null ? 0 : state.getInt("detail");
        if (detail > 0) openDetail(detail);
        else handleLink(getIntent());
        updater = new AppUpdater(this, preferences);
        // The inbox opens 500 ms later through the handler, after the shell and first screen have
        // been built.
        if (getIntent().getBooleanExtra("open_inbox", false)) {
            handler.postDelayed(() -> accounts.inbox(), 500);
        }
    }

    /**
     * Converts dp to pixels, rounding half up; at density 2.75, dp(22) is 60.5 + 0.5, truncated to
     * 61.
     */
    int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * Every label goes through here. The "tnum" feature asks for tabular digits so that prices
     * line up; bold switches to the medium sans-serif face rather than a synthetic bold.
     */
    TextView text(String value, float size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setFontFeatureSettings("tnum");
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setIncludeFontPadding(true);
        return view;
    }

    /**
     * The stroke width is always 1dp. Passing stroke 0 means no border, so a fully transparent
     * border colour cannot be requested.
     */
    GradientDrawable shape(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    void rounded(View view, int color, int radius, int stroke) {
        view.setBackground(shape(color, radius, stroke));
    }

    /**
     * The ripple tint is a translucent pink. The second shape is the drawn background, and the
     * white copy serves only as the mask that keeps the ripple inside the rounded corners.
     */
    void touch(View view, int color, int radius) {
        view.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x22ea326b), shape(color, radius, 0), shape(WHITE, radius, 0)));
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Negative sizes such as -1 (MATCH_PARENT) and -2 (WRAP_CONTENT) pass through unchanged, and
     * anything else is treated as dp; lp(-1, 48) gives full width by dp(48) pixels.
     */
    LinearLayout.LayoutParams lp(int width, int height) {
        return new LinearLayout.LayoutParams(width < 0 ? width : dp(width),
                height < 0 ? height : dp(height));
    }

    /**
     * Adds a 1dp-wide blank view as a vertical gap of the given dp height.
     */
    void space(LinearLayout layout, int height) {
        layout.addView(new View(this), lp(1, height));
    }

    void padded(View view, int value) {
        view.setPadding(dp(value), dp(value), dp(value), dp(value));
    }

    /**
     * Primary buttons are pink with white text and secondary ones are light with pink text. The
     * 48dp minimum height keeps the touch target usable even for short labels.
     */
    TextView button(String label, boolean primary, Runnable action) {
        TextView view = text(label, 14, primary ? WHITE : PINK, true);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(14), dp(10), dp(14), dp(10));
        view.setMinHeight(dp(48));
        touch(view, primary ? PINK : 0xffffeff5, 14);
        view.setOnClickListener(value -> action.run());
        view.setFocusable(true);
        return view;
    }

    /**
     * Builds a normal button and then overrides its colours and background; a selected chip is
     * dark with white text. Width wraps, height is 48dp, and the 8dp right margin spaces the chips
     * in a row.
     */
    TextView chip(String label, boolean selected, Runnable action) {
        TextView view = button(label, false, action);
        view.setTextColor(selected ? WHITE : INK);
        touch(view, selected ? INK : WHITE, 22);
        LinearLayout.LayoutParams params = lp(-2, 48);
        params.setMargins(0, 0, dp(8), 0);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Icons are drawn by Icons.Symbol from a name and colour, in a square of size dp.
     */
    ImageView icon(String name, int color, int size) {
        ImageView view = new ImageView(this);
        view.setImageDrawable(new Icons.Symbol(name, color));
        view.setLayoutParams(lp(size, size));
        return view;
    }

    /**
     * A 48dp square touch target with a 22dp icon centred inside; the description is what
     * accessibility services read, since there is no text.
     */
    View iconButton(String name, String description, Runnable action) {
        FrameLayout layout = new FrameLayout(this);
        layout.setLayoutParams(lp(48, 48));
        layout.addView(icon(name, INK, 22), new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        touch(layout, WHITE, 24);
        layout.setContentDescription(description);
        layout.setFocusable(true);
        layout.setOnClickListener(view -> action.run());
        return layout;
    }

    /**
     * The ₺ sign goes after the formatted number, so 1299.9 becomes "1.299,90 ₺".
     */
    String money(double value) {
        return currency.format(value) + " ₺";
    }

    /**
     * Rearranges a timestamp shaped as year-month-day then hour:minute into day.month.year
     * hour:minute, using characters 0–3, 5–6, 8–9 and 11–15. Strings shorter than 16 characters,
     * empty ones included, are returned unchanged.
     */
    String when(String value) {
        if (value.length() < 16) return value;
        return value.substring(8, 10) + "." + value.substring(5, 7) + "." + value.substring(0, 4) + " "
                + value.substring(11, 16);
    }

    void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the fixed chrome once: root column, header with brand row, search row and account
     * row, the weighted body frame, and the bottom bar. Later screens replace only what is inside
     * body.
     */
    void createShell() {
        getWindow().setStatusBarColor(WHITE);
        getWindow().setNavigationBarColor(Build.VERSION.SDK_INT >= 26 ? WHITE : INK);
        // Keeps the keyboard closed at launch and makes the window resize when it opens, so the
        // bottom bar and content stay visible above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        root = column();
        // Root takes focus so the search EditText does not grab it and pop the keyboard on start;
        // hideKeyboard hands focus back here.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        root.setBackgroundColor(BG);
        root.setFitsSystemWindows(false);
        // Because fitsSystemWindows is off, root pads itself by the system bar insets. From API 30
        // the keyboard inset is added, so the layout shrinks above the keyboard. The insets are
        // returned unconsumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | (Build.VERSION.SDK_INT >= 26 ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0));
        setContentView(root);

        header = column();
        header.setBackgroundColor(WHITE);
        header.setPadding(dp(18), dp(7), dp(18), dp(10));
        root.addView(header, lp(-1, -2));
        LinearLayout brandRow = row();
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.ic_launcher);
        brandRow.addView(mark, lp(36, 36));
        LinearLayout brandText = column();
        brandText.setPadding(dp(9), 0, dp(4), 0);
        brandText.addView(text("çokuygun", 19, INK, true));
        TextView tagline = text("AYNI ÜRÜN. EN UYGUN FİYAT.", 8.5f, MUTED, true);
        tagline.setLetterSpacing(.14f);
        brandText.addView(tagline);
        // Weight 1 with zero width lets the brand text take the free space and pushes the bell to
        // the row's end.
        brandRow.addView(brandText, new LinearLayout.LayoutParams(0, -2, 1));
        brandRow.addView(accounts.bell());
        header.addView(brandRow, lp(-1, -2));
        LinearLayout searchRow = row();
        rounded(searchRow, BG, 14, LINE);
        search = new EditText(this);
        search.setSingleLine(true);
        search.setTextSize(14);
        search.setTextColor(INK);
        search.setHintTextColor(MUTED);
        search.setHint("Ürün veya marka ara");
        search.setContentDescription("Ürün veya marka ara");
        search.setBackgroundColor(Color.TRANSPARENT);
        search.setPadding(dp(13), dp(9), dp(8), dp(9));
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setText(query);
        // Both the keyboard's search action and a hardware Enter key submit; returning true
        // consumes the event so the single-line field does not process it further.
        search.setOnEditorActionListener((view, id, event) -> {
            if (id == EditorInfo.IME_ACTION_SEARCH || (event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                submitSearch();
                return true;
            }
            return false;
        });
        searchRow.addView(search, new LinearLayout.LayoutParams(0, dp(50), 1));
        View searchButton = iconButton("search", "Ara", this::submitSearch);
        searchButton.setBackgroundColor(Color.TRANSPARENT);
        searchRow.addView(searchButton);
        header.addView(searchRow, lp(-1, -2));
        LinearLayout subRow = row();
        subRow.addView(text("Fiyatları keşfet, karşılaştır.", 12, MUTED, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        // The reference is kept so updateAccountButton can relabel it when the sign-in state
        // changes.
        subRow.addView(accountButton = button(accountLabel(), false, () -> accounts.account()));
        header.addView(subRow, lp(-1, -2));
        // If NetworkPromos fails to construct, promos stays null, and every later use checks for
        // null first.
        try { promos = new NetworkPromos(this); } catch (Exception ignored) { promos = null; }

        body = new FrameLayout(this);
        // Height 0 with weight 1 gives the body all the vertical space between the header and the
        // bottom bar.
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        bottom = row();
        bottom.setPadding(dp(8), dp(5), dp(8), dp(5));
        bottom.setBackgroundColor(WHITE);
        root.addView(bottom, lp(-1, -2));
        drawBottom();
    }

    /**
     * The label reflects accounts.client's sign-in state at call time; it does not update on its
     * own.
     */
    String accountLabel() {
        return accounts.client.signedIn() ? "Hesabım" : "Giriş Yap";
    }

    void updateAccountButton() {
        // Before createShell assigns accountButton this does nothing, so it is harmless to call
        // early.
        if (accountButton != null) accountButton.setText(accountLabel());
    }

    /**
     * Rebuilds all four tab items from scratch, so it is called whenever tab or the favourites
     * count changes. The array order defines the tab numbers used by showTab.
     */
    void drawBottom() {
        bottom.removeAllViews();
        String[] labels = {"Keşfet", "Kategoriler", "Favoriler", "Mağazalar"};
        String[] icons = {"home", "grid", "list", "store"};
        for (int index = 0; index < 4; index++) {
            LinearLayout item = column();
            item.setGravity(Gravity.CENTER);
            item.setPadding(dp(3), dp(6), dp(3), dp(6));
            int color = tab == index ? PINK : MUTED;
            item.addView(icon(icons[index], color, 22));
            // Only the favourites tab shows a count, and only when it is non-zero: three stored
            // items read "Favoriler · 3".
            TextView label = text(labels[index] + (index == 2 && shopping.items.size() > 0
                    ? " · " + shopping.items.size() : ""), 11, color, tab == index);
            label.setGravity(Gravity.CENTER);
            item.addView(label);
            touch(item, tab == index ? 0xffffeff5 : WHITE, 15);
            bottom.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
            item.setMinimumHeight(dp(56));
            item.setContentDescription(labels[index]);
            item.setFocusable(true);
            // Copies the loop index into a final local so the click lambda can capture it.
            final int target = index;
            item.setOnClickListener(view -> {
                // The explore tab always goes through exploreHome, which clears every filter; the
                // other tabs leave detail mode first so its state is torn down before the tab
                // draws.
                if (target == 0) exploreHome();
                else {
                    if (detailMode) closeDetail();
                    showTab(target);
                }
            });
        }
    }

    /**
     * Sends the box's text as the new query, trimmed and cut to 160 characters. It forces the
     * explore tab, drops detail state and the detailId without closeDetail, and reloads from page
     * 1.
     */
    void submitSearch() {
        query = search.getText().toString().trim();
        if (query.length() > 160) query = query.substring(0, 160);
        hideKeyboard();
        tab = 0;
        detailMode = false;
        detailId = 0;
        header.setVisibility(View.VISIBLE);
        // Promos restart only while the activity is resumed; otherwise onResume starts them later.
        if (promos != null && appResumed) promos.start();
        drawBottom();
        loadProducts(true);
    }

    /**
     * Dismisses the keyboard from the search field's window and returns focus to root so the field
     * stays unfocused.
     */
    void hideKeyboard() {
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(search.getWindowToken(), 0);
        search.clearFocus();
        root.requestFocus();
    }

    /**
     * Every screen starts here. The shared promos view is detached from its old content column
     * first, because a view can have only one parent and it is re-added to each new column.
     */
    void newScroll() {
        if (promos != null && promos.view.getParent() instanceof ViewGroup) {
            ((ViewGroup) promos.view.getParent()).removeView(promos.view);
        }
        body.removeAllViews();
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        content = column();
        content.setPadding(dp(18), dp(16), dp(18), dp(24));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        body.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        // Promos are added at the top of list screens only; in detail mode the content starts
        // directly with the toolbar.
        if (promos != null && !detailMode) {
            content.addView(promos.view, lp(-1, -2));
            space(content, 14);
        }
    }

    void title(String eyebrow, String heading, String subtitle) {
        TextView small = text(eyebrow, 10, PINK, true);
        small.setLetterSpacing(.12f);
        content.addView(small);
        space(content, 5);
        content.addView(text(heading, 26, INK, true));
        // An empty subtitle skips both the text and its gap.
        if (!subtitle.isEmpty()) { space(content, 5); content.addView(text(subtitle, 13, MUTED, false)); }
        space(content, 18);
    }

    /**
     * Warnings use a warm palette and plain notices a muted one; every notice adds a 12dp gap
     * below itself.
     */
    void notice(String message, boolean warning) {
        TextView view = text(message, 12, warning ? 0xff9a3412 : MUTED, false);
        padded(view, 12);
        rounded(view, warning ? 0xfffff2e6 : 0xfff1ecf5, 12, 0);
        content.addView(view, lp(-1, -2));
        space(content, 12);
    }

    /**
     * Restores every filter to its onCreate default, empties the search box, and forgets any saved
     * detail and scroll position before showing explore.
     */
    void exploreHome() {
        query = ""; search.setText(""); market = 0; category = 0;
        categoryName = "Tüm kategoriler"; marketName = "Tüm mağazalar"; brand = "";
        sort = "searched"; detailData = null; backScroll = 0;
        showTab(0);
    }

    /**
     * Bumping generation makes any pending product or detail callback drop its result, and
     * clearing loading stops a stale in-flight flag from blocking the new screen's first load.
     */
    void showTab(int target) {
        hideKeyboard();
        generation++;
        loading = false;
        tab = target;
        detailMode = false;
        detailId = 0;
        header.setVisibility(View.VISIBLE);
        if (promos != null && appResumed) promos.start();
        drawBottom();
        if (tab == 0) loadProducts(true);
        else if (tab == 1) showCategories();
        else if (tab == 2) showList(true);
        else showMarkets();
    }

    /**
     * Only brand and query go through Repository.encode; category and market are ints and sort is
     * one of the fixed keys. With category 5, market 0 and sort "fiyat", the string starts
     * "category=5&market=0&sort=fiyat".
     */
    String stateQuery() {
        return "category=" + category + "&market=" + market + "&sort=" + sort
                + "&brand=" + Repository.encode(brand) + "&q=" + Repository.encode(query);
    }

    /**
     * On error it toasts and keeps the previous arrays. On success it stores both lists and the
     * cached flag, and redraws only when categories or markets is the visible screen, so other
     * screens are not overwritten.
     */
    void loadMeta() {
        repository.get("action=meta", (json, cached) -> {
            if (json.has("error")) {
                toast("Kategoriler yüklenemedi. Bağlantınızı kontrol edin.");
                return;
            }
            categories = json.optJSONArray("categories");
            markets = json.optJSONArray("markets");
            metadataOffline = cached;
            if (tab == 1 && !detailMode) showCategories();
            if (tab == 3 && !detailMode) showMarkets();
        });
    }

    /**
     * Either starts over (reset) or appends the next page. A reset clears all list state, bumps
     * generation and draws the empty list with its chips right away, then adds a spinner under it
     * while the request runs.
     */
    void loadProducts(boolean reset) {
        if (reset) {
            generation++;
            loading = false;
            page = 1;
            products.clear();
            loadedIds.clear();
            hasMore = false;
            offline = false;
            renderProducts();
        }
        // The loading flag stops the scroll listener and the "more" button from firing a second
        // request for the same page.
        if (loading) return;
        loading = true;
        // The token and requested page are captured so the callback can tell if it is stale and
        // advance page from the page actually fetched.
        int token = generation;
        int requested = page;
        if (reset) {
            LinearLayout loading = column();
            loading.setGravity(Gravity.CENTER);
            padded(loading, 20);
            loading.addView(new ProgressBar(this), lp(34, 34));
            loading.addView(text("Fiyatlar hazırlanıyor…", 13, MUTED, false));
            content.addView(loading);
        }
        repository.get("action=products&" + stateQuery() + "&page=" + page, (json, cached) -> {
            // Ignore responses for an older request or when another screen is showing.
            if (token != generation || tab != 0 || detailMode) return;
            loading = false;
            if (json.has("error")) {
                // After an error hasMore is forced true. The redraw then shows the "more" button
                // next to the retry button, so either can resume paging.
                hasMore = true;
                renderProducts();
                notice(products.isEmpty()
                        ? "Bağlantı kurulamadı. İnternetinizi kontrol edip tekrar deneyin."
                        : "Diğer ürünler yüklenemedi. Yeniden deneyebilirsiniz.", true);
                content.addView(button("Tekrar dene", true, () -> loadProducts(false)));
                return;
            }
            JSONArray list = json.optJSONArray("products");
            if (list != null) for (int i = 0; i < list.length(); i++) {
                JSONObject product = list.optJSONObject(i);
                if (product == null) continue;
                // Products without an object entry are skipped, and loadedIds.add returns false
                // for an id already shown, so page overlaps never duplicate a card.
                if (loadedIds.add(product.optInt("id"))) products.add(product);
            }
            // OR-ing keeps the list marked offline once any page came from cache, until the next
            // reset clears it.
            offline |= cached;
            hasMore = json.optBoolean("has_more");
            // The next page follows the one requested, not the current field: a response for page
            // 2 sets page to 3.
            page = requested + 1;
            renderProducts();
        });
    }

    void hero() {
        LinearLayout layout = column();
        padded(layout, 20);
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { PINK, 0xfff65d55, ORANGE });
        drawable.setCornerRadius(dp(22));
        layout.setBackground(drawable);
        TextView small = text("FİYATI KEŞFET", 10, 0xffffe5ef, true);
        small.setLetterSpacing(.12f);
        layout.addView(small);
        space(layout, 7);
        layout.addView(text("Aradığın ürün.\nEn uygun fiyat.", 26, WHITE, true));
        space(layout, 9);
        layout.addView(text("Aynı ürünün farklı mağazalardaki fiyatlarını keşfet.", 13, WHITE, false));
        content.addView(layout, lp(-1, -2));
        space(content, 17);
    }

    /**
     * Redraws the whole list screen from products and the filter fields. It is called after every
     * page, so the scroll position is read before newScroll replaces the ScrollView.
     */
    void renderProducts() {
        int returnY = scroll == null ? 0 : scroll.getScrollY();
        newScroll();
        // The gradient hero appears only with no query, category or market set.
        if (query.isEmpty() && category == 0 && market == 0) hero();
        LinearLayout top = row();
        LinearLayout titleBox = column();
        titleBox.addView(text(query.isEmpty()
                ? category == 0 ? "Fiyatları keşfet" : categoryName
                : "“" + query + "” için ürünler", 22, INK, true));
        titleBox.addView(text(sortLabel(), 11, MUTED, false));
        top.addView(titleBox, new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(iconButton("refresh", "Fiyatları yenile", () -> { loadMeta(); loadProducts(true); }));
        content.addView(top);
        space(content, 12);
        HorizontalScrollView chips = new HorizontalScrollView(this);
        chips.setHorizontalScrollBarEnabled(false);
        LinearLayout chipRow = row();
        chipRow.addView(chip(category == 0 ? "Kategoriler ▾" : categoryName, category > 0,
                this::categoryDialog));
        chipRow.addView(chip(market == 0 ? "Mağazalar ▾" : marketName, market > 0, this::marketDialog));
        // The brand chip exists only under a category, since brandDialog needs one to fetch
        // brands.
        if (category > 0) chipRow.addView(chip(brand.isEmpty() ? "Markalar ▾" : brand,
                true, this::brandDialog));
        chipRow.addView(chip("Sıralama ▾", !sort.equals("searched"), this::sortDialog));
        if (!query.isEmpty() || market > 0 || category > 0) {
            chipRow.addView(chip("Temizle ×", false, () -> {
                query = ""; search.setText(""); brand = ""; market = 0; category = 0;
                categoryName = "Tüm kategoriler"; marketName = "Tüm mağazalar"; loadProducts(true);
            }));
        }
        chips.addView(chipRow);
        content.addView(chips);
        space(content, 12);
        if (offline) notice("Çevrimdışı kayıt gösteriliyor. Fiyat ve stok değişmiş olabilir. "
                + "Yenilemek için bağlantınızı kontrol edin.", true);
        // page > 1 means at least one response has arrived, so the "nothing found" notice is not
        // shown while the first page is still loading.
        if (products.isEmpty() && !loading && page > 1) {
            notice("Bu filtrelerle güncel ürün bulunamadı. Farklı bir arama deneyin veya filtreleri temizleyin.", false);
        }
        // Two columns need at least 340dp of width and a font scale no larger than 1.25: a 360dp
        // screen at scale 1.0 gets two, and at 1.3 gets one.
        int columns = getResources().getConfiguration().screenWidthDp >= 340
                && !(getResources().getConfiguration().fontScale > 1.25f) ? 2 : 1;
        for (int index = 0; index < products.size(); index += columns) {
            LinearLayout grid = new LinearLayout(this);
            grid.setGravity(Gravity.TOP);
            for (int column = 0; column < columns; column++) {
                int item = index + column;
                View child;
                LinearLayout.LayoutParams params;
                if (item < products.size()) {
                    child = productCard(products.get(item));
                    params = new LinearLayout.LayoutParams(0, -2, 1);
                    // Each inner edge gets 6dp, giving a 12dp gutter between columns and none at
                    // the outer edges.
                    params.setMargins(column == 0 ? 0 : dp(6), 0,
                            column == columns - 1 ? 0 : dp(6), dp(12));
                } else {
                    child = new View(this);
                    params = new LinearLayout.LayoutParams(0, 1, 1);
                }
                grid.addView(child, params);
            }
            content.addView(grid, lp(-1, -2));
        }
        if (hasMore && !loading) content.addView(button("Daha fazla ürün göster", false,
                () -> loadProducts(false)));
        if (!products.isEmpty()) {
            space(content, 12);
            content.addView(text("Fiyatlar günlük taranır. Teslimat ücretleri ve adrese özel "
                    + "fiyatlar değişebilir. Son kontrol tarihini inceleyin.", 11, MUTED, false));
        }
        // Scrolling down to within 700dp of the content's end loads the next page, as long as
        // there is more and nothing is loading.
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (y > oldY && hasMore && !loading && content.getHeight() - y
                    - scroll.getHeight() < dp(700)) loadProducts(false);
        });
        // After the first page, page is 2 and the list starts at the top. From the second page on,
        // page is above 2 and the saved offset is restored once layout has run, so appending does
        // not jump the view.
        if (page > 2) scroll.post(() -> scroll.scrollTo(0, returnY));
    }

    /**
     * Builds one grid card. The image, title and details button all open the same product, and the
     * trailing icon adds the product JSON as it stands to favourites.
     */
    View productCard(final JSONObject product) {
        final int id = product.optInt("id");
        final String name = product.optString("name");
        LinearLayout card = column();
        rounded(card, WHITE, 18, LINE);
        padded(card, 11);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(name);
        card.addView(image, lp(-1, 122));
        repository.image(image, product.optString("image"));
        image.setOnClickListener(view -> openDetail(id));
        space(card, 10);
        card.addView(text(product.optInt("market_count") + " mağazada", 10, PINK, true));
        space(card, 5);
        TextView title = text(name, 13, INK, true);
        title.setMinLines(3);
        title.setMaxLines(3);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setContentDescription(name);
        title.setOnClickListener(view -> openDetail(id));
        card.addView(title, lp(-1, -2));
        space(card, 10);
        card.addView(text(money(product.optDouble("price")), 22, INK, true));
        unit(card, product.optJSONObject("unit_price"));
        // The timestamp is prefixed "Kayıt" when the list came from cache and "Son kontrol" when
        // it is live.
        card.addView(text((offline ? "Kayıt: " : "Son kontrol: ") + when(product.optString("updated")),
                9, MUTED, false));
        space(card, 9);
        LinearLayout actions = row();
        TextView details = button("Fiyatları gör", false, () -> openDetail(id));
        details.setTextSize(11);
        details.setPadding(dp(7), dp(8), dp(7), dp(8));
        actions.addView(details, new LinearLayout.LayoutParams(0, -2, 1));
        // The icon and its description are chosen from favourites at draw time, so they change
        // only when the list is redrawn.
        actions.addView(iconButton(shopping.items.containsKey(id) ? "check" : "plus",
                (shopping.items.containsKey(id) ? "Favorilerimde: " : "Favorilerime ekle: ") + name,
                () -> addToList(product)));
        card.addView(actions);
        return card;
    }

    /**
     * Draws the unit-price badge from an object holding label and price; a null object adds
     * nothing.
     */
    void unit(LinearLayout parent, JSONObject value) {
        if (value == null) return;
        TextView badge = text(value.optString("label") + " "
                + currency.format(value.optDouble("price")) + " TL", 11, 0xff9a3412, true);
        badge.setPadding(dp(7), dp(5), dp(7), dp(5));
        rounded(badge, 0xfffff4e9, 7, 0xffffd5b0);
        LinearLayout.LayoutParams params = lp(-2, -2);
        params.setMargins(0, dp(4), 0, dp(7));
        parent.addView(badge, params);
    }

    /**
     * Membership is checked before add, because add may store the product. A false return shows
     * the limit message; a true return for an id already present shows the "already in favourites"
     * message.
     */
    void addToList(JSONObject product) {
        boolean existing = shopping.items.containsKey(product.optInt("id"));
        if (shopping.add(product)) {
            toast(existing ? "Bu ürün zaten favorilerinizde." : "Favorilerine eklendi.");
            drawBottom();
        } else toast("En fazla 100 favori ekleyebilirsiniz.");
    }

    /**
     * Brands are fetched per category on every open. A response without a brands array shows
     * nothing. Choice 0 clears the brand, and choice n stores the key of brands[n−1] rather than
     * its display name.
     */
    void brandDialog() {
        if (category == 0) { toast("Önce bir kategori seçin."); return; }
        repository.get("action=brands&category=" + category, (json, cached) -> {
            JSONArray values = json.optJSONArray("brands");
            if (values == null) return;
            String[] items = new String[values.length() + 1];
            items[0] = "Tüm markalar";
            for (int index = 0; index < values.length(); index++) {
                items[index + 1] = values.optJSONObject(index).optString("name");
            }
            new AlertDialog.Builder(this).setTitle("Marka seç")
                    .setItems(items, (dialog, which) -> {
                        brand = which == 0 ? "" : values.optJSONObject(which - 1).optString("key");
                        loadProducts(true);
                    }).show();
        });
    }

    void categoryDialog() {
        // With no categories yet it asks for metadata again and returns; the user must reopen the
        // dialog after it loads.
        if (categories.length() == 0) { toast("Kategoriler yükleniyor. Biraz sonra tekrar deneyin."); loadMeta(); return; }
        String[] items = new String[categories.length() + 1];
        items[0] = "Tüm kategoriler";
        int checked = 0;
        for (int index = 0; index < categories.length(); index++) {
            JSONObject item = categories.optJSONObject(index);
            items[index + 1] = item.optString("name");
            // The pre-checked row is offset by one for the leading "all" entry: category id 7 at
            // array index 2 checks row 3.
            if (item.optInt("id") == category) checked = index + 1;
        }
        new AlertDialog.Builder(this).setTitle("Kategori seç")
                .setSingleChoiceItems(items, checked, (dialog, which) -> {
                    // Picking a category also clears brand, since brands belong to a category, and
                    // forces the explore tab before reloading.
                    category = which == 0 ? 0 : categories.optJSONObject(which - 1).optInt("id");
                    categoryName = items[which]; brand = ""; dialog.dismiss();
                    tab = 0; drawBottom(); loadProducts(true);
                }).setNegativeButton("Vazgeç", null).show();
    }

    void marketDialog() {
        // With markets still empty, the dialog lists only the "all markets" row.
        String[] items = new String[markets.length() + 1];
        items[0] = "Tüm mağazalar";
        int checked = 0;
        for (int index = 0; index < markets.length(); index++) {
            JSONObject item = markets.optJSONObject(index);
            items[index + 1] = item.optString("name");
            if (item.optInt("id") == market) checked = index + 1;
        }
        new AlertDialog.Builder(this).setTitle("Mağaza seç")
                .setSingleChoiceItems(items, checked, (dialog, which) -> {
                    market = which == 0 ? 0 : markets.optJSONObject(which - 1).optInt("id");
                    marketName = items[which]; dialog.dismiss(); tab = 0; drawBottom(); loadProducts(true);
                }).setNegativeButton("Vazgeç", null).show();
    }

    /**
     * Any sort key outside the first three falls through to the last label.
     */
    String sortLabel() {
        if (sort.equals("searched")) return "En çok aranan";
        if (sort.equals("market")) return "En çok mağazada bulunanlar";
        if (sort.equals("fiyat")) return "En düşük fiyat";
        return "Son güncellenenler";
    }

    void sortDialog() {
        String[] keys = {"searched", "market", "fiyat", "yeni"};
        String[] names = {"En çok aranan", "En çok mağazada bulunanlar", "En düşük fiyat",
                "Son güncellenenler"};
        // indexOf returns -1 for a sort value not among the keys, which leaves no row checked.
        // names must stay parallel to keys.
        int checked = Arrays.asList(keys).indexOf(sort);
        new AlertDialog.Builder(this).setTitle("Ürünleri sırala")
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    sort = keys[which]; dialog.dismiss(); loadProducts(true);
                }).setNegativeButton("Vazgeç", null).show();
    }

    void showCategories() {
        newScroll();
        title("İHTİYACINI KEŞFET", "Kategoriler", "Aradığın ürüne daha hızlı ulaş.");
        // Categories served from cache are shown with a warning, since the saved list may be out
        // of date.
        if (metadataOffline) notice("Kaydedilmiş kategori listesi gösteriliyor.", true);
        if (categories.length() == 0) { content.addView(button("Kategorileri yükle", true, this::loadMeta)); return; }
        for (int index = 0; index < categories.length(); index++) {
            final JSONObject item = categories.optJSONObject(index);
            LinearLayout row = row();
            padded(row, 16);
            rounded(row, WHITE, 16, LINE);
            // Icon colours alternate between even and odd rows.
            row.addView(icon("package", index % 2 == 0 ? PINK : ORANGE, 27));
            TextView label = text(item.optString("name"), 15, INK, true);
            label.setPadding(dp(14), 0, 0, 0);
            row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(text("›", 26, PINK, false));
            LinearLayout.LayoutParams params = lp(-1, -2);
            params.setMargins(0, 0, 0, dp(10));
            content.addView(row, params);
            row.setMinimumHeight(dp(66));
            row.setContentDescription(item.optString("name"));
            row.setFocusable(true);
            // Choosing a category clears every other filter and the search box, then shows
            // explore, which loads page 1.
            row.setOnClickListener(view -> {
                category = item.optInt("id");
                categoryName = item.optString("name");
                brand = ""; market = 0; marketName = "Tüm mağazalar"; query = ""; search.setText("");
                showTab(0);
            });
        }
    }

    void showMarkets() {
        newScroll();
        title("ONLINE MAĞAZALAR", "Mağazalar", "Ürün fiyatlarını karşılaştırabileceğin mağazalar.");
        if (metadataOffline) notice("Kaydedilmiş mağaza listesi. Ürün sayıları değişmiş olabilir.", true);
        space(content, 16);
        // Only the load button appears while the list is empty; the loop below then adds no cards.
        if (markets.length() == 0) content.addView(button("Mağazalari yükle", true, this::loadMeta));
        for (int index = 0; index < markets.length(); index++) {
            final JSONObject market = markets.optJSONObject(index);
            LinearLayout card = column();
            padded(card, 18);
            rounded(card, WHITE, 18, LINE);
            LinearLayout top = row();
            TextView badge = text(market.optString("name").substring(0, 1), 21, PINK, true);
            badge.setGravity(Gravity.CENTER);
            rounded(badge, 0xffffeef4, 14, 0);
            top.addView(badge, lp(46, 46));
            LinearLayout info = column();
            info.setPadding(dp(13), 0, 0, 0);
            info.addView(text(market.optString("name"), 17, INK, true));
            info.addView(text("Çevrim içi mağaza", 11, MUTED, false));
            top.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
            card.addView(top);
            space(card, 12);
            card.addView(text(market.optInt("count") + " güncel ürün", 13, PINK, true));
            space(card, 8);
            card.addView(button("Ürünleri keşfet →", false, () -> {
                // this.market is needed because the loop's local JSONObject is also named market
                // and shadows the field.
                this.market = market.optInt("id"); marketName = market.optString("name");
                category = 0; categoryName = "Tüm kategoriler"; query = ""; search.setText("");
                showTab(0);
            }));
            content.addView(card, lp(-1, -2));
            space(content, 12);
        }
        content.addView(button("Uygulama hakkında", false, this::about));
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(code, permissions, grants);
        // Results for request code 72 are forwarded to accounts; other codes go only to the
        // superclass.
        if (code == 72) accounts.permissionResult();
    }

    /**
     * backScroll is saved only when entering detail from a list, so jumping between details
     * through a deep link or colour button keeps the original list position for closeDetail.
     */
    void openDetail(final int id) {
        hideKeyboard();
        if (!detailMode) backScroll = scroll == null ? 0 : scroll.getScrollY();
        detailMode = true;
        if (promos != null) promos.stop();
        detailId = id;
        generation++;
        loading = false;
        // The header is hidden in detail, and the toolbar drawn below takes its place.
        header.setVisibility(View.GONE);
        final int token = generation;
        newScroll();
        detailToolbar();
        ProgressBar progress = new ProgressBar(this);
        content.addView(progress, lp(36, 36));
        repository.get("action=product&id=" + id, (json, cached) -> {
            // The result is dropped if detail was closed, another product was opened, or
            // generation moved on since this request.
            if (!detailMode || detailId != id || token != generation) return;
            detailData = json;
            renderDetail(json, cached);
        });
    }

    /**
     * The share button reads detailData, which is null until the response arrives; tapping it
     * earlier does nothing.
     */
    void detailToolbar() {
        LinearLayout toolbar = row();
        toolbar.addView(iconButton("back", "Geri", this::closeDetail));
        toolbar.addView(text("Fiyat karşılaştır", 17, INK, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        toolbar.addView(iconButton("share", "Ürünü paylaş", () -> {
            if (detailData != null && detailData.optJSONObject("product") != null) {
                share(detailData.optJSONObject("product").optString("name") + "\n"
                        + detailData.optJSONObject("product").optString("url"));
            }
        }));
        content.addView(toolbar);
        space(content, 12);
    }

    /**
     * Redraws the detail screen from a product response. On error it shows the message and a retry
     * for detailId. Otherwise it draws the image, the first fresh price, any variant buttons,
     * favourite and alarm actions, an optional price history, and one card per offer.
     */
    void renderDetail(JSONObject json, boolean cached) {
        newScroll();
        detailToolbar();
        if (json.has("error")) {
            notice(json.optString("error"), true);
            content.addView(button("Tekrar dene", true, () -> openDetail(detailId)));
            return;
        }
        JSONObject product = json.optJSONObject("product");
        if (product == null) return;
        JSONArray offers = json.optJSONArray("offers");
        if (cached) notice("Çevrimdışı kayıt. Fiyatlar değişmiş olabilir; mağazada kontrol edin.", true);

        LinearLayout hero = column();
        padded(hero, 18);
        rounded(hero, WHITE, 22, LINE);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(product.optString("name"));
        hero.addView(image, lp(-1, 220));
        repository.image(image, product.optString("image"));
        content.addView(hero);
        space(content, 18);
        content.addView(text(product.optString("name"), 24, INK, true));
        space(content, 8);
        content.addView(text(offers.length() + " kayıtlı teklif", 12, PINK, true));
        JSONArray variants = json.optJSONArray("variants");
        // Variant buttons appear only when there are at least two, and a variant with a null price
        // is labelled as having no current price.
        if (variants != null && variants.length() > 1) {
            space(content, 8);
            content.addView(text("Renk seçenekleri ve fiyatları", 16, INK, true));
            for (int index = 0; index < variants.length(); index++) {
                JSONObject variant = variants.optJSONObject(index);
                content.addView(button(variant.optString("name")
                                + (variant.isNull("price") ? " · Güncel fiyat yok"
                                : " · " + money(variant.optDouble("price"))), false,
                        () -> openColour(json, variant.optInt("id"))));
            }
        }
        // Takes the first offer in array order whose fresh flag is true; no sorting is done here,
        // so the price shown depends on the response's order.
        JSONObject freshest = null;
        for (int index = 0; index < offers.length(); index++) {
            if (offers.optJSONObject(index).optBoolean("fresh")) {
                freshest = offers.optJSONObject(index);
                break;
            }
        }
        if (freshest != null) {
            space(content, 14);
            content.addView(text(cached ? "Kaydedilmiş en düşük fiyat"
                    : "En düşük güncel ürün fiyatı", 12, MUTED, false));
            content.addView(text(money(freshest.optDouble("price")), 34, INK, true));
            unit(content, freshest.optJSONObject("unit_price"));
        } else {
            space(content, 12);
            notice("Güncel fiyat doğrulanamadı. Aşağıdaki önceki kayıtları tarihleriyle inceleyin.", true);
        }

        // Builds a snapshot carrying the fields the list screens and the comparison read. Price is
        // 0.0 and updated is empty when no fresh offer exists, and fresh stays false for cached
        // data. put failures are ignored, leaving a partial object.
        JSONObject favourite = new JSONObject();
        try {
            favourite.put("id", product.optInt("id"));
            favourite.put("name", product.optString("name"));
            favourite.put("image", product.optString("image"));
            favourite.put("price", freshest == null ? 0.0 : freshest.optDouble("price"));
            favourite.put("fresh", freshest != null && !cached);
            favourite.put("updated", freshest == null ? "" : freshest.optString("updated"));
            favourite.put("unit_price", freshest == null ? JSONObject.NULL
                    : freshest.optJSONObject("unit_price"));
            favourite.put("attrs", product.optJSONObject("attrs"));
            favourite.put("market_count", offers.length());
        } catch (Exception ignored) { }
        content.addView(button(shopping.items.containsKey(product.optInt("id"))
                ? "♥ Favorilerimde" : "♡ Favorilere ekle", true,
                () -> addToList(favourite)));
        space(content, 8);
        // The alarm uses the snapshot's price, which is 0.0 when no fresh offer exists.
        content.addView(button("Fiyat düşerse haber ver", false,
                () -> accounts.alarm(product.optInt("id"), product.optString("name"),
                        favourite.optDouble("price", 0.0))));
        space(content, 12);
        content.addView(text("Teslimat ücreti ve adrese özel fiyatlar mağazada değişebilir. "
                + "Stok durumu doğrulanmadıysa mağazanın sitesini kontrol edin.", 12, MUTED, false));
        space(content, 22);
        content.addView(text("Mağaza fiyatları", 23, INK, true));
        space(content, 12);
        JSONArray history = json.optJSONArray("history");
        // The history chart needs at least two points, so a single record is not drawn.
        if (history != null && history.length() > 1) {
            content.addView(text("Fiyat geçmişi · son " + history.length() + " kayıt", 18, INK, true));
            content.addView(new PriceHistoryView(this, history), lp(-1, 160));
            space(content, 16);
        }
        for (int index = 0; index < offers.length(); index++) {
            final JSONObject offer = offers.optJSONObject(index);
            LinearLayout card = column();
            padded(card, 17);
            rounded(card, WHITE, 18, LINE);
            card.addView(text(offer.optString("market_name"), 18, INK, true));
            space(card, 6);
            boolean fresh = offer.optBoolean("fresh");
            // A cached response labels every offer as saved regardless of its fresh flag, and the
            // pink colour is used only for fresh, live offers.
            card.addView(text(cached ? "Kaydedilmiş fiyat"
                    : fresh ? "Güncel fiyat" : "Eski kayıt · güncel değildir", 11,
                    fresh && !cached ? PINK : 0xff9a3412, true));
            space(card, 7);
            card.addView(text(money(offer.optDouble("price")), 28, INK, true));
            unit(card, offer.optJSONObject("unit_price"));
            card.addView(text("Son kontrol " + when(offer.optString("updated")), 11, MUTED, false));
            space(card, 4);
            // Stock code 2 reads as unverified and 0 as out of stock; any other value reads as in
            // stock at the last check.
            card.addView(text(offer.optInt("stock") == 2 ? "Stok bilgisi doğrulanmamıştır."
                    : offer.optInt("stock") == 0 ? "Son kontrolde stokta değildi."
                    : "Son kontrolde stokta · mağazada doğrulayın.", 11, MUTED, false));
            String note = offer.optString("note");
            if (!note.isEmpty()) {
                space(card, 6);
                card.addView(text(note, 11, MUTED, false));
            }
            final String url = offer.optString("url");
            // The store button is added only for links Repository.publicHttps accepts; external
            // checks the same rule again before opening.
            if (Repository.publicHttps(url)) {
                space(card, 12);
                card.addView(button("Mağazaya Git ↗", false, () -> external(url)));
            }
            content.addView(card, lp(-1, -2));
            space(content, 12);
        }
    }

    /**
     * Fetches a variant and shows it with only its own offers. The response is copied through its
     * JSON text so the filtering does not change the object the repository returned. detailId and
     * detailData switch to the variant, so retry and share follow it. Like openDetail, the answer
     * is dropped once detail was closed or generation moved on.
     */
    void openColour(final JSONObject shown, final int target) {
        final int token = generation;
        repository.get("action=product&id=" + target, (json, cached) -> {
            if (!detailMode || token != generation) return;
            try {
                JSONObject copy = new JSONObject(json.toString());
                JSONArray offers = json.optJSONArray("offers");
                JSONArray own = new JSONArray();
                for (int index = 0; offers != null && index < offers.length(); index++) {
                    if (offers.optJSONObject(index).optInt("product_id") == target) {
                        own.put(offers.optJSONObject(index));
                    }
                }
                copy.put("offers", own);
                detailId = target;
                detailData = copy;
                renderDetail(copy, cached);
            } catch (Exception error) {
                toast("Renk seçenekleri yüklenemedi.");
            }
        });
    }

    /**
     * Bumping generation drops any pending detail response. On the explore tab the kept products
     * are redrawn without a new request, and the saved list offset is restored after layout; an
     * empty list reloads instead.
     */
    void closeDetail() {
        generation++;
        detailMode = false;
        detailId = 0;
        detailData = null;
        header.setVisibility(View.VISIBLE);
        if (promos != null && appResumed) promos.start();
        if (tab == 0) {
            if (products.isEmpty()) loadProducts(true);
            else { renderProducts(); scroll.post(() -> scroll.scrollTo(0, backScroll)); }
        } else if (tab == 1) showCategories();
        else if (tab == 2) showList(false);
        else showMarkets();
    }

    /**
     * Draws favourites from ShoppingList and, when refresh is true, re-fetches them all by id. An
     * empty list returns early, so nothing is fetched.
     */
    void showList(boolean refresh) {
        newScroll();
        title("SENİN SEÇİMLERİN", "Favorilerim", "Beğendiğin ürünleri burada sakla ve karşılaştır.");
        if (shopping.items.isEmpty()) { notice("Favori ürünün henüz yok. Ürün kartındaki + düğmesiyle ekleyebilirsin.", false); return; }
        for (JSONObject item : shopping.items.values()) {
            LinearLayout card = column();
            padded(card, 16);
            rounded(card, WHITE, 16, LINE);
            card.addView(text(item.optString("name"), 17, INK, true));
            card.addView(text(money(item.optDouble("price")), 23, PINK, true));
            // The "last checked" wording needs fresh set and _cached unset; anything else reads as
            // the last saved price.
            card.addView(text((!item.optBoolean("_cached") && item.optBoolean("fresh")
                    ? "Son kontrol · " : "Son kaydedilen fiyat · ") + when(item.optString("updated")), 11, MUTED, false));
            card.addView(button("Fiyatları karşılaştır", true, () -> openDetail(item.optInt("id"))));
            card.addView(button("Favorilerden çıkar", false, () -> {
                // Removing an item redraws with refresh false, so removals do not trigger a
                // network request.
                shopping.remove(item.optInt("id")); drawBottom(); showList(false);
            }));
            content.addView(card);
            space(content, 12);
        }
        content.addView(button("Ürünleri yan yana karşılaştır", false, this::compareFavourites));
        if (!refresh) return;
        repository.get("action=products&ids=" + shopping.ids(), (json, cached) -> {
            JSONArray products = json.optJSONArray("products");
            try {
                // Every stored item is marked not fresh first. Products missing from the response
                // then fall back to the "last saved" wording, while returned ones are overwritten
                // by update.
                for (JSONObject item : shopping.items.values()) {
                    item.put("fresh", false);
                    item.put("_cached", cached);
                }
                for (int index = 0; products != null && index < products.length(); index++) {
                    JSONObject product = products.optJSONObject(index);
                    product.put("_cached", cached);
                    shopping.update(product);
                }
            } catch (Exception ignored) { }
            shopping.save();
            // The redraw uses refresh false so it does not start another fetch, and happens only
            // if favourites is still visible.
            if (tab == 2 && !detailMode) showList(false);
        });
    }

    /**
     * Maps known attribute keys to Turkish labels; unknown keys are shown as they are.
     */
    String attrLabel(String key) {
        switch (key) {
            case "brand": return "Marka";
            case "model": return "Model";
            case "capacity": return "Bellek / depolama";
            case "variant": return "Varyant";
            case "color": return "Renk";
            case "gtin": return "Barkod";
            case "mpn": return "Üretici kodu";
            default: return key;
        }
    }

    /**
     * Compares at most the first four favourites in ShoppingList iteration order. One pass
     * collects the union of non-empty attribute keys in first-seen order. A second pass builds a
     * column per product with a fixed-height row per key, so rows line up across columns.
     */
    void compareFavourites() {
        HorizontalScrollView scrollView = new HorizontalScrollView(this);
        LinearLayout matrix = row();
        matrix.setGravity(Gravity.TOP);
        scrollView.addView(matrix);
        LinkedHashSet<String> keys = new LinkedHashSet<String>();
        int items = 0;
        for (JSONObject product : shopping.items.values()) {
            // Post-increment checks before counting: with six favourites, items 0–3 are processed
            // and the fifth pass breaks.
            if (items++ >= 4) break;
            JSONObject attrs = product.optJSONObject("attrs");
            if (attrs == null) continue;
            Iterator<String> iterator = attrs.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!attrs.optString(key).isEmpty()) keys.add(key);
            }
        }
        items = 0;
        for (JSONObject product : shopping.items.values()) {
            if (items++ >= 4) break;
            LinearLayout column = column();
            padded(column, 14);
            rounded(column, WHITE, 14, LINE);
            TextView title = text(product.optString("name"), 15, INK, true);
            title.setMaxLines(4);
            title.setEllipsize(TextUtils.TruncateAt.END);
            // Fixed row heights of 86, 42, 28 and then 70 per attribute keep each column's cells
            // level with its neighbours, whatever the text length.
            column.addView(title, lp(-1, 86));
            column.addView(text(money(product.optDouble("price")), 22, PINK, true),
                    lp(-1, 42));
            column.addView(text(product.optInt("market_count") + " mağazada",
                    12, MUTED, false), lp(-1, 28));
            for (String key : keys) {
                JSONObject attrs = product.optJSONObject("attrs");
                // A product that lacks a key, or has no attrs at all, shows "Belirtilmemiş" in
                // that row.
                String value = attrs == null ? "" : attrs.optString(key);
                LinearLayout cell = column();
                cell.addView(text(attrLabel(key), 11, MUTED, true));
                TextView valueView = text(value.isEmpty() ? "Belirtilmemiş" : value,
                        13, INK, false);
                valueView.setMaxLines(2);
                valueView.setEllipsize(TextUtils.TruncateAt.END);
                cell.addView(valueView);
                column.addView(cell, lp(-1, 70));
            }
            column.addView(button("Fiyatları gör", true,
                    () -> openDetail(product.optInt("id"))));
            LinearLayout.LayoutParams params = lp(220, -2);
            params.setMargins(dp(6), dp(8), dp(6), dp(8));
            matrix.addView(column, params);
        }
        new AlertDialog.Builder(this).setTitle("Yan yana karşılaştır · ilk 4 favori")
                .setView(scrollView).setPositiveButton("Kapat", null).show();
    }

    /**
     * Sends plain text through the system chooser; without a receiving app it shows a toast
     * instead.
     */
    void share(String value) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, value);
        try { startActivity(Intent.createChooser(intent, "Paylaş")); }
        catch (ActivityNotFoundException error) {
            toast("Paylaşım yapabilecek uygulama bulunamadı.");
        }
    }

    /**
     * The URL is checked again here, so a caller cannot open a non-public or non-https link
     * through this method. CATEGORY_BROWSABLE limits the target to apps that accept browsable
     * links.
     */
    void external(String url) {
        if (!Repository.publicHttps(url)) { toast("Bu bağlantı açılamıyor."); return; }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException error) {
            toast("Bağlantıyı açacak tarayıcı bulunamadı.");
        }
    }

    /**
     * The negative button asks the updater to check now with its flag set to true.
     */
    void about() {
        new AlertDialog.Builder(this).setTitle("Çokuygun · 1.0.4")
                .setMessage("Aynı ürünün mağaza fiyatlarını karşılaştır. Fiyatlar günlük kontrol edilir; "
                        + "satın almadan önce mağazadaki son fiyatı inceleyin.\n\nFavoriler bu cihazda saklanır. "
                        + "Mevcut Çokuygun hesabınızla giriş yaparak fiyat alarmı kurabilirsiniz. "
                        + "Bildirim izni isteğe bağlıdır; uygulama konum izni istemez.\n\nAndroid 7 ve üzeri.")
                .setPositiveButton("Tamam", null)
                .setNeutralButton("Web sitesi", (dialog, which) -> external("https://pririza.com.tr"))
                .setNegativeButton("Güncelleme kontrolü", (dialog, which) ->
                        updater.check(true)).show();
    }

    /**
     * Handles only https links to the app's own host with a path under /urun/. A numeric renk
     * parameter wins, then a numeric last path segment, and anything else is resolved as a slug by
     * the server. For example, /urun/123 opens product 123.
     */
    void handleLink(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null || !"https".equals(uri.getScheme())
                || !"pririza.com.tr".equals(uri.getHost())
                || !uri.getPath().startsWith("/urun/")) return;
        String colour = uri.getQueryParameter("renk");
        if (colour != null && colour.matches("[0-9]+")) {
            // Digit strings too long for an int make parseInt throw; the exception is swallowed
            // and the next rule is tried.
            try { openDetail(Integer.parseInt(colour)); return; } catch (Exception ignored) { }
        }
        String last = uri.getLastPathSegment();
        try { openDetail(Integer.parseInt(last)); return; } catch (Exception ignored) { }
        repository.get("action=resolve&slug=" + Repository.encode(last), (json, cached) -> {
            if (json.optInt("id") > 0) openDetail(json.optInt("id"));
            else toast("Ürün bulunamadı.");
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent from here on.
        setIntent(intent);
        if (intent.getBooleanExtra("open_inbox", false)) accounts.inbox();
        else handleLink(intent);
    }

    @Override
    public void onBackPressed() { navigateBack(); }

    /**
     * Back unwinds one level at a time: close detail, return to explore, clear query, market,
     * category and brand with a reload, and only then finish the activity.
     */
    void navigateBack() {
        if (detailMode) closeDetail();
        else if (tab != 0) showTab(0);
        else if (!query.isEmpty() || category > 0 || market > 0) {
            query = ""; market = 0; category = 0; brand = ""; search.setText(""); loadProducts(true);
        } else finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("query", query);
        state.putInt("category", category);
        state.putString("category_name", categoryName);
        state.putInt("market", market);
        state.putString("market_name", marketName);
        state.putString("sort", sort);
        state.putInt("tab", tab);
        state.putInt("detail", detailId);
    }

    @Override
    protected void onResume() {
        // appResumed is set before promos start, so later showTab or closeDetail calls know they
        // may restart promos. Promos are not started while a detail is open.
        super.onResume();
        appResumed = true;
        if (accounts != null) accounts.resume();
        if (promos != null && !detailMode) promos.start();
        if (updater != null) updater.resume();
    }

    @Override
    protected void onPause() {
        // appResumed is cleared first so nothing restarts promos between here and the next
        // onResume.
        appResumed = false;
        if (accounts != null) accounts.pause();
        if (promos != null) promos.stop();
        if (updater != null) updater.pause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Favourites are persisted whenever the activity leaves the screen, which includes the
        // refreshed data from showList.
        shopping.save();
    }

    @Override
    protected void onDestroy() {
        if (promos != null) promos.stop();
        if (updater != null) updater.close();
        repository.close();
        // Removes every pending handler callback, including a delayed inbox open that has not yet
        // run.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
