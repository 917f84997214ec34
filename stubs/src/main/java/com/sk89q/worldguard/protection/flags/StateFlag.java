// Stand-in for the WorldGuard API type com.sk89q.worldguard.protection.flags.StateFlag (GalteVik's stand-in server, not WorldGuard).
package com.sk89q.worldguard.protection.flags;

import java.util.Locale;

/** A flag that allows or denies; "none" parses to null (no value). */
public class StateFlag extends Flag<StateFlag.State> {
    public enum State { ALLOW, DENY }

    public StateFlag(String name) {
        super(name);
    }

    @Override
    public State parseInput(FlagContext context) throws InvalidFlagFormat {
        String input = context.getUserInput().trim();
        return switch (input.toLowerCase(Locale.ROOT)) {
            case "allow" -> State.ALLOW;
            case "deny" -> State.DENY;
            case "none" -> null;
            default -> throw new InvalidFlagFormat("Expected none/allow/deny but got '" + input + "'");
        };
    }
}
