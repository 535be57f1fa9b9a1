/*
 * Runs the local memory server as a foreground service and keeps it alive. A single scheduled
 * worker calls tick every three seconds; each tick honours a shutdown request file, (re)starts the
 * node process with a backoff after failures, probes its admin health endpoint, pushes network
 * changes, and records the outcome in service-status.json and the ongoing notification. The
 * stopping flag and the process reference are shared with onDestroy, which sets stopping under the
 * same monitor that guards process start, so a process started during shutdown is never left
 * running.
 */
package com.obvarix.bububrain;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class BrainService extends Service {
  /**
   * A single thread runs every tick, so failures, nextStart, status and lastNetwork are only
   * written from that thread while it runs.
   */
  private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
  private volatile Process process;
  private PowerManager.WakeLock wake;
  /**
   * Set once in onDestroy; tick checks it before and after its work so no process start or status
   * write follows shutdown.
   */
  private volatile boolean stopping;
  private int failures;
  private long nextStart;
  private String status = "Starting";
  private String lastNetwork = "";

  @Override public void onCreate() {
    super.onCreate();
    getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel("memory", "Memory server",
            NotificationManager.IMPORTANCE_LOW));
    // startForeground runs before the wake lock and the first tick, so the service is already in
    // the foreground when work begins.
    startForeground(1, notification(status), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK, "BUBU:MemoryServer");
    // Acquired without a timeout; it is only released in onDestroy.
    wake.acquire();
    // Fixed delay means the next tick starts three seconds after the previous one finishes, so a
    // slow start or probe never overlaps another tick.
    worker.scheduleWithFixedDelay(this::tick, 0, 3, TimeUnit.SECONDS);
  }

  @Override public int onStartCommand(Intent intent, int flags, int id) {
    // The STOP action comes from the notification button; clearing autostart first keeps the stop
    // from being undone by the next automatic start.
    if (intent != null && "STOP".equals(intent.getAction())) {
      AppFiles.setAutoStart(this, false);
      stopSelf();
      return START_NOT_STICKY;
    }
    // Any other start, including a null intent from a sticky restart, keeps the service running.
    return START_STICKY;
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  /**
   * Always returns the first argument; the second is ignored.
   */
  private String t(String english, String german) {
    return english;
  }

  private Notification notification(String state) {
    // "Recovering: X" statuses match the startsWith branch, and any unmatched state, such as
    // "Starting", shows the starting text.
    String detail = state.equals("Running") ? t("Memory server running", "Memory-Server aktiv") :
        state.equals("Kernel update required")
            ? t("Kernel update required", "Kernel-Update erforderlich") :
        state.startsWith("Recovering") ? t("Recovering memory server", "Memory-Server wird wiederhergestellt") :
            t("Starting memory server", "Memory-Server startet");
    PendingIntent stop = PendingIntent.getService(this, 1,
        new Intent(this, BrainService.class).setAction("STOP"),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new Notification.Builder(this, "memory")
        .setSmallIcon(R.drawable.brain_status)
        .setContentTitle("BUBU Brain")
        .setContentText(detail)
        .setOngoing(true)
        .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
        .addAction(new Notification.Action.Builder(null, t("Stop", "Stoppen"), stop).build())
        .build();
  }

  private void tick() {
    if (stopping) return;
    try {
      File stopRequest = new File(getFilesDir(), "shutdown.request");
      // shutdown.request is the same path passed to the server as BUBU_ANDROID_STOP_FILE, letting
      // that process ask the service to stop.
      if (stopRequest.exists()) {
        AppFiles.setAutoStart(this, false);
        stopRequest.delete();
        stopSelf();
        return;
      }
      if (process == null || !process.isAlive()) {
        // While the backoff window from a failed start is open, the tick returns early and skips
        // the probe and status update.
        if (System.currentTimeMillis() < nextStart) return;
        AppFiles.install(this);
        File root = AppFiles.root(this);
        File logs = new File(getFilesDir(), "logs");
        logs.mkdirs();
        File gatewayLog = new File(logs, "gateway.log");
        String nativeDir = getApplicationInfo().nativeLibraryDir;
        // A kernel left over from an earlier node process is terminated before a new one is
        // launched.
        stopOrphanedKernel(nativeDir);
        ProcessBuilder builder = new ProcessBuilder(
            nativeDir + "/libbubu_node.so",
            new File(root, "runtime.bundle.cjs").getPath());
        builder.directory(root).redirectErrorStream(true);
        Map<String, String> env = builder.environment();
        // The child gets the native library directory as its library path and private home and
        // temp directories, with ports from config.json or the defaults shown.
        env.remove("LD_PRELOAD");
        env.put("LD_LIBRARY_PATH", nativeDir);
        env.put("HOME", getFilesDir().getPath());
        env.put("TMPDIR", getCacheDir().getPath());
        env.put("UMEM_PROFILE", "tiny");
        env.put("PMAAS_HOST", "127.0.0.1");
        env.put("PMAAS_PORT", Integer.toString(AppFiles.configPort(this, "port", 18891)));
        env.put("PMAAS_ADMIN_PORT", Integer.toString(AppFiles.configPort(this, "adminPort", 18890)));
        env.put("UMEM_PORT", Integer.toString(AppFiles.configPort(this, "kernelPort", 18892)));
        env.put("PMAAS_CONFIG_DIR", new File(getFilesDir(), "config").getPath());
        env.put("PMAAS_DATA_DIR", new File(getFilesDir(), "memory").getPath());
        env.put("PMAAS_LOCAL_ADMIN_TOKEN", AppFiles.token(this));
        env.put("PMAAS_API_KEY_REQUIRED", "1");
        env.put("BUBU_ANDROID_STOP_FILE", stopRequest.getPath());
        env.put("UMEM_INTERNAL_TOKEN", AppFiles.kernelToken(this));
        env.put("BUBU_KERNEL_BINARY", nativeDir + "/libbubu_umem.so");
        env.put("BUBU_CADDY_BINARY", nativeDir + "/libbubu_caddy.so");
        env.put("BUBU_CTL_BINARY", nativeDir + "/libbubu_ctl.so");
        env.put("NODE_EXTRA_CA_CERTS", new File(root, "ca-bundle.pem").getPath());
        synchronized (this) {
          // Rechecking under the monitor closes the gap where onDestroy could snapshot a null
          // process just before this start.
          if (stopping) return;
          process = builder.start();
          RotatingOutput.capture(process, gatewayLog);
        }
        // Clearing lastNetwork makes the next updateNetwork push the current network to the new
        // process even if it has not changed.
        lastNetwork = "";
        status = "Starting";
      }
      // adminBase throws until runtime.json verifies the new process, so early ticks after a start
      // land in the catch block.
      HttpURLConnection connection = (HttpURLConnection) new URL(AppFiles.adminBase(this) + "/admin/health").openConnection();
      connection.setRequestProperty("X-Bubu-Local-Admin", AppFiles.token(this));
      connection.setConnectTimeout(1500);
      connection.setReadTimeout(1500);
      String body;
      try (InputStream input = connection.getInputStream()) {
        body = new String(input.readAllBytes(), StandardCharsets.UTF_8);
      } finally {
        connection.disconnect();
      }
      JSONObject health = new JSONObject(body);
      String kernelError = health.optJSONObject("kernel") == null
          ? "" : health.getJSONObject("kernel").optString("error", "");
      // Two kernel errors map to "Kernel update required"; otherwise only status "ok" counts as
      // Running and anything else as Recovering.
      status = kernelError.equals("KERNEL_VERSION_MISMATCH") || kernelError.equals("KERNEL_INTERNAL_AUTH_NOT_ENFORCED")
          ? "Kernel update required"
          : "ok".equals(health.optString("status")) ? "Running" : "Recovering";
      if (status.equals("Running")) failures = 0;
      Files.write(new File(getFilesDir(), "health.json").toPath(),
          body.getBytes(StandardCharsets.UTF_8));
      try {
        // Network push errors are swallowed so they neither change status nor count as failures.
        updateNetwork();
      } catch (Exception ignored) { }
    } catch (Exception error) {
      status = "Recovering: " + error.getClass().getSimpleName();
      // Failures only grow when the process is gone; an unhealthy but living process is probed
      // again without backoff.
      if (process == null || !process.isAlive()) {
        // failures 1 waits 2 s, 2 waits 4 s, 4 waits 16 s, and 5 or more gives 32 s, which the cap
        // lowers to 30 s.
        failures++;
        // Exponential restart backoff, capped at 30 seconds.
        nextStart = System.currentTimeMillis() + Math.min(30000L, 1000L << Math.min(failures, 5));
      }
    }
    if (stopping) return;
    try {
      Files.write(new File(getFilesDir(), "service-status.json").toPath(),
          new JSONObject().put("state", status).put("time", System.currentTimeMillis())
              .toString().getBytes(StandardCharsets.UTF_8));
    } catch (Exception ignored) { }
    // Reusing notification id 1, the one given to startForeground, updates the foreground
    // notification in place.
    getSystemService(NotificationManager.class).notify(1, notification(status));
  }

  private JSONObject currentNetwork() throws Exception {
    return NetworkAccess.current(this);
  }

  private void updateNetwork() throws Exception {
    String network = currentNetwork().toString();
    // The server is only called when the serialized network differs from the last one it accepted.
    if (network.equals(lastNetwork)) return;
    HttpURLConnection connection = (HttpURLConnection) new URL(AppFiles.adminBase(this) + "/admin/intranet/network").openConnection();
    connection.setRequestMethod("PUT");
    connection.setRequestProperty("X-Bubu-Local-Admin", AppFiles.token(this));
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setConnectTimeout(2000);
    connection.setReadTimeout(15000);
    connection.setDoOutput(true);
    try {
      try (OutputStream output = connection.getOutputStream()) {
        output.write(network.getBytes(StandardCharsets.UTF_8));
      }
      // lastNetwork is only updated on a 200 response, so a rejected or failed push is retried on
      // the next tick.
      if (connection.getResponseCode() == 200) lastNetwork = network;
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Same argv[0] check as AppFiles.adminPort, but for the kernel binary in this app's native
   * directory.
   */
  private boolean ownedKernel(int pid, String nativeDir) {
    try (FileInputStream command = new FileInputStream("/proc/" + pid + "/cmdline")) {
      byte[] bytes = new byte[4096];
      int read = command.read(bytes);
      return read > 0 && new String(bytes, 0, read, StandardCharsets.UTF_8)
        .startsWith(nativeDir + "/libbubu_umem.so\0");
    } catch (Exception ignored) {
      return false;
    }
  }

  private void stopOrphanedKernel(String nativeDir) {
    File[] files = new File("/proc").listFiles();
    if (files == null) return;
    for (File file : files) {
      try {
        // Non-numeric /proc entries throw NumberFormatException and are skipped.
        int pid = Integer.parseInt(file.getName());
        if (!ownedKernel(pid, nativeDir)) continue;
        android.os.Process.sendSignal(pid, 15);
        // Sends signal 15, then polls for up to 30 × 100 ms = 3 s before killProcess.
        for (int i = 0; i < 30 && ownedKernel(pid, nativeDir); i++) Thread.sleep(100);
        if (ownedKernel(pid, nativeDir)) android.os.Process.killProcess(pid);
      } catch (NumberFormatException ignored) {
      } catch (InterruptedException ignored) {
        // The interrupt flag is restored so the worker's shutdownNow still takes effect, and the
        // scan stops.
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  @Override public void onDestroy() {
    Process current;
    // Setting stopping and reading process under the same monitor as the start in tick guarantees
    // the snapshot sees any process started before shutdown.
    synchronized (this) { stopping = true; current = process; }
    // shutdownNow interrupts a running tick and cancels future ones.
    worker.shutdownNow();
    if (current != null) {
      current.destroy();
      // The wait runs on its own thread so onDestroy does not block for up to 8 s before forcing
      // the process down.
      new Thread(() -> {
        try {
          if (!current.waitFor(8, TimeUnit.SECONDS)) current.destroyForcibly();
        } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
      }).start();
    }
    if (wake != null && wake.isHeld()) wake.release();
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }
}
