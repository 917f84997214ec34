// Stand-in for the Vault API type net.milkbowl.vault.economy.Economy (GalteVik's stand-in server, not Vault).
package net.milkbowl.vault.economy;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

/** The economy service, over balances in memory (a class where Vault has an interface that economy plug-ins implement). */
public class Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    public String getName() { return "StandinEconomy"; }

    public String format(double amount) { return String.format(Locale.US, "$%,.2f", amount); }

    public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }

    /** Fails when the balance is too low. */
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (getBalance(player) < amount) return new EconomyResponse(false);
        balances.merge(player.getUniqueId(), -amount, Double::sum);
        return new EconomyResponse(true);
    }

    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        balances.merge(player.getUniqueId(), amount, Double::sum);
        return new EconomyResponse(true);
    }
}
