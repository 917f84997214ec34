package dev.galtevik.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Zamrażanie gracza przez administrację: zamrożony gracz nie może zmienić pozycji
 * (może tylko obracać głową), dopóki ktoś go nie odmrozi. Stan jest tylko w pamięci.
 */
final class Freeze implements Listener {

    /**
     * A player who quits stays in the set, so logging out does not end the freeze before a
     * restart.
     */
    private final Set<UUID> frozen = ConcurrentHashMap.newKeySet();

    /** Moderation logs and audits each toggle, so the plug-in itself is not needed here. */
    Freeze(GalteVikPlugin plugin) {
    }

    boolean isFrozen(UUID id) {
        return frozen.contains(id);
    }

    /** Przełącza zamrożenie celu i zwraca nowy stan (true = teraz zamrożony). */
    boolean toggle(Player admin, Player target) {
        // remove returns true when the target was frozen, so "now" is the state after the toggle.
        boolean now = !frozen.remove(target.getUniqueId());
        if (now) {
            frozen.add(target.getUniqueId());
        }
        target.sendMessage(now
                ? Component.text("Zostałeś zamrożony przez " + admin.getName()
                        + " - nie możesz się ruszać do odmrożenia.", NamedTextColor.AQUA)
                : Component.text("Zostałeś odmrożony - możesz się znowu ruszać.", NamedTextColor.GREEN));
        return now;
    }

    /** Nazwy zamrożonych graczy, którzy są online. */
    List<String> frozenNames() {
        List<String> out = new ArrayList<>();
        for (UUID id : frozen) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                out.add(p.getName());
            }
        }
        return out;
    }

    /**
     * Only a change of position is refused; turning the head alone passes, so the player can
     * still look around.
     */
    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (frozen.contains(event.getPlayer().getUniqueId()) && event.hasChangedPosition()) {
            event.setCancelled(true);
        }
    }
}
