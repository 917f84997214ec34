// Stand-in for the EssentialsX API type net.ess3.api.IJails (GalteVik's stand-in server, not EssentialsX).
package net.ess3.api;

import java.util.Collection;

/** Essentials' jails. */
public interface IJails {
    /** The jail names. */
    Collection<String> getList() throws Exception;
}
