// Stand-in server extension (GalteVik's stand-in server, not Paper): the WorldGuard, WorldEdit and CoreProtect stand-ins and the select line.
package standin;

import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.math.BlockVector2;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Polygonal2DRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import io.papermc.paper.plugin.configuration.PluginMeta;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import net.coreprotect.CoreProtect;
import org.bukkit.entity.Player;

/**
 * Stand-in plug-ins "WorldGuard", "WorldEdit" and "CoreProtect". {@code select NAME X1 Y1 Z1 X2 Y2 Z2} sets the
 * player's WorldEdit selection to that cuboid, {@code select NAME poly Y1 Y2 X1 Z1 X2 Z2 X3 Z3...} to that
 * polygon (in the player's world).
 */
public final class ProtectionStandins implements Extension {
    @Override
    public void register(StandinServer server) {
        server.standinPlugin(meta("WorldGuard", WorldGuardPlugin.class), WorldGuardPlugin::new);
        server.standinPlugin(meta("WorldEdit", WorldEditPlugin.class), WorldEditPlugin::new);
        server.standinPlugin(meta("CoreProtect", CoreProtect.class), CoreProtect::new);
        server.act("select", rest -> {
            String[] a = rest.strip().split("\\s+");
            Player p = server.getPlayerExact(a[0]);
            boolean poly = a.length > 1 && a[1].equalsIgnoreCase("poly");
            if (p == null || (poly ? a.length < 10 || a.length % 2 != 0 : a.length != 7)) {
                server.log(Level.INFO, "Usage: select NAME X1 Y1 Z1 X2 Y2 Z2 | select NAME poly Y1 Y2 X1 Z1 X2 Z2 X3 Z3...");
                return;
            }
            com.sk89q.worldedit.world.World world = BukkitAdapter.adapt(p.getWorld());
            Region region;
            if (poly) {
                List<BlockVector2> points = new ArrayList<>();
                for (int i = 4; i < a.length; i += 2) points.add(BlockVector2.at(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1])));
                region = new Polygonal2DRegion(world, points, Integer.parseInt(a[2]), Integer.parseInt(a[3]));
            } else {
                region = new CuboidRegion(world, BlockVector3.at(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])),
                        BlockVector3.at(Integer.parseInt(a[4]), Integer.parseInt(a[5]), Integer.parseInt(a[6])));
            }
            WorldEdit.getInstance().getSessionManager().get(BukkitAdapter.adapt(p)).select(region);
            BlockVector3 min = region.getMinimumPoint(), max = region.getMaximumPoint();
            server.log(Level.INFO, p.getName() + " selected " + min.x() + " " + min.y() + " " + min.z() + " - "
                    + max.x() + " " + max.y() + " " + max.z() + " in " + world.getName());
        });
    }

    private static PluginMeta meta(String name, Class<?> main) {
        return new PluginMeta(name, main.getName(), "1.0", List.of(), Map.of());
    }
}
