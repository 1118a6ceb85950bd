// Stand-in for the device's network stack, which cannot run under Robolectric (Android's HTTP
// stack resolves names through libcore): Network.openConnection(URL) opens the URL through the
// JVM, by way of the HTTP proxy that ConnectivityManager holds for the network, else directly.
// Registered in src/test/resources/robolectric.properties.
package stubs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.ProxyInfo;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowNetworkConnection extends ShadowNetwork {
  @RealObject private Network network;

  @Implementation
  protected URLConnection openConnection(URL url) throws IOException {
    ConnectivityManager cm = (ConnectivityManager)
        RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    ProxyInfo proxy = cm.getProxyForNetwork(network);
    // Connections use the JVM's default sockets and name lookup, unlike Android's, which binds
    // them to this network.
    return proxy == null
        ? url.openConnection(Proxy.NO_PROXY)
        : url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort())));
  }
}
