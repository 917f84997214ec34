// Stand-in for the WorldGuard API type com.sk89q.worldguard.protection.flags.FlagContext (GalteVik's stand-in server, not WorldGuard).
package com.sk89q.worldguard.protection.flags;

import com.sk89q.worldguard.LocalPlayer;

/** What a flag parses: the typed input and who typed it. */
public final class FlagContext {
    private final LocalPlayer sender;
    private final String input;

    private FlagContext(LocalPlayer sender, String input) {
        this.sender = sender;
        this.input = input;
    }

    public static FlagContextBuilder create() {
        return new FlagContextBuilder();
    }

    public String getUserInput() {
        return input;
    }

    public static final class FlagContextBuilder {
        private LocalPlayer sender;
        private String input;

        public FlagContextBuilder setSender(LocalPlayer sender) {
            this.sender = sender;
            return this;
        }

        public FlagContextBuilder setInput(String input) {
            this.input = input;
            return this;
        }

        public FlagContext build() {
            return new FlagContext(sender, input);
        }
    }
}
