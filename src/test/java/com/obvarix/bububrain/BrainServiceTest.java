/*
 * BrainService under Robolectric with the host stand-ins and the server stand-in: the memory
 * server's run, its restart, the two ways to stop it, the network push, and the rules beneath
 * them (restart backoff, health mapped to the states MainActivity shows).
 */
package com.obvarix.bububrain;

import static com.obvarix.bububrain.Harness.admin;
import static com.obvarix.bububrain.Harness.app;
import static com.obvarix.bububrain.Harness.json;
import static com.obvarix.bububrain.Harness.process;
import static com.obvarix.bububrain.Harness.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.NetworkCapabilities;

import com.obvarix.bububrain.host.Start;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BrainServiceTest {
  /**
   * The service's notification is looked up by id 1 in Robolectric's NotificationManager.
   */
  private static Notification shown() {
    return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(1);
  }

  @Test
  public void runsTheServerAfterEndingAnOrphanedKernel() throws Exception {
    // A process posing as the kernel binary is running before the service starts, and the service
    // is expected to end it before the server comes up.
    Process kernel = Harness.nativeProcess("libbubu_umem.so");
    Harness.startServer();
    assertFalse(kernel.isAlive());
    assertTrue(new File(app().getFilesDir(), "brain/payload.version").isFile());
    // The gateway log shows that the server answered an admin health request with status 200.
    assertTrue(new String(Files.readAllBytes(new File(app().getFilesDir(), "logs/gateway.log").toPath()),
        StandardCharsets.UTF_8).contains("GET /admin/health 200"));
    assertEquals("ok", json("health.json").getString("status"));
    assertEquals("Memory server running", shown().extras.getString(Notification.EXTRA_TEXT));
    // The wake lock stays held while the server runs.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void restartsTheServerWhenItDies() {
    Harness.startServer();
    ProcessHandle first = process();
    first.destroyForcibly();
    // All three conditions together prove a restart: the old process is gone, the service reports
    // Running again, and runtime.json names a different pid.
    assertTrue(Start.await(() -> !first.isAlive() && "Running".equals(state())
        && json("config/runtime.json").optLong("pid") != first.pid()));
  }

  @Test
  public void backsOffWhileTheServerCannotStart() throws Exception {
    // A directory where the install lock belongs makes every start fail.
    File lock = new File(app().getFilesDir(), "payload.install.lock");
    assertTrue(lock.mkdirs());
    Harness.startService();
    // failed[i] holds the time of the i-th status write; each wait demands a time later than the
    // one before, so every entry records a separate write.
    long[] failed = new long[3];
    for (int i = 0; i < failed.length; i++) {
      // The lambda can capture only effectively final locals, hence the copies at and after.
      int at = i;
      long after = i == 0 ? 0 : failed[i - 1];
      assertTrue(Start.await(() -> (failed[at] = json("service-status.json").optLong("time")) > after));
    }
    assertTrue(state().startsWith("Recovering: "));
    // Two failures in a row wait 4 s before the next try, so the tick 3 s later writes nothing.
    assertTrue(failed[1] - failed[0] < 4000);
    assertTrue(failed[2] - failed[1] > 4000);
    // With the directory gone the next attempt can install and start, so the state reaches
    // Running.
    assertTrue(lock.delete());
    Harness.awaitState("Running");
  }

  @Test
  public void stopsFromTheNotification() throws Exception {
    Harness.startServer();
    ProcessHandle server = process();
    // The first notification action stops the server; sending it also saves autoStart as false,
    // which is why autoStart with a default of true then reads false.
    shown().actions[0].actionIntent.send();
    assertTrue(Start.await(() -> !server.isAlive()));
    assertFalse(AppFiles.autoStart(app(), true));
  }

  @Test
  public void stopsWhenTheServerAsksForIt() throws Exception {
    Harness.startServer();
    ProcessHandle server = process();
    // After the admin stop request the test also expects no shutdown.request file left behind and
    // autoStart saved as false.
    admin("POST", "/admin/stop", null);
    assertTrue(Start.await(() -> !server.isAlive()));
    assertFalse(AppFiles.autoStart(app(), true));
    assertFalse(new File(app().getFilesDir(), "shutdown.request").exists());
  }

  @Test
  public void pushesTheWifiNetworkToTheServer() throws Exception {
    // The network is set before the start so the service has a Wi-Fi address to push.
    Harness.network(NetworkCapabilities.TRANSPORT_WIFI, "192.168.1.20", 24);
    Harness.startServer();
    assertTrue(Start.await(() -> {
      try {
        // The admin call fails until the server is up and knows the network; any exception counts
        // as not yet.
        return new JSONObject(admin("GET", "/admin/intranet/network", null)).optString("address").equals("192.168.1.20");
      } catch (Exception notYet) {
        return false;
      }
    }));
  }

  @Test
  public void reportsAKernelUpdateWhenTheKernelDoesNotMatch() throws Exception {
    // Installing first lets the test overwrite the manifest with version 0.9.0, which the test
    // expects not to match the kernel.
    AppFiles.install(app());
    File manifest = new File(AppFiles.root(app()), "kernel-manifest.json");
    Files.write(manifest.toPath(), "{\"version\":\"0.9.0\"}".getBytes(StandardCharsets.UTF_8));
    Harness.startService();
    Harness.awaitState("Kernel update required");
    assertEquals("Kernel update required", shown().extras.getString(Notification.EXTRA_TEXT));
    // The default "ok" makes the assertion pass only when the kernel object carries an error field
    // whose value is something else.
    assertNotEquals("ok", json("health.json").getJSONObject("kernel").optString("error", "ok"));
  }
}
