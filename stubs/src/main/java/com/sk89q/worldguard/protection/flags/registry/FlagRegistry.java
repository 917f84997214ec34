// Stand-in for the WorldGuard API type com.sk89q.worldguard.protection.flags.registry.FlagRegistry (GalteVik's stand-in server, not WorldGuard).
package com.sk89q.worldguard.protection.flags.registry;

import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.StringFlag;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The known flags by lower-case name: a few of WorldGuard's own. */
public class FlagRegistry {
    private final Map<String, Flag<?>> flags = new ConcurrentHashMap<>();

    public FlagRegistry() {
        for (String name : new String[] {"build", "pvp", "use", "chest-access", "mob-spawning", "entry", "exit"}) {
            flags.put(name, new StateFlag(name));
        }
        flags.put("greeting", new StringFlag("greeting"));
        flags.put("farewell", new StringFlag("farewell"));
    }

    public Flag<?> get(String name) {
        return flags.get(name.toLowerCase(Locale.ROOT));
    }
}
