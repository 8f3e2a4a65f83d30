/*
 * Walks the user through a shopping list one item at a time, showing each item's store page in an
 * embedded WebView beneath a row of Back, In my cart and Skip buttons. The list arrives as JSON in
 * the launching intent, and parse turns it into Items whose url passes storeAddress. The field
 * index tracks the current item, and index == items.size() means the checkout screen. show moves
 * index and loads a page, label repaints the header and buttons from index and got, and next
 * advances or ends. Ids marked as in the cart go back to the caller as a long array, and index,
 * got and the WebView history survive recreation through the saved Bundle.
 */
package biz.alnorio.gather;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopActivity extends Activity {

  final static String EXTRA_ORDER = "order";
  final static String RESULT_GOT = "got";
  /**
   * Parsing stops once this many valid items are accepted, and later entries are dropped.
   */
  final static int MAX_ITEMS = 300;

  /**
   * Values come only from parse, so name and quantity are already trimmed and url has passed
   * storeAddress.
   */
  final static class Item {
    final long id;
    final String name;
    final String quantity;
    final String url;

    Item(long id, String name, String quantity, String url) {
      this.id = id;
      this.name = name;
      this.quantity = quantity;
      this.url = url;
    }
  }

  /**
   * Filled once in onCreate and never changed afterward, so an index checked against its size
   * stays valid.
   */
  private final ArrayList<Item> items = new ArrayList<>();
  /**
   * A set, so tapping In my cart again on an item never raises the count. Iteration keeps the
   * order in which items were first marked.
   */
  private final LinkedHashSet<Long> got = new LinkedHashSet<>();
  /**
   * Kept when the JSON has no usable store name.
   */
  private String store = "the store";
  /**
   * Ranges from 0 to items.size(), and the top value stands for the checkout screen rather than an
   * item.
   */
  int index;
  /**
   * Set when show loads an item's page, so the page history is cleared once that page commits and
   * system back never returns to an earlier item's page.
   */
  private boolean newItem;

  WebView web;
  private ProgressBar progress;
  TextView where;
  TextView itemName;
  TextView itemQuantity;
  Button back;
  Button inCart;
  Button skip;
  Button done;

  // Only HTTPS addresses on the default port, with a dotted host and no user info, may be loaded.
  static boolean storeAddress(String value) {
    // Null and overlong input is rejected before any parsing.
    if (value == null || value.length() > 4096) return false;

    Uri uri = Uri.parse(value);

    if (!"https".equals(uri.getScheme())) return false;
    if (uri.getHost() == null || !uri.getHost().contains(".")) return false;
    // -1 means no explicit port was given.
    if (uri.getPort() != -1 && uri.getPort() != 443) return false;
    if (uri.getUserInfo() != null) return false;

    return true;
  }

  /**
   * storeOut[0] acts as a second return value and is written only when a usable store name is
   * present, so the caller's default otherwise survives.
   */
  static ArrayList<Item> parse(String json, String[] storeOut) {
    ArrayList<Item> out = new ArrayList<>();

    // Any exception, such as malformed JSON, is swallowed, and items accepted before it are kept,
    // so bad input yields an empty or partial list.
    try {
      JSONObject object = new JSONObject(json);
      String storeName = object.optString("store", "").trim();

      if (!storeName.isEmpty() && storeName.length() <= 60)
        storeOut[0] = storeName;

      JSONArray values = object.optJSONArray("items");

      // A missing or non-array "items" field gives an empty list.
      for (int j = 0; values != null && j < values.length() &&
        out.size() < MAX_ITEMS; j++) {
        JSONObject value = values.optJSONObject(j);

        if (value == null) continue;

        // A missing id defaults to -1, which the id > 0 test below rejects.
        long id = value.optLong("id", -1);
        String name = value.optString("name", "").trim();
        String quantity = value.optString("quantity", "").trim();
        String url = value.optString("url", "");

        if (
          id > 0 && !name.isEmpty() && name.length() <= 200 &&
          quantity.length() <= 80 && storeAddress(url))
          out.add(new Item(id, name, quantity, url));
      }
    } catch (Exception ignored) {}

    return out;
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);

    String[] storeName = new String[] { store };

    // A missing extra is parsed as "{}", which gives an empty list.
    items.addAll(parse(getIntent().getStringExtra(EXTRA_ORDER) == null ? "{}" :
      getIntent().getStringExtra(EXTRA_ORDER), storeName));
    store = storeName[0];

    // Returns before any view is built, so web stays null. That is why the lifecycle methods below
    // check web before using it.
    if (items.isEmpty()) {
      Toast.makeText(this, "Nothing to shop for on this list.",
        Toast.LENGTH_LONG).show();
      finishWithResult();
      return;
    }

    if (state != null) {
      // Clamped to the range 0 to items.size(), so a saved checkout position is kept but a value
      // outside the list never indexes into it.
      index = Math.max(0, Math.min(items.size(), state.getInt("index", 0)));

      long[] ids = state.getLongArray("got");

      if (ids != null) for (long id : ids) got.add(id);
    }

    LinearLayout root = new LinearLayout(this);

    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(36, 93, 70));
    // Pads the root by the system bars, display cutout and keyboard so the controls stay clear of
    // them. The insets are returned unchanged.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets bars = insets.getInsets(
          WindowInsets.Type.systemBars() |
          WindowInsets.Type.displayCutout() |
          WindowInsets.Type.ime());

        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      } else {
        view.setPadding(insets.getSystemWindowInsetLeft(),
          insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(),
          insets.getSystemWindowInsetBottom());
      }

      return insets;
    });

    LinearLayout stack = new LinearLayout(this);

    stack.setOrientation(LinearLayout.VERTICAL);
    stack.setPadding(dp(14), dp(10), dp(14), dp(10));

    LinearLayout title = new LinearLayout(this);

    title.setGravity(Gravity.CENTER_VERTICAL);

    where = new TextView(this);
    where.setTextColor(Color.rgb(214, 234, 221));
    where.setTextSize(13f);
    // Zero width with weight 1 lets the label take the leftover space while Done keeps its natural
    // width.
    title.addView(where, new LinearLayout.LayoutParams(0,
      ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    done = button("Done", false);
    done.setOnClickListener(view -> finishWithResult());
    title.addView(done, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)));
    stack.addView(title);

    itemName = new TextView(this);
    itemName.setTextColor(Color.WHITE);
    itemName.setTextSize(21f);
    itemName.setTypeface(Typeface.DEFAULT_BOLD);
    itemName.setMaxLines(2);
    itemName.setEllipsize(TextUtils.TruncateAt.END);
    stack.addView(itemName);

    itemQuantity = new TextView(this);
    itemQuantity.setTextColor(Color.rgb(214, 234, 221));
    itemQuantity.setTextSize(15f);
    stack.addView(itemQuantity);

    LinearLayout row = new LinearLayout(this);

    row.setPadding(0, dp(8), 0, 0);

    back = button("‹ Back", false);
    inCart = button("✓ In my cart", true);
    skip = button("Skip ›", false);

    // On the checkout screen this returns to the last item. At index 0, show ignores -1, so
    // nothing happens.
    back.setOnClickListener(view -> show(index - 1));
    inCart.setOnClickListener(view -> {
      // inCart is hidden on the checkout screen, so index always names a real item here.
      got.add(items.get(index).id);
      next();
    });
    skip.setOnClickListener(view -> next());

    // Weights of 1, 1.6 and 1 make In my cart the widest of the three buttons.
    LinearLayout.LayoutParams first = new LinearLayout.LayoutParams(0, dp(48), 1);
    LinearLayout.LayoutParams middle = new LinearLayout.LayoutParams(0, dp(48), 1.6f);

    first.setMargins(0, 0, dp(8), 0);
    middle.setMargins(0, 0, dp(8), 0);
    row.addView(back, first);
    row.addView(inCart, middle);
    row.addView(skip, new LinearLayout.LayoutParams(0, dp(48), 1));
    stack.addView(row);
    root.addView(stack);

    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));

    web = new WebView(this);
    web.setBackgroundColor(Color.WHITE);
    // Zero height with weight 1 lets the page fill all the space below the controls.
    root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    WebSettings settings = web.getSettings();

    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSupportMultipleWindows(false);
    settings.setGeolocationEnabled(false);
    // Cookies, including third-party ones, are accepted and flushed when a page finishes and in
    // onPause.
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();

        if (storeAddress(uri.toString())) return false;

        if (request.isForMainFrame() &&
          Arrays.asList("tel", "mailto").contains(uri.getScheme())) {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
          } catch (Exception ignored) {
            Toast.makeText(ShopActivity.this,
              "No app is available to open this link.",
              Toast.LENGTH_SHORT).show();
          }
        }

        return true;
      }

      @Override
      public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
        // Called once the page is current, so clearing keeps it and drops every page before it.
        if (newItem) view.clearHistory();
        newItem = false;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap icon) {
        progress.setVisibility(View.VISIBLE);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        progress.setVisibility(View.GONE);
        CookieManager.getInstance().flush();
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int value) {
        progress.setProgress(value);
      }
    });
    // Downloads never start, and only a toast is shown.
    web.setDownloadListener((url, userAgent, disposition, mime, length) ->
      Toast.makeText(ShopActivity.this,
        "Downloads aren’t available while shopping.",
        Toast.LENGTH_SHORT).show());

    setContentView(root);

    // On API 33 and later, back navigation goes to goBack through this callback. Older versions
    // reach it through onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
    }

    // When saved WebView history restores, that page stays and only the labels are repainted.
    // Otherwise the current item's page is loaded, and at checkout, which has no page of its own,
    // only the labels are painted.
    if ((state == null || web.restoreState(state) == null) && !checkingOut()) show(index);
    else label();
  }

  /**
   * The primary style is a white button with green text, and the others are dark green with white
   * text. All have a rounded outline.
   */
  private Button button(String text, boolean primary) {
    Button button = new Button(this);

    button.setText(text);
    button.setAllCaps(false);
    button.setTextSize(15f);
    button.setPadding(dp(8), 0, dp(8), 0);
    button.setTextColor(primary ? Color.rgb(36, 93, 70) : Color.WHITE);

    GradientDrawable shape = new GradientDrawable();

    shape.setCornerRadius(dp(12));
    shape.setColor(primary ? Color.WHITE : Color.rgb(28, 74, 56));
    shape.setStroke(dp(1), Color.rgb(143, 198, 165));
    button.setBackground(shape);
    return button;
  }

  /**
   * From the last item it moves to checkout without loading a page, so the current store page
   * stays open for the cart. With 3 items, index 2 becomes 3 for checkout, and a further call
   * finishes.
   */
  private void next() {
    if (index >= items.size()) finishWithResult();
    else if (index == items.size() - 1) {
      index = items.size();
      label();
    } else show(index + 1);
  }

  boolean checkingOut() {
    return index >= items.size();
  }

  /**
   * Out-of-range positions are ignored, including -1 from Back at the first item.
   */
  private void show(int item) {
    if (item < 0 || item >= items.size()) return;

    index = item;
    label();
    newItem = true;
    web.loadUrl(items.get(index).url);
  }

  private void label() {
    // On checkout, Skip is relabeled Done and ends the activity through next. Back stays enabled
    // so the user can return to the last item.
    if (checkingOut()) {
      where.setText(store + " · list done" +
        (got.isEmpty() ? "" : " · " + got.size() + " in cart"));
      itemName.setText("Ready to check out");
      itemQuantity.setText("Open your cart on the " + store +
        " site to choose pickup or delivery and place your order. " +
        "Tap Done when you’re finished.");
      itemQuantity.setVisibility(View.VISIBLE);
      back.setEnabled(true);
      back.setAlpha(1);
      inCart.setVisibility(View.GONE);
      done.setVisibility(View.GONE);
      skip.setText("Done");
      return;
    }

    inCart.setVisibility(View.VISIBLE);
    done.setVisibility(View.VISIBLE);

    Item item = items.get(index);

    where.setText(store + " · item " + (index + 1) + " of " +
      items.size() + (got.isEmpty() ? "" : " · " + got.size() +
      " in cart"));
    itemName.setText(item.name);
    // An empty quantity or "1" is hidden, while a value such as "2 lb" is shown.
    itemQuantity.setText(item.quantity.isEmpty() || "1".equals(item.quantity) ?
      "" : item.quantity);
    itemQuantity.setVisibility(itemQuantity.getText().length() == 0 ?
      View.GONE : View.VISIBLE);
    back.setEnabled(index > 0);
    back.setAlpha(index > 0 ? 1 : 0.45f);
    inCart.setText(got.contains(item.id) ? "✓ In cart · Next" : "✓ In my cart");
    skip.setText("Skip ›");
  }

  /**
   * Steps back through the page history first. Back never moves between items, and the activity
   * finishes only when there is no earlier page.
   */
  private void goBack() {
    if (web != null && web.canGoBack()) web.goBack();
    else finishWithResult();
  }

  @Override
  public void onBackPressed() {
    goBack();
  }

  /**
   * The result is always RESULT_OK, even when nothing was marked. Ids keep their marking order.
   */
  private void finishWithResult() {
    long[] ids = new long[got.size()];
    int at = 0;

    for (long id : got) ids[at++] = id;

    setResult(RESULT_OK, new Intent().putExtra(RESULT_GOT, ids));
    finish();
  }

  /**
   * Converts dp to pixels and rounds the result. For example, at density 2.75, 14 dp becomes 38.5
   * and rounds to 39 px.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // Saves the same keys that onCreate reads back. The WebView history shares this Bundle.
    state.putInt("index", index);

    long[] ids = new long[got.size()];
    int at = 0;

    for (long id : got) ids[at++] = id;

    state.putLongArray("got", ids);
    if (web != null) web.saveState(state);
  }

  @Override
  protected void onPause() {
    super.onPause();

    if (web != null) web.onPause();

    // Flushes cookies to storage each time the activity is paused.
    CookieManager.getInstance().flush();
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (web != null) web.onResume();
  }

  @Override
  protected void onDestroy() {
    // The WebView is destroyed before super.onDestroy runs.
    if (web != null) web.destroy();
    super.onDestroy();
  }
}
