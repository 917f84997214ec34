package dev.galtevik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/** J14, J15 - CoreProtect and WorldGuard panels on the stand-in plug-ins. */
class RegionsCoreProtectTest {

    @TempDir
    Path dir;
    StandinServer server;

    private Player start(String... plugins) throws Exception {
        server = Clients.start(dir, "", plugins);
        return Clients.client(server, "A", true);
    }

    @AfterEach
    void stop() {
        // The null check covers a test that failed before start assigned the server.
        if (server != null && !server.isStopped()) server.stop();
    }

    private JsonObject ask(String json, String type) {
        return Clients.ask(server, "A", json, type);
    }

    private JsonObject edit(String fields) {
        // The id is sent as Dom, but the replies and later requests use dom, so the tests expect
        // the id to be matched and stored lower-cased.
        return ask("{\"t\":\"region_edit\",\"id\":\"Dom\"," + fields + "}", "region_info");
    }

    @Test
    void regionFromSelectionIsListedEditedVisitedAndDeleted() throws Exception {
        Player a = start("WorldGuard", "WorldEdit");
        server.join("B", false);
        // Selects the cuboid from 0 60 0 to 9 70 9 for A, which the create action then turns into
        // the region.
        server.line("select A 0 60 0 9 70 9");
        assertEquals("dom", edit("\"action\":\"create\"").get("id").getAsString());
        JsonObject listed = ask("{\"t\":\"regions\"}", "regions").getAsJsonArray("regions").get(0).getAsJsonObject();
        assertEquals("dom", listed.get("id").getAsString());
        // A stands inside the new region, so the listing marks it as inside.
        assertTrue(listed.get("inside").getAsBoolean());
        assertEquals("[9,70,9]", ask("{\"t\":\"region_info\",\"id\":\"dom\"}", "region_info").get("max").toString());

        edit("\"action\":\"flag\",\"flag\":\"pvp\",\"value\":\"deny\"");
        edit("\"action\":\"flag\",\"flag\":\"greeting\",\"value\":\"Witaj\"");
        edit("\"action\":\"priority\",\"priority\":5");
        edit("\"action\":\"owner_add\",\"player\":\"B\"");
        JsonObject info = edit("\"action\":\"member_add\",\"player\":\"A\"");
        JsonObject flags = info.getAsJsonObject("flags");
        assertEquals("deny Witaj", flags.get("pvp").getAsString() + " " + flags.get("greeting").getAsString());
        assertEquals(5, info.get("priority").getAsInt());
        assertEquals("[\"B\"]", info.get("owners").toString());
        // A was the only member, so removing A leaves an empty members list.
        assertEquals("[]", edit("\"action\":\"member_remove\",\"player\":\"A\"").get("members").toString());

        // A is moved out of the region first, so the teleport has a visible effect. The expected X
        // and Z of 4.5 is the middle of the 0 to 9 span.
        server.line("move A 100 65 100");
        edit("\"action\":\"teleport\"");
        assertEquals("4.5 65.0 4.5", a.getLocation().getX() + " " + a.getLocation().getY() + " " + a.getLocation().getZ());
        // After deletion the info reply reports the region as missing instead of failing.
        assertTrue(edit("\"action\":\"delete\"").get("missing").getAsBoolean());
    }

    @Test
    void brokenBlockShowsInLookupAndRollbackPutsItBack() throws Exception {
        Player a = start("CoreProtect");
        // A breaks the block at 3 64 3, so the lookup below is expected to show a grass_block
        // entry by A with action 0.
        server.line("break A 3 64 3");
        JsonObject row = ask("{\"t\":\"co_block\",\"x\":3,\"y\":64,\"z\":3}", "co_block")
                .getAsJsonArray("entries").get(0).getAsJsonObject();
        assertEquals("A grass_block 0", row.get("player").getAsString() + " " + row.get("block").getAsString()
                + " " + row.get("action").getAsInt());
        // Rolls back A's changes of the last hour, with A given by UUID. The message states the
        // count, the player and the time window.
        JsonObject result = ask("{\"t\":\"co_rollback\",\"target\":\"" + a.getUniqueId() + "\",\"time\":\"1h\"}", "action_result");
        assertEquals("Cofnięto 1 zmian gracza A z ostatnich 1 h na całym serwerze", result.get("message").getAsString());
        assertEquals(Material.GRASS_BLOCK, a.getWorld().getBlockAt(3, 64, 3).getType());
        // The logged entry stays in the lookup but is now marked as rolled back.
        assertTrue(ask("{\"t\":\"co_block\",\"x\":3,\"y\":64,\"z\":3}", "co_block").getAsJsonArray("entries")
                .get(0).getAsJsonObject().get("rolledBack").getAsBoolean());
    }
}
