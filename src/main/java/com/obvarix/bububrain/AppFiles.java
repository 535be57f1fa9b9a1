/*
 * Keeps the app's small on-disk state under the files directory and reads the running server's
 * published status. configPort and adminPort read JSON from config/, and adminBase turns a
 * verified admin port into a loopback URL. The hotspot and autostart flags are single-byte
 * AtomicFile records. The two tokens are created once, under a file lock, and reused. install
 * hands the bundled payload and a directory fsync callback to PayloadInstaller.
 */
package com.obvarix.bububrain;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;

import org.json.JSONObject;

final class AppFiles {
  /**
   * Any read or parse failure, a missing key or a port outside 1024..65535 all yield fallback; for
   * example "port": 80 returns fallback, and "port": 18891 returns 18891.
   */
  static int configPort(Context context, String key, int fallback) {
    try {
      JSONObject root = new JSONObject(new String(Files.readAllBytes(
          new File(context.getFilesDir(), "config/config.json").toPath()), StandardCharsets.UTF_8));
      int port = root.optInt(key, fallback);
      return port >= 1024 && port <= 65535 ? port : fallback;
    } catch (Exception error) {
      return fallback;
    }
  }

  /**
   * Returns 0 for every failure, so callers treat 0 as "not ready" rather than catching
   * exceptions.
   */
  static int adminPort(Context context) {
    try {
      JSONObject status = new JSONObject(new String(Files.readAllBytes(
          new File(context.getFilesDir(), "config/runtime.json").toPath()), StandardCharsets.UTF_8));
      int pid = status.getInt("pid");
      int port = status.getInt("adminPort");
      // runtime.json must name a pid of at least 2, an unprivileged port and ready=true before the
      // pid is examined further.
      if (pid < 2 || port < 1024 || port > 65535 || !status.optBoolean("ready")) throw new IOException("Not ready");
      try (FileInputStream command = new FileInputStream("/proc/" + pid + "/cmdline")) {
        byte[] bytes = new byte[4096];
        int read = command.read(bytes);
        // The command line must begin with this app's own node binary followed by the NUL that
        // ends argv[0], so a pid reused by any other program is rejected.
        if (read <= 0 || !new String(bytes, 0, read, StandardCharsets.UTF_8)
          .startsWith(context.getApplicationInfo().nativeLibraryDir + "/libbubu_node.so\0")) throw new IOException("Different owner");
      }
      String stat = new String(Files.readAllBytes(new File("/proc/" + pid + "/stat").toPath()), StandardCharsets.UTF_8);
      // Process start time from /proc/<pid>/stat guards against a reused pid.
      String[] fields = stat.substring(stat.lastIndexOf(')') + 1).trim().split("\\s+");
      // The start time recorded next to the port must match the live process, so a stale
      // runtime.json pointing at a recycled pid fails.
      if (!fields[19].equals(status.optString("started"))) throw new IOException("Different process generation");
      return port;
    } catch (Exception ignored) {
      return 0;
    }
  }

  static String adminBase(Context context) {
    int port = adminPort(context);
    // Turns adminPort's 0 into an exception, so HTTP calls built on this base fail inside the
    // caller's error handling.
    if (port < 1024) throw new IllegalStateException("Local administration is not ready");
    return "http://127.0.0.1:" + port;
  }

  static File root(Context context) {
    return new File(context.getFilesDir(), "brain");
  }

  static boolean hotspotMode(Context context) {
    AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "hotspot-mode"));
    try (InputStream input = file.openRead()) {
      // Only a first byte of '1' means enabled; an empty file, any other byte or a missing file
      // reads as false.
      return input.read() == '1';
    } catch (IOException ignored) {
      return false;
    }
  }

  /**
   * Writes go through AtomicFile so readers see either the old or the new byte, never a partial
   * file; failWrite discards the temporary copy before the error is rethrown unchecked.
   */
  static void setHotspotMode(Context context, boolean enabled) {
    AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "hotspot-mode"));
    FileOutputStream output = null;
    try {
      output = file.startWrite();
      output.write(enabled ? '1' : '0');
      file.finishWrite(output);
    } catch (IOException error) {
      if (output != null) file.failWrite(output);
      throw new IllegalStateException("Could not save network mode", error);
    }
  }

  static boolean autoStart(Context context, boolean fallback) {
    AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "autostart"));
    try (InputStream input = file.openRead()) {
      return input.read() == '1';
    } catch (IOException ignored) {
      // Unlike hotspotMode, a missing or unreadable file returns the caller's fallback instead of
      // false.
      return fallback;
    }
  }

  static void setAutoStart(Context context, boolean enabled) {
    AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "autostart"));
    FileOutputStream output = null;
    try {
      output = file.startWrite();
      output.write(enabled ? '1' : '0');
      file.finishWrite(output);
    } catch (IOException error) {
      if (output != null) file.failWrite(output);
      throw new IllegalStateException("Could not save startup preference", error);
    }
  }

  static String token(Context context) throws Exception {
    return secret(context, "admin.token");
  }

  static String kernelToken(Context context) throws Exception {
    return secret(context, "kernel.token");
  }

  /**
   * The exclusive lock on setup.lock is held across the existence check, creation and read, so
   * only one holder creates the token at a time.
   */
  private static String secret(Context context, String name) throws Exception {
    File lockFile = new File(context.getFilesDir(), "setup.lock");
    try (RandomAccessFile random = new RandomAccessFile(lockFile, "rw");
        FileLock ignored = random.getChannel().lock()) {
      File tokenFile = new File(context.getFilesDir(), name);
      if (!tokenFile.exists()) {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder value = new StringBuilder();
        // 32 random bytes become 64 lowercase hex characters; masking with 255 stops negative
        // bytes from printing as longer sign-extended values.
        for (byte item : bytes) value.append(String.format("%02x", item & 255));
        try (FileOutputStream output = new FileOutputStream(tokenFile)) {
          output.write(value.toString().getBytes(StandardCharsets.US_ASCII));
          // The sync makes the token durable before it is handed to the server process.
          output.getFD().sync();
        }
      }
      // Permissions are reset to owner-only on every call, including for a token file that already
      // existed.
      Os.chmod(tokenFile.getPath(), 0600);
      return new String(Files.readAllBytes(tokenFile.toPath()), StandardCharsets.US_ASCII);
    }
  }

  static void install(Context context) throws Exception {
    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    // The signature changes whenever the version code or last update time changes, which is what
    // PayloadInstaller receives to compare against.
    String signature = info.getLongVersionCode()+":"+info.lastUpdateTime;
    PayloadInstaller.install(
        context.getFilesDir(),
        signature,
        () -> context.getAssets().open("payload.zip"),
        directory -> {
          try {
            // O_NOFOLLOW makes the open fail on a symbolic link instead of syncing whatever it
            // points to.
            FileDescriptor descriptor = Os.open(directory.getPath(),
                OsConstants.O_RDONLY | OsConstants.O_CLOEXEC | OsConstants.O_NOFOLLOW, 0);
            try {
              if (!OsConstants.S_ISDIR(Os.fstat(descriptor).st_mode)) {
                throw new IOException("Expected application directory");
              }
              Os.fsync(descriptor);
            } finally {
              // The descriptor is closed in finally so a failed fstat or fsync does not leak it.
              Os.close(descriptor);
            }
          } catch (ErrnoException error) {
            throw new IOException("Could not sync application payload", error);
          }
        });
  }
}
