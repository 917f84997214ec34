// Stand-in for the Paper API type com.destroystokyo.paper.network.StatusClient (GalteVik's stand-in server, not Paper).
package com.destroystokyo.paper.network;

import java.net.InetSocketAddress;

public interface StatusClient {
    InetSocketAddress getVirtualHost();
}
