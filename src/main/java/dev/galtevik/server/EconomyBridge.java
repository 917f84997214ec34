/*
 * Reaches Vault's economy service by reflection, finding its interface by class name among the
 * registered services instead of linking against it. available() resolves the provider and the
 * Method handles and caches them once a lookup succeeds. Every other method calls it first and
 * falls back to a neutral value when the service is missing or a reflective call throws: "brak",
 * 0, false or a plain two-decimal string.
 */
package dev.galtevik.server;

import java.lang.reflect.Method;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.jspecify.annotations.Nullable;

/**
 * Ekonomia Vault przez refleksję.
 */
final class EconomyBridge {
    private @Nullable Object provider;
    private @Nullable Method balance;
    private @Nullable Method withdraw;
    private @Nullable Method deposit;
    private @Nullable Method format;
    private @Nullable Method success;
    private @Nullable Method name;

    boolean available() {
        // Once a provider is cached it is never looked up again.
        if (provider != null) {
            return true;
        }
        try {
            for (Class<?> service : Bukkit.getServicesManager().getKnownServices()) {
                if (!service.getName().equals("net.milkbowl.vault.economy.Economy")) {
                    continue;
                }
                RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(service);
                if (registration == null) {
                    // The service is known but has no registration. Nothing is cached, so the next
                    // call searches again.
                    return false;
                }
                Object p = registration.getProvider();
                balance = service.getMethod("getBalance", OfflinePlayer.class);
                withdraw = service.getMethod("withdrawPlayer", OfflinePlayer.class, double.class);
                deposit = service.getMethod("depositPlayer", OfflinePlayer.class, double.class);
                format = service.getMethod("format", double.class);
                name = service.getMethod("getName");
                // transactionSuccess is found on withdrawPlayer's return type and is used to read
                // the responses from both withdraw and deposit.
                success = withdraw.getReturnType().getMethod("transactionSuccess");
                // The provider is assigned last, so if any getMethod throws, provider stays null
                // and available() keeps reporting false, even though some Method fields may
                // already be set.
                provider = p;
                return true;
            }
            return false;
        } catch (ReflectiveOperationException e) {
            provider = null;
            return false;
        }
    }

    String providerName() {
        try {
            return available() ? String.valueOf(name.invoke(provider)) : "brak";
        } catch (ReflectiveOperationException e) {
            return "?";
        }
    }

    double balance(OfflinePlayer player) {
        try {
            // The unboxing cast expects getBalance to return a Double.
            return available() ? (double) balance.invoke(provider, player) : 0;
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }

    boolean withdraw(OfflinePlayer player, double amount) {
        return transaction(withdraw, player, amount);
    }

    boolean deposit(OfflinePlayer player, double amount) {
        return transaction(deposit, player, amount);
    }

    private boolean transaction(@Nullable Method method, OfflinePlayer player, double amount) {
        try {
            if (!available()) {
                return false;
            }
            Object response = method.invoke(provider, player, amount);
            // Success is read from the response object instead of being inferred from the call
            // returning.
            return (boolean) success.invoke(response);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    String format(double amount) {
        try {
            if (available()) {
                return String.valueOf(format.invoke(provider, amount));
            }
        } catch (ReflectiveOperationException ignored) {
        }
        // Used when there is no provider or format fails. Locale.ROOT always gives a dot
        // separator, for example 1234.5 becomes "1234.50".
        return String.format(Locale.ROOT, "%.2f", amount);
    }
}
