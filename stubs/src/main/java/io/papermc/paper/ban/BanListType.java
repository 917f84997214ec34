// Stand-in for the Paper API type io.papermc.paper.ban.BanListType (GalteVik's stand-in server, not Paper).
package io.papermc.paper.ban;

import org.bukkit.ban.ProfileBanList;

/** The kinds of ban list (only the profile list here). */
public final class BanListType<T> {
    public static final BanListType<ProfileBanList> PROFILE = new BanListType<>();

    private BanListType() {}
}
