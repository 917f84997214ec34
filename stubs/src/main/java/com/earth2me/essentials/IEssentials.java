// Stand-in for the EssentialsX API type com.earth2me.essentials.IEssentials (GalteVik's stand-in server, not EssentialsX).
package com.earth2me.essentials;

import java.util.UUID;

import net.ess3.api.IJails;

import org.bukkit.plugin.Plugin;

/** The Essentials plug-in: its users and jails. */
public interface IEssentials extends Plugin {
    User getUser(UUID uuid);

    IJails getJails();
}
