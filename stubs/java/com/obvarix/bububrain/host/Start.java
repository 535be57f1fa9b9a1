/*
 * The start command (README, "Start"): mvn -q test -Dtest=Start. Launches MainActivity under
 * Robolectric as Android's launcher would, lets it start BrainService, waits until the status bar
 * reads "Memory server running", prints what the app shows, then ends the activity and the
 * service so the server process ends. Its helpers read the app's screen for the tests too.
 */
package com.obvarix.bububrain.host;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obvarix.bububrain.MainActivity;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() {
    ActivityController<MainActivity> app = launch();
    MainActivity activity = app.get();
    awaitStatus(activity, "Memory server running");
    WebView web = web(activity);
    System.out.println("Status bar:   " + status(activity).getText());
    System.out.println("Screen:       " + (web.getVisibility() == View.VISIBLE
        ? "administration WebView, " + web.getUrl() : "splash"));
    System.out.println("Notification: " + notificationText(activity));
    app.pause().stop().destroy();
    AndroidHost.shutDown();
    ShadowLooper.idleMainLooper();
    System.out.println("Stopped: activity and service ended, server process gone");
  }

  /** Starts MainActivity from the launcher's intent, up to resumed and visible. */
  public static ActivityController<MainActivity> launch() {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("com.obvarix.bububrain", MainActivity.class.getName());
    return Robolectric.buildActivity(MainActivity.class, launcher).setup();
  }

  /**
   * Runs the main looper (the poll, posted service starts and stops) alongside real time until
   * the condition holds, for at most a minute.
   */
  public static boolean await(BooleanSupplier condition) {
    long end = System.nanoTime() + Duration.ofMinutes(1).toNanos();
    while (System.nanoTime() < end) {
      ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
      if (condition.getAsBoolean()) return true;
      try {
        Thread.sleep(250);
      } catch (InterruptedException error) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return false;
  }

  public static void awaitStatus(Activity activity, String expected) {
    if (!await(() -> expected.contentEquals(status(activity).getText()))) {
      fail("Expected \"" + expected + "\", status bar shows \"" + status(activity).getText() + "\"");
    }
  }

  private static ViewGroup root(Activity activity) {
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** The status bar's text: the second view of the chrome row. */
  public static TextView status(Activity activity) {
    return (TextView) ((ViewGroup) root(activity).getChildAt(0)).getChildAt(1);
  }

  /** The overflow "⋮" that opens the menu: the chrome row's last view. */
  public static View overflow(Activity activity) {
    return ((ViewGroup) root(activity).getChildAt(0)).getChildAt(2);
  }

  public static WebView web(Activity activity) {
    return (WebView) ((ViewGroup) root(activity).getChildAt(1)).getChildAt(0);
  }

  public static ViewGroup splash(Activity activity) {
    return (ViewGroup) ((ViewGroup) root(activity).getChildAt(1)).getChildAt(1);
  }

  public static String notificationText(Activity activity) {
    for (android.service.notification.StatusBarNotification shown
        : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
      if (shown.getId() == 1) return String.valueOf(shown.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    return "none";
  }
}
