/*
 * AppFiles's rules: configured ports and their fallback, the checks that runtime.json must pass
 * before its admin port is trusted, the tokens, and the two flags' defaults.
 */
package com.obvarix.bububrain;

import static com.obvarix.bububrain.Harness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppFilesTest {
  /**
   * Writes the JSON text, which need not be valid, to files/config/<name> of the test application,
   * creating the config directory first so the first write in a test has a place to go.
   */
  private static void config(String name, String json) throws Exception {
    File file = new File(app().getFilesDir(), "config/" + name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void configPortTakesOnlyUnprivilegedPortsAndFallsBack() throws Exception {
    // With no config.json written yet, the default passed in comes back unchanged.
    assertEquals(18891, AppFiles.configPort(app(), "port", 18891));
    // The test expects 20000 to be taken, while 80 (a privileged port) and 65536 (past 65535, the
    // largest TCP port) each fall back to the default given for their key.
    config("config.json", "{\"port\": 20000, \"adminPort\": 80, \"kernelPort\": 65536}");
    assertEquals(20000, AppFiles.configPort(app(), "port", 18891));
    assertEquals(18890, AppFiles.configPort(app(), "adminPort", 18890));
    assertEquals(18892, AppFiles.configPort(app(), "kernelPort", 18892));
    // A truncated file cannot be parsed, and the test expects the default rather than an
    // exception.
    config("config.json", "{\"port\": ");
    assertEquals(18891, AppFiles.configPort(app(), "port", 18891));
  }

  @Test
  public void adminPortTrustsOnlyTheAppsReadyLiveServer() throws Exception {
    // The process only sleeps, but its argv[0] is the app's native server binary, so a check based
    // on /proc sees it as the server.
    Process server = Harness.nativeProcess("libbubu_node.so");
    String stat = new String(Files.readAllBytes(new File("/proc/" + server.pid() + "/stat").toPath()), StandardCharsets.UTF_8);
    // Field 22 of /proc/<pid>/stat is the start time in clock ticks since boot; splitting only the
    // text after the last ')' skips the command name, which may hold spaces, so index 0 is field 3
    // and index 19 is field 22.
    String started = stat.substring(stat.lastIndexOf(')') + 1).trim().split("\\s+")[19];
    // This status matches the live process on every check: its pid, its start time and ready=true;
    // each write below then breaks one check at a time.
    JSONObject status = new JSONObject().put("pid", server.pid()).put("adminPort", 18890).put("ready", true).put("started", started);
    config("runtime.json", status.toString());
    assertEquals(18890, AppFiles.adminPort(app()));
    // The three writes that follow change readiness, then the start time, then the pid (the test
    // JVM's own, whose command line is not the server binary), and each must make adminPort report
    // 0.
    config("runtime.json", status.put("ready", false).toString());
    assertEquals(0, AppFiles.adminPort(app()));
    config("runtime.json", status.put("ready", true).put("started", "1").toString());
    assertEquals(0, AppFiles.adminPort(app()));
    config("runtime.json", status.put("started", started).put("pid", ProcessHandle.current().pid()).toString());
    assertEquals(0, AppFiles.adminPort(app()));
    server.destroy();
  }

  @Test
  public void tokensAreMadeOnceAndReused() throws Exception {
    String token = AppFiles.token(app());
    // 64 lowercase hex digits, which is 32 bytes written as hex.
    assertTrue(token.matches("[0-9a-f]{64}"));
    // The second call returns the stored value rather than making a new one.
    assertEquals(token, AppFiles.token(app()));
    // The kernel token is kept apart from the admin token.
    assertNotEquals(token, AppFiles.kernelToken(app()));
  }

  @Test
  public void flagsDefaultUntilSaved() {
    // Hotspot mode starts off, and autoStart returns whatever default the caller passes until a
    // value is saved.
    assertFalse(AppFiles.hotspotMode(app()));
    assertTrue(AppFiles.autoStart(app(), true));
    assertFalse(AppFiles.autoStart(app(), false));
    // Once saved, the stored values win over the default argument.
    AppFiles.setAutoStart(app(), false);
    AppFiles.setHotspotMode(app(), true);
    assertFalse(AppFiles.autoStart(app(), true));
    assertTrue(AppFiles.hotspotMode(app()));
  }
}
