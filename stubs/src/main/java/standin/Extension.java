// Stand-in server (GalteVik's, not Paper): a part that adds console acts or stand-in plug-ins to the host.
package standin;

/**
 * Found with java.util.ServiceLoader (one class name a line in
 * src/main/resources/META-INF/services/standin.Extension) when a server starts, before any plug-in loads.
 * An extension registers its console lines with {@link StandinServer#act} and its stand-in plug-ins with
 * {@link StandinServer#standinPlugin}.
 */
public interface Extension {
    void register(StandinServer server);
}
