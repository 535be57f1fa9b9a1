/*
 * Stand-in for what Android gives the app's process: the package manager's nativeLibraryDir, an
 * absolute path to stubs/native, where libbubu_node.so runs the machine's Node.js; and, when a
 * test ends, the end of the process, with its services and the processes they started
 * (AndroidHost.shutDown). Robolectric runs the app with this Application (robolectric.properties),
 * for the tests and the start alike.
 */
package com.obvarix.bububrain.host;

import android.app.Application;

import java.io.File;
import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

public class HostApplication extends Application implements TestLifecycleApplication {
  @Override public void onCreate() {
    super.onCreate();
    getApplicationInfo().nativeLibraryDir = new File("stubs/native").getAbsolutePath();
  }

  @Override public void beforeTest(Method test) {}

  @Override public void prepareTest(Object test) {}

  @Override public void afterTest(Method test) {
    AndroidHost.shutDown();
  }
}
