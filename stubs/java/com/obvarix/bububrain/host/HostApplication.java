/*
 * Stand-in for what Android's package manager gives the app: its nativeLibraryDir, an absolute
 * path to stubs/native, where libbubu_node.so is the machine's Node.js. Robolectric runs the app
 * with this Application (robolectric.properties), for the tests and the start alike.
 */
package com.obvarix.bububrain.host;

import android.app.Application;

import java.io.File;

public class HostApplication extends Application {
  @Override public void onCreate() {
    super.onCreate();
    getApplicationInfo().nativeLibraryDir = new File("stubs/native").getAbsolutePath();
  }
}
