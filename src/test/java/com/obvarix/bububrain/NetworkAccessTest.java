/*
 * NetworkAccess's rules: a private IPv4 address on Wi-Fi is reported, one behind a VPN or on a
 * mobile network is not, and hotspot mode looks past the networks the system manages.
 */
package com.obvarix.bububrain;

import static com.obvarix.bububrain.Harness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkAccessTest {
  @Test
  public void reportsAPrivateAddressOnWifiOnly() throws Exception {
    Harness.network(NetworkCapabilities.TRANSPORT_WIFI, "192.168.1.20", 24);
    assertEquals("{\"address\":\"192.168.1.20\",\"prefixLength\":24}", NetworkAccess.current(app()).toString());
    Harness.network(NetworkCapabilities.TRANSPORT_WIFI, "203.0.113.9", 24);
    assertEquals("", NetworkAccess.current(app()).getString("address"));
    Harness.network(NetworkCapabilities.TRANSPORT_VPN, "10.8.0.2", 24);
    assertEquals("", NetworkAccess.current(app()).getString("address"));
    Harness.network(NetworkCapabilities.TRANSPORT_CELLULAR, "10.64.0.2", 16);
    assertEquals("", NetworkAccess.current(app()).getString("address"));
  }

  @Test
  public void hotspotModeLooksPastTheActiveNetwork() throws Exception {
    Harness.network(NetworkCapabilities.TRANSPORT_WIFI, "192.168.1.20", 24);
    AppFiles.setHotspotMode(app(), true);
    assertNotEquals("192.168.1.20", NetworkAccess.current(app()).getString("address"));
  }
}
