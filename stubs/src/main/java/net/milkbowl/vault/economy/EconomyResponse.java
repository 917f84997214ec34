// Stand-in for the Vault API type net.milkbowl.vault.economy.EconomyResponse (GalteVik's stand-in server, not Vault).
package net.milkbowl.vault.economy;

/** The outcome of a withdrawal or deposit. */
public record EconomyResponse(boolean transactionSuccess) {}
