// Stand-in server (GalteVik's, not Paper): the console entry point; arguments name the stand-in plug-ins to load.
package standin;

import java.nio.file.Path;

public final class Main {
    private Main() {}

    public static void main(String[] args) {
        StandinServer.run(Path.of("").toAbsolutePath(), args);
    }
}
