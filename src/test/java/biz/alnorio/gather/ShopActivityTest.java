/*
 * Robolectric tests drive ShopActivity through its buttons, system back, WebView client callbacks
 * and recreation, then check the header, the item fields, the page it asked to load and the result
 * it finishes with. Each test starts the activity through start with a JSON list and reads its
 * views and the shadow WebView. assertResult and assertCheckout bundle the end-state checks, while
 * storeAddress and parse are also called directly as static rules.
 */
package biz.alnorio.gather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

  /**
   * Three items with ids 7, 8 and 9; the store, Milk's name and its quantity carry surrounding
   * spaces that opensTheFirstItem expects trimmed, and Eggs has no quantity key at all.
   */
  static final String LIST = "{\"store\": \" Corner \", \"items\": [" +
    "{\"id\": 7, \"name\": \" Milk \", \"quantity\": \" 2 lb \", \"url\": \"https://shop.example.com/7\"}," +
    "{\"id\": 8, \"name\": \"Bread\", \"quantity\": \"1\", \"url\": \"https://shop.example.com/8\"}," +
    "{\"id\": 9, \"name\": \"Eggs\", \"url\": \"https://shop.example.com/9\"}]}";

  // Started as the app's list screen starts it: an intent for the class, the list under EXTRA_ORDER.
  static ActivityController<ShopActivity> start(String order) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class);

    // A null order leaves the extra unset, which anEmptyOrUnusableListFinishesAtOnce uses as its
    // missing-list case.
    if (order != null) intent.putExtra(ShopActivity.EXTRA_ORDER, order);
    // setup() takes the activity through create, start and resume, so its views and WebView exist
    // before a test reads them.
    return Robolectric.buildActivity(ShopActivity.class, intent).setup();
  }

  static String page(ShopActivity shop) {
    // The shadow reports the last URL passed to the WebView for loading, so this shows what the
    // activity asked for rather than where history navigation later moved.
    return shadowOf(shop.web).getLastLoadedUrl();
  }

  /**
   * With no ids the expected array is empty, so the result extra must still be present and empty;
   * ids are compared in order, which is the order the items were marked.
   */
  static void assertResult(ShopActivity shop, long... ids) {
    assertTrue(shop.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
    assertArrayEquals(ids, shadowOf(shop).getResultIntent().getLongArrayExtra(ShopActivity.RESULT_GOT));
  }

  /**
   * At checkout the item line is replaced, the cart and done buttons are hidden and skip is
   * relabelled to finish the run.
   */
  static void assertCheckout(ShopActivity shop, String header) {
    assertEquals(header, shop.where.getText().toString());
    assertEquals("Ready to check out", shop.itemName.getText().toString());
    assertEquals(View.GONE, shop.inCart.getVisibility());
    assertEquals(View.GONE, shop.done.getVisibility());
    assertEquals("Done", shop.skip.getText().toString());
  }

  @Test
  public void opensTheFirstItem() {
    ShopActivity shop = start(LIST).get();

    assertEquals("biz.alnorio.gather", shop.getPackageName());
    // The header reads "store · item n of total" and adds no cart count while nothing is marked.
    assertEquals("Corner · item 1 of 3", shop.where.getText().toString());
    assertEquals("Milk", shop.itemName.getText().toString());
    assertEquals("2 lb", shop.itemQuantity.getText().toString());
    assertEquals(View.VISIBLE, shop.itemQuantity.getVisibility());
    // Back is disabled on the first item.
    assertFalse(shop.back.isEnabled());
    assertEquals("https://shop.example.com/7", page(shop));
  }

  @Test
  public void inMyCartMarksOnceAndAdvances() {
    ShopActivity shop = start(LIST).get();

    // Marking Milk (id 7) advances to item 2 and appends "· 1 in cart" to the header.
    shop.inCart.performClick();
    assertEquals("Corner · item 2 of 3 · 1 in cart", shop.where.getText().toString());
    assertEquals("https://shop.example.com/8", page(shop));

    // Returning to a marked item relabels the cart button, and pressing it again advances without
    // counting a second mark.
    shop.back.performClick();
    assertEquals("✓ In cart · Next", shop.inCart.getText().toString());
    shop.inCart.performClick();
    assertEquals("Corner · item 2 of 3 · 1 in cart", shop.where.getText().toString());
  }

  @Test
  public void skipAdvancesWithoutMarking() {
    ShopActivity shop = start(LIST).get();

    shop.skip.performClick();
    assertEquals("Corner · item 2 of 3", shop.where.getText().toString());
    assertEquals("Bread", shop.itemName.getText().toString());
    assertEquals("https://shop.example.com/8", page(shop));
    // A quantity of "1" is hidden.
    assertEquals(View.GONE, shop.itemQuantity.getVisibility());
  }

  @Test
  public void backButtonReturnsToThePreviousItem() {
    ShopActivity shop = start(LIST).get();

    // Back on the first item leaves the position at item 1.
    shop.back.performClick();
    assertEquals("Corner · item 1 of 3", shop.where.getText().toString());

    shop.skip.performClick();
    shop.back.performClick();
    assertEquals("Milk", shop.itemName.getText().toString());
    assertEquals("https://shop.example.com/7", page(shop));

    // Three skips from item 1 pass item 2 and item 3 and reach checkout; back from checkout
    // returns to item 3 with its cart button visible and its page loaded again.
    for (int i = 0; i < 3; i++) shop.skip.performClick();
    shop.back.performClick();
    assertEquals("Corner · item 3 of 3", shop.where.getText().toString());
    assertEquals(View.VISIBLE, shop.inCart.getVisibility());
    assertEquals("https://shop.example.com/9", page(shop));
  }

  @Test
  public void checkoutAndDoneReturnTheMarkedIds() {
    ShopActivity shop = start(LIST).get();

    // Skip Bread, then mark Bread (8) and Eggs (9): marking the last item goes straight to
    // checkout with two in cart.
    shop.skip.performClick();
    shop.inCart.performClick();
    shop.inCart.performClick();
    assertCheckout(shop, "Corner · list done · 2 in cart");
    // The last page stays open for the cart.
    assertEquals("https://shop.example.com/9", page(shop));
    // At checkout skip acts as Done and finishes with the marked ids.
    shop.skip.performClick();
    assertResult(shop, 8, 9);

    shop = start(LIST).get();
    shop.skip.performClick();
    shop.inCart.performClick();
    // Two backs from item 3 reach Milk, so marking it after Bread gives a result of 8 then 7.
    shop.back.performClick();
    shop.back.performClick();
    shop.inCart.performClick();
    shop.done.performClick();
    assertResult(shop, 8, 7);
  }

  @Test
  public void anEmptyOrUnusableListFinishesAtOnce() {
    // A missing extra and a truncated JSON text both count as an unusable list.
    String[] orders = { null, "{\"items\": [" };

    for (String order : orders) {
      ShopActivity shop = start(order).get();

      assertEquals("Nothing to shop for on this list.", ShadowToast.getTextOfLatestToast());
      // The activity finishes before it creates its WebView, so the field stays null.
      assertNull(shop.web);
      // Even with nothing to shop for, the result is RESULT_OK with an empty id array.
      assertResult(shop);
      // Without the reset, the second pass could match the toast left over from the first.
      ShadowToast.reset();
    }
  }

  // Commits a page as the WebView does. The shadow's clearHistory drops the current page too,
  // which the WebView keeps, so the page enters the history after the client hears of it.
  static void commit(ShopActivity shop, String url) {
    // isReload is false, so the client treats this as a new entry in the page history.
    shadowOf(shop.web).getWebViewClient().doUpdateVisitedHistory(shop.web, url, false);
    shadowOf(shop.web).pushEntryToHistory(url);
  }

  @Test
  public void systemBackStepsThroughThePageHistoryFirst() {
    ShopActivity shop = start(LIST).get();

    commit(shop, "https://shop.example.com/7");
    shop.inCart.performClick();
    commit(shop, "https://shop.example.com/8");
    commit(shop, "https://shop.example.com/8/reviews");
    // The first system back moves the WebView back from the reviews page to item 8's page and the
    // activity stays open.
    shop.onBackPressed();
    assertEquals("https://shop.example.com/8", shop.web.getOriginalUrl());
    assertFalse(shop.isFinishing());

    // The first item's page is left out, so it never shows under the second item's header.
    shop.onBackPressed();
    assertResult(shop, 7);
  }

  /**
   * A minimal request in which only the URL and the main-frame flag vary; every other field is
   * fixed.
   */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test
  public void thePageKeepsToTheStore() {
    ShopActivity shop = start(LIST).get();
    WebViewClient client = shadowOf(shop.web).getWebViewClient();

    // Another host returns false, so the WebView loads it itself, while plain http to the store
    // host is taken over.
    assertFalse(client.shouldOverrideUrlLoading(shop.web, request("https://other.example.com/", true)));
    assertTrue(client.shouldOverrideUrlLoading(shop.web, request("http://shop.example.com/", true)));
    // A tel: link outside the main frame is taken over but starts no activity.
    assertTrue(client.shouldOverrideUrlLoading(shop.web, request("tel:5550100", false)));
    assertNull(shadowOf(shop).getNextStartedActivity());

    // In the main frame the same link becomes an ACTION_VIEW intent carrying the URL.
    assertTrue(client.shouldOverrideUrlLoading(shop.web, request("tel:5550100", true)));
    Intent call = shadowOf(shop).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, call.getAction());
    assertEquals("tel:5550100", call.getDataString());

    // With activities checked, no app resolves the link.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(shop.web, request("mailto:a@example.com", true)));
    assertEquals("No app is available to open this link.", ShadowToast.getTextOfLatestToast());

    // A download is refused with a toast.
    shadowOf(shop.web).getDownloadListener()
      .onDownloadStart("https://shop.example.com/a.pdf", "", "", "application/pdf", 1);
    assertEquals("Downloads aren’t available while shopping.", ShadowToast.getTextOfLatestToast());

    // The progress bar is the second child of the WebView's parent.
    ProgressBar progress = (ProgressBar) ((ViewGroup) shop.web.getParent()).getChildAt(1);

    // The bar shows when a page starts, follows the chrome client's progress and hides when the
    // page finishes.
    client.onPageStarted(shop.web, "https://shop.example.com/7", null);
    assertEquals(View.VISIBLE, progress.getVisibility());
    shadowOf(shop.web).getWebChromeClient().onProgressChanged(shop.web, 40);
    assertEquals(40, progress.getProgress());
    client.onPageFinished(shop.web, "https://shop.example.com/7");
    assertEquals(View.GONE, progress.getVisibility());
  }

  @Test
  public void recreationKeepsThePositionMarksAndScreen() {
    // The controller is kept so recreate() rebuilds the same activity from its saved state.
    ActivityController<ShopActivity> controller = start(LIST);

    controller.get().inCart.performClick();
    // After recreation the position, the single mark and item 2's page are all still in place.
    ShopActivity shop = controller.recreate().get();
    assertEquals("Corner · item 2 of 3 · 1 in cart", shop.where.getText().toString());
    assertEquals("https://shop.example.com/8", page(shop));

    shop.inCart.performClick();
    shop.skip.performClick();
    shop = controller.recreate().get();
    // The checkout screen also survives recreation.
    assertCheckout(shop, "Corner · list done · 2 in cart");

    // Restored page history stays in place of the item's page.
    shop.back.performClick();
    // The entry is pushed after back returns to Eggs, so the saved WebView state holds a page
    // other than the item's own.
    shadowOf(shop.web).pushEntryToHistory("https://shop.example.com/cart");
    shop = controller.recreate().get();
    assertEquals("Eggs", shop.itemName.getText().toString());
    assertEquals("https://shop.example.com/cart", page(shop));
    shop.done.performClick();
    // Marks made before both recreations come back in marking order.
    assertResult(shop, 7, 8);
  }

  @Test
  public void theRootIsPaddedByTheSystemBars() {
    // The WebView's parent is the root that receives the window insets.
    View root = (View) start(LIST).get().web.getParent();

    // System-bar insets of 1, 2, 3 and 4 must become the root's left, top, right and bottom
    // padding.
    root.dispatchApplyWindowInsets(new WindowInsets.Builder()
      .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
    assertEquals(1, root.getPaddingLeft());
    assertEquals(2, root.getPaddingTop());
    assertEquals(3, root.getPaddingRight());
    assertEquals(4, root.getPaddingBottom());
  }

  @Test
  public void storeAddressRules() {
    // Accepted addresses are https to the store host, with a query or with an explicit port 443.
    assertTrue(ShopActivity.storeAddress("https://shop.example.com/a?b=c"));
    assertTrue(ShopActivity.storeAddress("https://shop.example.com:443/a"));
    // Rejected are null, plain http, another host, another port, user info before the host and a
    // 4105-character address.
    assertFalse(ShopActivity.storeAddress(null));
    assertFalse(ShopActivity.storeAddress("http://shop.example.com/a"));
    assertFalse(ShopActivity.storeAddress("https://localhost/a"));
    assertFalse(ShopActivity.storeAddress("https://shop.example.com:8443/a"));
    assertFalse(ShopActivity.storeAddress("https://me@shop.example.com/a"));
    assertFalse(ShopActivity.storeAddress("https://shop.example.com/" + "a".repeat(4080)));
  }

  /**
   * Builds one item object whose url is the store host plus the id; name and quantity go in
   * unescaped.
   */
  static String item(long id, String name, String quantity) {
    return "{\"id\": " + id + ", \"name\": \"" + name + "\", \"quantity\": \"" + quantity +
      "\", \"url\": \"https://shop.example.com/" + id + "\"}";
  }

  @Test
  public void parseRules() {
    // parse writes the store name into store[0] only when it accepts it, so a 61-character name
    // leaves "the store" in place.
    String[] store = { "the store" };
    String json = "{\"store\": \"" + "s".repeat(61) + "\", \"items\": [" +
      item(0, "Zero", "") + "," + item(1, "", "") + "," + item(2, "n".repeat(201), "") + "," +
      item(3, "Oil", "q".repeat(81)) + ", 5, {\"name\": \"No id\"}," + item(4, "Salt", "") + "]}";
    // Items 0 to 3 (a zero id, an empty name, a 201-character name, an 81-character quantity), the
    // bare number 5 and the object without an id are each dropped, leaving only Salt with id 4.
    ArrayList<ShopActivity.Item> items = ShopActivity.parse(json, store);

    assertEquals("the store", store[0]);
    assertEquals(1, items.size());
    assertEquals(4, items.get(0).id);

    // A 60-character store name is accepted.
    StringBuilder many = new StringBuilder("{\"store\": \"" + "s".repeat(60) + "\", \"items\": [");
    // MAX_ITEMS + 1 items with ids counting from 1.
    for (int id = 1; id <= ShopActivity.MAX_ITEMS + 1; id++)
      many.append(id == 1 ? "" : ",").append(item(id, "Item", ""));
    items = ShopActivity.parse(many.append("]}").toString(), store);
    assertEquals("s".repeat(60), store[0]);
    // parse keeps the first MAX_ITEMS items and drops the extra from the end, so the last kept id
    // equals MAX_ITEMS.
    assertEquals(ShopActivity.MAX_ITEMS, items.size());
    assertEquals(ShopActivity.MAX_ITEMS, items.get(items.size() - 1).id);
  }
}
