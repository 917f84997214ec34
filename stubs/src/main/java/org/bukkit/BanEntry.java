// Stand-in for the Paper API type org.bukkit.BanEntry (GalteVik's stand-in server, not Paper).
package org.bukkit;

import java.util.Date;

public class BanEntry<T> {
    private final T target;
    private final String reason;
    private final String source;
    private final Date created = new Date();
    private final Date expiration;

    public BanEntry(T target, String reason, Date expiration, String source) {
        this.target = target;
        this.reason = reason;
        this.expiration = expiration;
        this.source = source;
    }

    public T getBanTarget() { return target; }

    public String getReason() { return reason; }

    public String getSource() { return source; }

    public Date getCreated() { return created; }

    /** Null for a permanent ban. */
    public Date getExpiration() { return expiration; }
}
