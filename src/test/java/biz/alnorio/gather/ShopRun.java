/*
 * The start: Robolectric stands in as the Android host, and this class does the host's part. It
 * starts ShopActivity as the app's list screen does, with the list JSON from the file named by
 * -Dorder, presses the controls named in -Dtaps (back, cart, skip, done, system for the system
 * back) and prints what the screen shows after each step, then the result. Its name keeps it out
 * of the plain test run.
 */
package biz.alnorio.gather;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopRun {

  private Toast lastToast;

  @Test
  public void run() throws Exception {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class)
      .putExtra(ShopActivity.EXTRA_ORDER,
        new String(Files.readAllBytes(Paths.get(System.getProperty("order")))));
    ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, intent).setup().get();

    print("start", shop);

    for (String tap : System.getProperty("taps", "").split(",")) {
      if (tap.isEmpty() || shop.isFinishing()) continue;

      if (tap.equals("system")) shop.onBackPressed();
      else {
        Button button = tap.equals("back") ? shop.back : tap.equals("cart") ? shop.inCart :
          tap.equals("skip") ? shop.skip : tap.equals("done") ? shop.done : null;

        if (button == null) throw new IllegalArgumentException("Unknown tap: " + tap);
        // Only what a person could press is pressed.
        if (!button.isShown() || !button.isEnabled()) {
          System.out.println("\n> " + tap + ": not pressed, the button is " +
            (button.isShown() ? "disabled" : "hidden"));
          continue;
        }
        button.performClick();
      }
      print(tap, shop);
    }

    System.out.println("\nfinished: " + shop.isFinishing());
    if (shop.isFinishing()) {
      System.out.println("result: " + (shadowOf(shop).getResultCode() == ShopActivity.RESULT_OK ?
        "RESULT_OK" : shadowOf(shop).getResultCode()));
      System.out.println("ids: " + Arrays.toString(shadowOf(shop).getResultIntent()
        .getLongArrayExtra(ShopActivity.RESULT_GOT)));
    }
  }

  private void print(String step, ShopActivity shop) {
    System.out.println("\n> " + step);
    if (ShadowToast.getLatestToast() != lastToast) {
      lastToast = ShadowToast.getLatestToast();
      System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
    if (shop.web == null) return;
    System.out.println("header: " + shop.where.getText());
    System.out.println("item: " + shop.itemName.getText());
    if (shop.itemQuantity.isShown())
      System.out.println("quantity: " + shop.itemQuantity.getText());
    for (Button button : new Button[] { shop.done, shop.back, shop.inCart, shop.skip })
      if (button.isShown())
        System.out.println("button: " + button.getText() +
          (button == shop.back ? (button.isEnabled() ? " (enabled)" : " (disabled)") : ""));
    System.out.println("page: " + shadowOf(shop.web).getLastLoadedUrl());
  }
}
