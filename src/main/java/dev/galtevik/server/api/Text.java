package dev.galtevik.server.api;

/** Teksty do klienta: przycięcie długości i kody kolorów {@code &}. */
final class Text {

    private Text() {
    }

    /** Cuts the text to at most max characters. */
    static String limit(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max);
    }

    /** Tłumaczy kody {@code &a} na znaki formatowania {@code §}, jak ServerUi. */
    static String color(String text) {
        return text.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
    }
}
