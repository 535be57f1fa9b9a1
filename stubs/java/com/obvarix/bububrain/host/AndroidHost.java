/*
 * Stand-in for Android's own part of running the app, which Robolectric (the app's host here) does
 * not do. Registered as shadows in robolectric.properties, for the tests and the start alike:
 * HostContext and HostService are the activity manager (a started service is created and started
 * on the main thread, listed in getRunningServices while it runs, and destroyed on stopService or
 * stopSelf); HostLinux opens, stats, syncs and closes real directories, which Robolectric's Os
 * cannot; HostProcess sends real signals. shutDown ends the app as its process's death would.
 */
package com.obvarix.bububrain.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Runs started services in-process on the main thread through Robolectric's ServiceController,
 * keeping one controller per class name in running and copying that map into
 * ActivityManager.getRunningServices after each start or stop. HostLinux hands directories and
 * HostProcess hands signals to the real machine. shutDown stops every service, then ends child
 * processes, forcing any still alive after ten seconds.
 */
public final class AndroidHost {
  private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
  private static int startId;

  private AndroidHost() {}

  private static void onMain(Runnable action) {
    new Handler(Looper.getMainLooper()).post(action);
  }

  private static void start(Intent intent) {
    String name = intent.getComponent().getClassName();
    ServiceController<? extends Service> service = running.get(name);
    if (service == null) {
      try {
        service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
      } catch (ClassNotFoundException error) {
        throw new IllegalArgumentException("Unknown service " + name, error);
      }
      running.put(name, service);
      publish();
    }
    // Start ids come from one counter shared by all services, unlike Android, which counts them
    // per service.
    service.withIntent(intent).startCommand(0, ++startId);
  }

  private static void stop(String name) {
    ServiceController<? extends Service> service = running.remove(name);
    if (service == null) return;
    publish();
    service.destroy();
  }

  /** What ActivityManager.getRunningServices lists: the services that run now. */
  private static void publish() {
    List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
    for (String name : running.keySet()) {
      ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
      info.service = new ComponentName(RuntimeEnvironment.getApplication().getPackageName(), name);
      info.started = true;
      // Every listed service reports foreground, whereas Android sets this only for services that
      // called startForeground.
      info.foreground = true;
      list.add(info);
    }
    ActivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
    ((ShadowActivityManager) Shadow.extract(manager)).setServices(list);
  }

  /** Ends the app as Android ends its process: services destroyed, their processes gone. */
  public static void shutDown() {
    for (String name : new ArrayList<>(running.keySet())) stop(name);
    ProcessHandle.current().children().forEach(child -> {
      child.destroy();
      try {
        child.onExit().get(10, TimeUnit.SECONDS);
      } catch (Exception error) {
        child.destroyForcibly();
      }
    });
  }

  @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
  public static class HostContext extends ShadowContextImpl {
    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
      ComponentName name = super.startService(intent);
      onMain(() -> start(intent));
      return name;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
      boolean wasRunning = running.containsKey(intent.getComponent().getClassName());
      super.stopService(intent);
      onMain(() -> stop(intent.getComponent().getClassName()));
      return wasRunning;
    }
  }

  @Implements(Service.class)
  public static class HostService extends ShadowService {
    @RealObject private Service service;

    @Implementation
    @Override
    protected void stopSelf() {
      super.stopSelf();
      String name = service.getClass().getName();
      onMain(() -> stop(name));
    }
  }

  /** Directories get a descriptor of their own, backed by a real open channel. */
  @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
  public static class HostLinux extends ShadowLinux {
    private static final Map<FileDescriptor, FileChannel> directories = new ConcurrentHashMap<>();
    private static final Map<FileDescriptor, Path> paths = new ConcurrentHashMap<>();
    @RealObject private Object linux;

    @ForType(className = "libcore.io.Linux")
    interface LinuxReflector {
      @Direct void fsync(FileDescriptor descriptor);

      @Direct void close(FileDescriptor descriptor);
    }

    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
      Path file = Paths.get(path);
      boolean noFollow = (flags & OsConstants.O_NOFOLLOW) != 0;
      if (noFollow && Files.isSymbolicLink(file)) throw new ErrnoException("open", OsConstants.ELOOP);
      if (!Files.isDirectory(file)) return super.open(path, flags, mode);
      try {
        FileChannel channel = noFollow ? FileChannel.open(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)
            : FileChannel.open(file, StandardOpenOption.READ);
        FileDescriptor descriptor = new FileDescriptor();
        directories.put(descriptor, channel);
        paths.put(descriptor, file);
        return descriptor;
      } catch (IOException error) {
        // Any I/O failure becomes EIO here, while Android's open reports the call's own errno,
        // such as ENOENT.
        throw new ErrnoException("open", OsConstants.EIO);
      }
    }

    @Implementation
    @Override
    protected StructStat fstat(FileDescriptor descriptor) throws ErrnoException {
      Path file = paths.get(descriptor);
      if (file == null) return super.fstat(descriptor);
      try {
        Map<String, Object> unix = Files.readAttributes(file, "unix:*", LinkOption.NOFOLLOW_LINKS);
        // Block size is fixed at 4096 and block count at 0, unlike Android's fstat, which reports
        // the file system's values.
        return new StructStat((Long) unix.get("dev"), (Long) unix.get("ino"), (Integer) unix.get("mode"),
            (Integer) unix.get("nlink"), (Integer) unix.get("uid"), (Integer) unix.get("gid"),
            (Long) unix.get("rdev"), (Long) unix.get("size"), seconds(unix.get("lastAccessTime")),
            seconds(unix.get("lastModifiedTime")), seconds(unix.get("ctime")), 4096, 0);
      } catch (IOException error) {
        throw new ErrnoException("fstat", OsConstants.EIO);
      }
    }

    private static long seconds(Object time) {
      return ((FileTime) time).to(TimeUnit.SECONDS);
    }

    @Implementation
    protected void fsync(FileDescriptor descriptor) throws ErrnoException {
      FileChannel channel = directories.get(descriptor);
      if (channel == null) {
        reflector(LinuxReflector.class, linux).fsync(descriptor);
        return;
      }
      try {
        channel.force(true);
      } catch (IOException error) {
        throw new ErrnoException("fsync", OsConstants.EIO);
      }
    }

    @Implementation
    protected void close(FileDescriptor descriptor) throws ErrnoException {
      FileChannel channel = directories.remove(descriptor);
      if (channel == null) {
        reflector(LinuxReflector.class, linux).close(descriptor);
        return;
      }
      paths.remove(descriptor);
      try {
        channel.close();
      } catch (IOException error) {
        throw new ErrnoException("close", OsConstants.EIO);
      }
    }
  }

  /** Signals reach the real process with that pid; the app's own (made-up) pid is left alone. */
  @Implements(android.os.Process.class)
  public static class HostProcess extends ShadowProcess {
    @Implementation
    protected static void sendSignal(int pid, int signal) {
      // A signal to the app's own pid is dropped, whereas Android delivers it, so SIGKILL would
      // end the app.
      if (pid == android.os.Process.myPid()) return;
      try {
        new ProcessBuilder("kill", "-" + signal, Integer.toString(pid)).start().waitFor();
      } catch (IOException error) {
        throw new IllegalStateException("Could not signal " + pid, error);
      } catch (InterruptedException error) {
        Thread.currentThread().interrupt();
      }
    }

    @Implementation
    protected static void killProcess(int pid) {
      ShadowProcess.killProcess(pid);
      if (pid != android.os.Process.myPid()) ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
    }
  }
}
