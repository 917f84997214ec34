package dev.galtevik.server;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Powiadomienia na Discordzie przez webhook (discord.webhook w config.yml; pusty = wyłączone).
 * Każdy wpis idzie asynchronicznie, wątek serwera nigdy na niego nie czeka - poza zatrzymaniem.
 */
final class Discord {

    private final GalteVikPlugin plugin;
    private final HttpClient http = HttpClient.newHttpClient();
    private final String webhook;

    Discord(GalteVikPlugin plugin) {
        this.plugin = plugin;
        this.webhook = plugin.getConfig().getString("discord.webhook", "").trim();
    }

    void server(boolean started) {
        CompletableFuture<?> sent = post(started ? "Serwer wystartował" : "Serwer został wyłączony");
        // Called from onDisable: the server may exit right after, so the last post gets up to 5 s.
        if (!started) {
            try {
                sent.get(5, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                // A post that did not make it in time is dropped.
            }
        }
    }

    /** duration: " na 1 dni" / " na zawsze" with its leading space, or "" where the action has none. */
    void punishment(String type, String target, String admin, String reason, String duration) {
        post("**" + type + "** " + target + duration + " przez " + admin + " - " + reason);
    }

    void report(int id, String reporter, String target, String reason, String where) {
        post("Zgłoszenie #" + id + ": " + reporter + " → " + target + " - " + reason + " (" + where + ")");
    }

    void restart(String text, boolean now) {
        post(now ? "**" + text + "**" : text);
    }

    private CompletableFuture<?> post(String content) {
        if (webhook.isEmpty()) return CompletableFuture.completedFuture(null);
        JsonObject body = new JsonObject();
        body.addProperty("content", content);
        HttpRequest request = HttpRequest.newBuilder(URI.create(webhook))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        return http.sendAsync(request, HttpResponse.BodyHandlers.discarding()).exceptionally(e -> {
            plugin.getLogger().warning("Discord: nie udało się wysłać wiadomości: " + e.getMessage());
            return null;
        });
    }
}
