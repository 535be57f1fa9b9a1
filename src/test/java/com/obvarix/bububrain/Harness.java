/*
 * Test helpers: the files that BrainService and the memory server it runs (the stand-in from
 * stubs/payload) write, the server's process, admin calls with the app's token, and the active
 * Wi-Fi network that Robolectric's ConnectivityManager reports.
 */
package com.obvarix.bububrain;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;

import com.obvarix.bububrain.host.Start;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

final class Harness {
  private Harness() {}

  static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  /**
   * Any failure (missing file, partial write or bad JSON) yields an empty object, so polling
   * callers read empty values instead of getting exceptions.
   */
  static JSONObject json(String name) {
    try {
      return new JSONObject(new String(Files.readAllBytes(new File(app().getFilesDir(), name).toPath()), StandardCharsets.UTF_8));
    } catch (Exception missing) {
      return new JSONObject();
    }
  }

  /**
   * Empty string when the status file or its state field is absent.
   */
  static String state() {
    return json("service-status.json").optString("state");
  }

  static void startService() {
    app().startForegroundService(new Intent(app(), BrainService.class));
  }

  /**
   * Returns only after the service writes state Running; otherwise the assertion in awaitState
   * fails the test.
   */
  static void startServer() {
    startService();
    awaitState("Running");
  }

  static void awaitState(String expected) {
    // The failure message names the last state seen next to the one expected.
    assertTrue("state " + state() + ", expected " + expected, Start.await(() -> expected.equals(state())));
  }

  /** A process that runs as the app's native binary of that name, as far as /proc tells. */
  static Process nativeProcess(String binary) throws Exception {
    String argv0 = app().getApplicationInfo().nativeLibraryDir + "/" + binary;
    // bash's exec -a replaces the shell with sleep under the same pid and sets its argv[0] to the
    // library path; sleep 60 bounds the process's life if a test never destroys it.
    Process process = new ProcessBuilder("bash", "-c", "exec -a " + argv0 + " sleep 60").start();
    File cmdline = new File("/proc/" + process.pid() + "/cmdline");
    assertTrue(Start.await(() -> {
      try {
        // /proc cmdline holds NUL-separated arguments, so matching argv0 followed by NUL checks
        // the whole first argument; the wait covers the moment before exec replaces bash.
        return new String(Files.readAllBytes(cmdline.toPath()), StandardCharsets.UTF_8).startsWith(argv0 + "\0");
      } catch (Exception gone) {
        return false;
      }
    }));
    return process;
  }

  static ProcessHandle process() {
    // orElseThrow fails the caller when runtime.json names no live process.
    return ProcessHandle.of(json("config/runtime.json").optLong("pid", -1)).orElseThrow();
  }

  static String admin(String method, String path, String body) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(AppFiles.adminBase(app()) + path).openConnection();
    connection.setRequestMethod(method);
    // Every admin call carries the app's token in this header.
    connection.setRequestProperty("X-Bubu-Local-Admin", AppFiles.token(app()));
    if (body != null) {
      connection.setDoOutput(true);
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    // HttpURLConnection throws from getInputStream on error statuses, so a failed admin call
    // reaches the caller as an exception.
    try (InputStream input = connection.getInputStream()) {
      return new String(input.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** Makes the active network a link of the given transport with the given address. */
  static void network(int transport, String address, int prefix) throws Exception {
    ConnectivityManager manager = app().getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addTransportType(transport);
    // Capabilities and link properties are attached to whichever network is active now, so later
    // lookups of the active network see this transport and address.
    shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    LinkProperties link = new LinkProperties();
    link.addLinkAddress(new LinkAddress(InetAddress.getByName(address), prefix));
    shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), link);
  }
}
