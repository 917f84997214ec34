// Stand-in for the Paper API type org.bukkit.BanEntry (GalteVik's stand-in server, not Paper).
package org.bukkit;

import java.util.Date;

public class BanEntry<T> {
    private final String reason;
    private final String source;
    private final Date expiration;

    public BanEntry(String reason, Date expiration, String source) {
        this.reason = reason;
        this.expiration = expiration;
        this.source = source;
    }

    public String getReason() { return reason; }

    public String getSource() { return source; }

    /** Null for a permanent ban. */
    public Date getExpiration() { return expiration; }
}
