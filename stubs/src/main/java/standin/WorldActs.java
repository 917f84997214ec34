// Stand-in server (GalteVik's, not Paper): the console lines that act on the world: move and spawn.
package standin;

import java.util.Locale;
import java.util.logging.Level;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * {@code move NAME X Y Z}: the player walks there (PlayerMoveEvent; a cancelled move leaves the player where
 * they were). {@code spawn TYPE X Y Z [WORLD]}: an entity of that type appears (in "world" unless named).
 */
public final class WorldActs implements Extension {
    @Override
    public void register(StandinServer server) {
        server.act("move", rest -> {
            String[] a = rest.strip().split("\\s+");
            if (a.length < 4) { server.log(Level.INFO, "Usage: move NAME X Y Z"); return; }
            Player p = server.getPlayerExact(a[0]);
            if (p == null) { server.log(Level.INFO, "No player " + a[0] + " online"); return; }
            Location from = p.getLocation();
            Location to = new Location(from.getWorld(), Double.parseDouble(a[1]), Double.parseDouble(a[2]),
                    Double.parseDouble(a[3]), from.getYaw(), from.getPitch());
            PlayerMoveEvent e = new PlayerMoveEvent(p, from, to);
            if (!e.callEvent()) {
                server.log(Level.INFO, p.getName() + " stays at " + coords(from) + " (move cancelled)");
                return;
            }
            p.teleport(e.getTo());
            server.log(Level.INFO, p.getName() + " moved to " + coords(e.getTo()));
        });
        server.act("spawn", rest -> {
            String[] a = rest.strip().split("\\s+");
            EntityType type = a.length < 4 ? null : EntityType.fromName(a[0]);
            if (type == null || type == EntityType.PLAYER) { server.log(Level.INFO, "Usage: spawn TYPE X Y Z [WORLD]"); return; }
            World w = server.getWorld(a.length > 4 ? a[4] : "world");
            if (w == null) { server.log(Level.INFO, "No world " + a[4]); return; }
            Entity e = w.spawnEntity(new Location(w, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3])), type);
            server.log(Level.INFO, "Spawned " + type.name().toLowerCase(Locale.ROOT) + " " + e.getUniqueId() + " at "
                    + coords(e.getLocation()) + " in " + w.getName());
        });
    }

    private static String coords(Location l) { return l.getX() + " " + l.getY() + " " + l.getZ(); }
}
