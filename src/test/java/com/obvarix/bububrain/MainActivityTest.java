/*
 * MainActivity under Robolectric with the real manifest, theme and resources, the host stand-ins
 * and the server stand-in: the launch, the status screen, each menu item, the admin page's
 * downloads and file chooser, navigation and Back.
 */
package com.obvarix.bububrain;

import static com.obvarix.bububrain.Harness.admin;
import static com.obvarix.bububrain.Harness.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocaleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.LocaleList;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;
import android.window.WindowOnBackInvokedDispatcher;

import com.obvarix.bububrain.host.Start;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Opens the overflow popup and calls its click listener directly with the item of that id; as
   * the tests use them, ids 0 to 7 are start, stop, reload, Intranet, battery settings, licenses,
   * network and help.
   */
  private static void menu(Activity activity, int item) {
    Start.overflow(activity).performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
  }

  /**
   * Saving autoStart as false before launch keeps the activity from starting the service.
   */
  private static MainActivity stopped() {
    AppFiles.setAutoStart(app(), false);
    return Start.launch().get();
  }

  private static MainActivity running() {
    MainActivity activity = Start.launch().get();
    Start.awaitStatus(activity, "Memory server running");
    return activity;
  }

  /**
   * Advances the main looper by two seconds, so tasks posted with delays up to that long run, such
   * as the status refresh.
   */
  private static void pollOnce() {
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
  }

  private static String status(Activity activity) {
    return Start.status(activity).getText().toString();
  }

  @Test
  public void launchPinsEnglishAsksForNotificationsAndStartsTheServer() {
    MainActivity activity = Start.launch().get();
    // A plain launch pins the app locale to English, asks for the notification permission, starts
    // BrainService and saves autoStart as true.
    assertEquals(LocaleList.forLanguageTags("en"), activity.getSystemService(LocaleManager.class).getApplicationLocales());
    assertArrayEquals(new String[] {"android.permission.POST_NOTIFICATIONS"},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    assertEquals(BrainService.class.getName(),
        shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
    // autoStart with a default of false reads true, so the launch saved it.
    assertTrue(AppFiles.autoStart(activity, false));
    // The splash's first child is the logo.
    ImageView logo = (ImageView) Start.splash(activity).getChildAt(0);
    assertEquals(R.drawable.brand_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
    TypedValue background = new TypedValue();
    // With resolveRefs false, data holds the resource id that windowBackground names rather than
    // the resolved colour value.
    activity.getTheme().resolveAttribute(android.R.attr.windowBackground, background, false);
    assertEquals(R.color.brand_background, background.data);
  }

  @Test
  public void statusScreenShowsTheSplashUntilRunningThenTheAdminPage() throws Exception {
    MainActivity activity = stopped();
    assertTrue(shadowOf(activity.getApplication()).getAllStartedServices().isEmpty());
    pollOnce();
    assertEquals("Memory server stopped", status(activity));
    // The splash's fifth child is the Start button.
    View start = Start.splash(activity).getChildAt(4);
    assertEquals(View.VISIBLE, start.getVisibility());
    // A server that cannot start shows as reconnecting, without the Start button.
    File lock = new File(activity.getFilesDir(), "payload.install.lock");
    assertTrue(lock.mkdirs());
    start.performClick();
    Start.awaitStatus(activity, "Reconnecting");
    assertEquals(View.GONE, start.getVisibility());
    assertTrue(lock.delete());
    Start.awaitStatus(activity, "Memory server running");
    // Once running, the splash hides, the web view loads the admin base, and a cookie for that
    // base carries the token.
    String base = AppFiles.adminBase(activity);
    assertEquals(View.GONE, Start.splash(activity).getVisibility());
    assertEquals(base, Start.web(activity).getUrl());
    assertEquals("bubu_local_admin=" + AppFiles.token(activity), CookieManager.getInstance().getCookie(base));
  }

  @Test
  public void menuStartsAndStopsTheServer() {
    MainActivity activity = stopped();
    menu(activity, 0);
    Start.awaitStatus(activity, "Memory server running");
    ProcessHandle server = Harness.process();
    menu(activity, 1);
    assertFalse(AppFiles.autoStart(activity, true));
    Start.awaitStatus(activity, "Memory server stopped");
    assertTrue(Start.await(() -> !server.isAlive()));
  }

  @Test
  public void menuOpensTheIntranetAndReloadsTheAdministration() {
    MainActivity activity = Start.launch().get();
    WebView web = Start.web(activity);
    // Fires the page-finished callbacks for the page loaded at launch, before the Intranet is
    // asked for.
    shadowOf(web).performSuccessfulPageLoadClientCallbacks();
    // Asked before the admin page is open, the Intranet waits for the page to finish loading.
    menu(activity, 3);
    Start.awaitStatus(activity, "Memory server running");
    assertEquals(AppFiles.adminBase(activity), web.getUrl());
    // Idling lets the admin page's load finish, after which the switch to the remote workspace is
    // evaluated; the typeof guard leaves pages without goToWorkspace untouched.
    ShadowLooper.idleMainLooper();
    assertEquals("if(typeof goToWorkspace==='function')goToWorkspace('remote')", shadowOf(web).getLastEvaluatedJavascript());
    menu(activity, 2);
    // The reload item reloads the web view once.
    assertEquals(1, shadowOf(web).getReloadInvocations());
  }

  @Test
  public void menuOpensBatteryOptimisationSettings() {
    MainActivity activity = stopped();
    menu(activity, 4);
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.getAction());
    // The settings request names this app's package.
    assertEquals("package:com.obvarix.bububrain", settings.getDataString());
  }

  @Test
  public void menuShowsTheOpenSourceLicenses() throws Exception {
    MainActivity activity = stopped();
    menu(activity, 5);
    // The licenses dialog's view is a container whose first child is a TextView holding the whole
    // asset.
    ViewGroup scroll = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    assertEquals(new String(activity.getAssets().open("THIRD-PARTY-NOTICES-ANDROID.txt").readAllBytes(), StandardCharsets.UTF_8),
        ((TextView) scroll.getChildAt(0)).getText().toString());
  }

  @Test
  public void networkDialogSavesHotspotModeAndShowsTheAddress() throws Exception {
    // The network is set before launch so the dialog has an address to show.
    Harness.network(NetworkCapabilities.TRANSPORT_WIFI, "192.168.1.20", 24);
    AppFiles.setAutoStart(app(), false);
    ActivityController<MainActivity> controller = Start.launch();
    MainActivity activity = controller.get();
    menu(activity, 6);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ViewGroup content = (ViewGroup) shadowOf(dialog).getView();
    ShadowLooper.idleMainLooper();
    // The dialog shows the administration page on port 8444 and MCP on 8443 at /mcp, both over
    // https at the Wi-Fi address.
    String address = "Administration: https://192.168.1.20:8444\nMCP: https://192.168.1.20:8443/mcp";
    assertEquals(address, ((TextView) content.getChildAt(2)).getText().toString());
    ((Switch) content.getChildAt(1)).performClick();
    assertTrue(AppFiles.hotspotMode(activity));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals("android.settings.TETHER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

    // Destroyed with the dialog still open (as on rotation): the refresh stops with the activity.
    AppFiles.setHotspotMode(activity, false);
    menu(activity, 6);
    TextView shown = (TextView) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(2);
    ShadowLooper.idleMainLooper();
    // After destruction, a new address and a poll must leave the text unchanged, which shows the
    // refresh ended with the activity.
    controller.pause().stop().destroy();
    Harness.network(NetworkCapabilities.TRANSPORT_WIFI, "192.168.1.30", 24);
    pollOnce();
    assertEquals(address, shown.getText().toString());
  }

  @Test
  public void productHelpShowsTheReadmeAndOpensTheFullHelp() {
    MainActivity activity = running();
    menu(activity, 7);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The help dialog's message is expected to begin with the product help title.
    assertTrue(shadowOf(dialog).getMessage().toString().startsWith("BUBU Brain - product help"));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    String help = AppFiles.adminBase(activity) + "/admin/help/index.html";
    assertEquals(help, Start.web(activity).getUrl());
    // After a poll the web view still shows the help page, so the status refresh does not send it
    // back to the admin base.
    pollOnce();
    assertEquals(help, Start.web(activity).getUrl());
  }

  @Test
  public void exportDownloadIsSavedToTheChosenDocument() throws Exception {
    MainActivity activity = running();
    // Importing a record gives the export something to contain.
    admin("POST", "/admin/tenant/team_01/import", "{\"records\":[{\"text\":\"remember this\"}]}");
    String export = AppFiles.adminBase(activity) + "/admin/tenant/team_01/export";
    // Hands the export URL to the download listener as the WebView would.
    shadowOf(Start.web(activity)).getDownloadListener().onDownloadStart(export, "", "", "application/json", 0);
    IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    // Request code 45 is the save-document picker; its suggested title is built from the tenant
    // id.
    assertEquals(45, picker.requestCode);
    assertEquals("bubu-brain-team_01.json", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
    File saved = new File(activity.getCacheDir(), "saved.json");
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
    // The return value is not checked; if no toast appears the next assertion fails.
    Start.await(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals("Export saved", ShadowToast.getTextOfLatestToast());
    // The saved document must equal a fresh export of the same tenant.
    assertEquals(admin("GET", "/admin/tenant/team_01/export", null),
        new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
  }

  /**
   * Every method of the proxy returns the parsed Uri, so only getUrl gives a usable answer.
   */
  private static WebResourceRequest request(String url) {
    return (WebResourceRequest) Proxy.newProxyInstance(MainActivityTest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
  }

  @Test
  public void fileChooserNavigationAndBackStayWithTheAdminPage() {
    // Android hands Back to the app's callback only when the app opts in, which the manifest cannot
    // say (Debian's aapt1 does not know android:enableOnBackInvokedCallback; see README).
    app().getApplicationInfo().setEnableOnBackInvokedCallback(true);
    MainActivity activity = running();
    WebView web = Start.web(activity);
    Uri[][] chosen = new Uri[1][];
    // The callback stores what the chooser delivers, so the test can check it after the result
    // arrives.
    shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> chosen[0] = uris, null);
    IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    // Request code 44 is the open-document picker used for the page's file input.
    assertEquals(44, picker.requestCode);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    Uri file = Uri.parse("content://com.android.externalstorage.documents/document/export.json");
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
    assertArrayEquals(new Uri[] {file}, chosen[0]);

    String base = AppFiles.adminBase(activity);
    assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(base + "/admin/help/index.html")));
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://example.com/")));
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("http://user@127.0.0.1:" + Uri.parse(base).getPort() + "/")));

    WindowOnBackInvokedDispatcher back = activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
    // Back goes back in the web view's history while it can, then moves the task to the back.
    shadowOf(web).setCanGoBack(true);
    back.getTopCallback().onBackInvoked();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    shadowOf(web).setCanGoBack(false);
    back.getTopCallback().onBackInvoked();
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }
}
