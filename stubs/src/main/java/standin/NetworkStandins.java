// Stand-in server extension (GalteVik's stand-in server, not Paper): the relay and premium lines, and in run mode the relay and Mojang stand-ins.
package standin;

import java.util.logging.Level;

/**
 * stubs/run.sh starts them by system properties standin.relay.port and standin.mojang.port. Tests leave these
 * unset and start RelayStandin / MojangStandin themselves.
 */
public final class NetworkStandins implements Extension {
    @Override
    public void register(StandinServer server) {
        server.act("relay", RelayStandin::relay);
        server.act("premium", name -> MojangStandin.premium(name.strip()));
        Integer relay = Integer.getInteger("standin.relay.port");
        if (relay != null) server.log(Level.INFO, "Relay stand-in: " + RelayStandin.start(relay).url());
        Integer mojang = Integer.getInteger("standin.mojang.port");
        if (mojang != null) server.log(Level.INFO, "Mojang stand-in: " + MojangStandin.start(mojang).url());
    }
}
