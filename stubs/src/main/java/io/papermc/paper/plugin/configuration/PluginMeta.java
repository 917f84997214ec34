// Stand-in for the Paper API type io.papermc.paper.plugin.configuration.PluginMeta (GalteVik's stand-in server, not Paper).
package io.papermc.paper.plugin.configuration;

import java.util.List;
import java.util.Map;

/** What plugin.yml says: name, main class, version, soft dependencies and commands (name -> its keys). */
public record PluginMeta(String getName, String getMainClass, String getVersion, List<String> getPluginSoftDependencies,
                         Map<String, Map<String, Object>> commands) {
}
