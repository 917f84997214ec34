// Stand-in for the CoreProtect API type net.coreprotect.CoreProtectAPI (GalteVik's stand-in server, not CoreProtect).
package net.coreprotect;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;

/**
 * CoreProtect's API over an in-memory block log. A row is
 * {time (epoch seconds), user, x, y, z, material, data, action (0 break, 1 place), rolled back (0/1), world}.
 */
public class CoreProtectAPI {
    /** The log, oldest first. */
    final List<String[]> rows = new CopyOnWriteArrayList<>();

    /** Stand-in: logs what the user does to the block now (action 0 break, 1 place) with its type now. */
    void log(String user, Block block, int action) {
        rows.add(new String[] {String.valueOf(System.currentTimeMillis() / 1000), user, String.valueOf(block.getX()),
                String.valueOf(block.getY()), String.valueOf(block.getZ()), block.getType().name(), "0",
                String.valueOf(action), "0", block.getWorld().getName()});
    }

    public boolean isEnabled() {
        return true;
    }

    public int APIVersion() {
        return 10;
    }

    /** The rows at this block from the last time seconds, newest first. */
    public List<String[]> blockLookup(Block block, int time) {
        long since = System.currentTimeMillis() / 1000 - time;
        List<String[]> out = new ArrayList<>();
        for (String[] row : rows.reversed()) {
            if (Long.parseLong(row[0]) >= since && row[9].equals(block.getWorld().getName())
                    && Integer.parseInt(row[2]) == block.getX() && Integer.parseInt(row[3]) == block.getY()
                    && Integer.parseInt(row[4]) == block.getZ()) {
                out.add(row);
            }
        }
        return out;
    }

    public ParseResult parseResult(String[] row) {
        return new ParseResult(row);
    }

    /**
     * Marks as rolled back the rows of the last time seconds by restrictUsers (all if null), minus excludeUsers,
     * within radius blocks (x and z) of radiusLocation (everywhere if radius is 0 or the location null), newest first,
     * puts each block back as it was (a broken block returns, a placed one turns to air), and returns the rows.
     * The block and action lists are not applied.
     */
    public List<String[]> performRollback(int time, List<String> restrictUsers, List<String> excludeUsers,
            List<Object> restrictBlocks, List<Object> excludeBlocks, List<Integer> actionList, int radius,
            Location radiusLocation) {
        long since = System.currentTimeMillis() / 1000 - time;
        List<String[]> out = new ArrayList<>();
        for (String[] row : rows.reversed()) {
            if (Long.parseLong(row[0]) < since || row[8].equals("1")) continue;
            if (restrictUsers != null && !restrictUsers.contains(row[1])) continue;
            if (excludeUsers != null && excludeUsers.contains(row[1])) continue;
            if (radius > 0 && radiusLocation != null
                    && (!row[9].equals(radiusLocation.getWorld().getName())
                        || Math.abs(Integer.parseInt(row[2]) - radiusLocation.getBlockX()) > radius
                        || Math.abs(Integer.parseInt(row[4]) - radiusLocation.getBlockZ()) > radius)) continue;
            row[8] = "1";
            Bukkit.getWorld(row[9]).getBlockAt(Integer.parseInt(row[2]), Integer.parseInt(row[3]), Integer.parseInt(row[4]))
                    .setType(row[7].equals("0") ? Material.matchMaterial(row[5]) : Material.AIR);
            out.add(row);
        }
        return out;
    }

    /** One log row read by field. */
    public static class ParseResult {
        private final String[] row;

        public ParseResult(String[] row) {
            this.row = row;
        }

        public String getPlayer() {
            return row[1];
        }

        public int getActionId() {
            return Integer.parseInt(row[7]);
        }

        public Material getType() {
            return Material.matchMaterial(row[5]);
        }

        /** Milliseconds. */
        public long getTimestamp() {
            return Long.parseLong(row[0]) * 1000L;
        }

        public boolean isRolledBack() {
            return row[8].equals("1");
        }
    }
}
