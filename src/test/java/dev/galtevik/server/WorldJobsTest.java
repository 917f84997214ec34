package dev.galtevik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.RelayStandin;
import standin.StandinServer;

/** J5 tp/invsee/endersee, J8, J13, J22, J28, J29, J36 - the world jobs through the stand-in's acts (J38 is in RelayTest). */
class WorldJobsTest {

    /**
     * Serialises components to text with § colour codes, so coloured lines can be compared as
     * plain strings.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    @TempDir
    Path dir;
    StandinServer server;
    World world;
    /**
     * Only the map test sets this, so it stays null in the others and stop checks for that.
     */
    RelayStandin relay;

    @BeforeEach
    void start() throws Exception {
        server = Clients.start(dir, "");
        world = server.getWorld("world");
    }

    @AfterEach
    void stop() {
        // The server may already be stopped if the map test failed between stopping it and
        // starting the new one.
        if (!server.isStopped()) server.stop();
        if (relay != null) relay.stop();
    }

    @Test
    void lagShowsSpawnedItemsTeleportsAndClears() {
        Player a = server.join("A", true);
        // Three items and one experience orb are spawned at x 40 and 41, inside chunk 2 because 40
        // / 16 rounds down to 2. That makes 4 entities in the chunk.
        for (int i = 0; i < 3; i++) server.line("spawn item 40 65 40");
        server.line("spawn experience_orb 41 65 41");
        server.send("A", "{\"t\":\"lag\"}");
        JsonObject chunk = Clients.message(server, "A", "lag").getAsJsonArray("chunks").get(0).getAsJsonObject();
        assertEquals(2, chunk.get("cx").getAsInt());
        assertEquals(4, chunk.get("entities").getAsInt());
        // The expected x of 40.5 is the centre of block 40, where the items were spawned.
        server.send("A", "{\"t\":\"lag_tp\",\"world\":\"world\",\"cx\":2,\"cz\":2}");
        assertEquals(40.5, a.getLocation().getX());
        server.clearOutput();
        server.send("A", "{\"t\":\"lag_clear\",\"world\":\"world\",\"cx\":2,\"cz\":2}");
        // Clearing removes the 4 entities. A, moved into the chunk by lag_tp, is the only entity
        // left.
        assertTrue(Clients.message(server, "A", "action_result").get("message").getAsString().startsWith("Usunięto 4 "));
        assertEquals(List.of(a), List.of(world.getChunkAt(2, 2).getEntities())); // only A is left
    }

    @Test
    void armorStandIsRenamedMovedAndPosed() {
        server.join("A", true);
        server.line("spawn armor_stand 3 65 3");
        // The stand is looked up by type, because the spawn act returns nothing.
        ArmorStand stand = (ArmorStand) world.getEntities().stream().filter(e -> e.getType() == EntityType.ARMOR_STAND).findFirst().orElseThrow();
        String id = "{\"t\":\"armorstand\",\"id\":\"" + stand.getUniqueId() + "\",";
        // &a is a colour code: the name keeps only the text Sklep, and the component turns green.
        server.send("A", id + "\"op\":\"name\",\"text\":\"&aSklep\"}");
        server.send("A", id + "\"op\":\"move\",\"dx\":5,\"dy\":0,\"dz\":0}");
        // The 90 degrees for the head is stored in radians, as PI / 2.
        server.send("A", id + "\"op\":\"pose\",\"parts\":{\"head\":[90,0,0]}}");
        assertEquals("Sklep", stand.getName());
        assertEquals(NamedTextColor.GREEN, stand.customName().color());
        assertEquals(4.0, stand.getLocation().getX());
        assertEquals(Math.PI / 2, stand.getHeadPose().getX(), 1e-9);
    }

    @Test
    void specialItemsWorkFromPlayerActs() {
        Player a = server.join("A", true);
        Player b = server.join("B", false);
        server.line("move B 6 65 0");
        // The custom_data tag marks an item as special through a galtevik:item value. formatted
        // fills in the kind.
        String tag = "[custom_data={PublicBukkitValues:{\"galtevik:item\":\"%s\"}}]";
        server.line("give A diamond_pickaxe" + tag.formatted("area_pickaxe"));
        // Breaking at 2 64 0 with the area pickaxe clears the 3 by 3 square from x 1 to 3 and z -1
        // to 1 at that level. The layer below, at y 63, stays dirt.
        server.line("break A 2 64 0");
        for (int x = 1; x <= 3; x++)
            for (int z = -1; z <= 1; z++) assertEquals(Material.AIR, world.getBlockAt(x, 64, z).getType());
        assertEquals(Material.DIRT, world.getBlockAt(2, 63, 0).getType());

        server.line("give A snowball" + tag.formatted("freeze"));
        server.line("hold A 1");
        // A throws the freeze snowball held in slot 1 at B.
        server.line("throw A B");
        assertTrue(b.hasPotionEffect(PotionEffectType.SLOWNESS));
        assertEquals(0, b.getAttribute(Attribute.JUMP_STRENGTH).getValue(), "no jump for 10 s");
        // 200 ticks at 20 per second is the 10 s freeze. JUMP_STRENGTH is then back at 0.42.
        server.tick(200);
        assertEquals(0.42, b.getAttribute(Attribute.JUMP_STRENGTH).getValue());

        server.line("give A bow" + tag.formatted("teleport_bow"));
        server.line("shoot A 10 64 10");
        // The teleport arrow puts A on block 10, at its centre x of 10.5.
        assertEquals(10.5, a.getLocation().getX());

        server.line("give A stick" + tag.formatted("one_hit"));
        server.line("hold A 2");
        server.line("spawn zombie 12 65 12");
        LivingEntity zombie = world.getLivingEntities().stream().filter(e -> e.getType() == EntityType.ZOMBIE).findFirst().orElseThrow();
        // One hit with the one_hit stick kills the zombie outright.
        server.line("hit A " + zombie.getUniqueId());
        assertTrue(zombie.isDead());

        server.line("give A blaze_rod" + tag.formatted("lightning"));
        server.line("hold A 3");
        server.line("use A 20 64 10");
        // The lightning bolt is found by its block X of 20, the block A used.
        assertTrue(world.getEntities().stream().anyMatch(e -> e.getType() == EntityType.LIGHTNING_BOLT
                && e.getLocation().getBlockX() == 20));
    }

    @Test
    void signColoursAndShowsRawTextOnOpenAndBookIsColoured() {
        Player a = server.join("A", true);
        // Sign lines are separated by |, giving four lines with the last two empty. &c colours the
        // first line.
        server.line("sign A 3 65 3 &cCzerwony|zwykly||");
        Sign sign = (Sign) world.getBlockAt(3, 65, 3).getState();
        assertEquals("§cCzerwony", LEGACY.serialize(sign.getSide(Side.FRONT).line(0)));
        server.tick(1);
        server.line("opensign A 3 65 3");
        // Opening the sign shows the raw & codes again instead of the coloured text.
        server.await(l -> l.equals("[sign A] &cCzerwony|zwykly|| || |||"), Duration.ofSeconds(5));

        server.line("give A writable_book");
        // Writing & codes into the book turns it into a written book whose first page is coloured.
        server.line("book A &aZielona|zwykla");
        BookMeta book = (BookMeta) a.getInventory().getItemInMainHand().getItemMeta();
        assertEquals(Material.WRITTEN_BOOK, a.getInventory().getItemInMainHand().getType());
        assertEquals("§aZielona", LEGACY.serialize(book.page(1)));
    }

    @Test
    void mapTileOfSpawnThroughRelayIsTerrainPng() throws Exception {
        server.stop();
        relay = RelayStandin.start(0);
        server = Clients.start(dir, "network:\n  url: " + relay.url() + "\n");
        server.await(l -> l.startsWith("[relay <-] {\"t\":\"status\""), Duration.ofSeconds(5));
        server.join("A", true);
        String png = Clients.relay(server, "A", "{\"t\":\"map_tile\",\"world\":\"world\",\"tx\":0,\"tz\":0}", "map_tile")
                .get("png").getAsString();
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(png)));
        // The mask keeps RGB and drops alpha. On the next line, >>> 24 reads the alpha byte alone,
        // where 0 means transparent.
        assertEquals(0x7FB238, img.getRGB(5, 5) & 0xFFFFFF); // grass
        assertEquals(0, img.getRGB(100, 100) >>> 24); // chunk not loaded
    }

    @Test
    void spectateSendsFramesAndStopRestores() {
        Player a = server.join("A", true);
        Player b = server.join("B", false);
        server.send("A", "{\"t\":\"action\",\"action\":\"spectate\",\"target\":\"" + b.getUniqueId() + "\"}");
        // The spectate message goes to A on the galtevik:main channel and names B as the player
        // watched.
        String on = server.await(l -> l.startsWith("[A <- galtevik:main] {\"t\":\"spectate\",\"active\":true"), Duration.ofSeconds(5));
        assertEquals("B", JsonParser.parseString(on.substring(on.indexOf("] ") + 2)).getAsJsonObject().get("name").getAsString());
        // A is attached to B as spectator target.
        assertEquals(b, a.getSpectatorTarget());
        server.send("A", "{\"t\":\"spectate_stop\"}");
        server.await(l -> l.startsWith("[A <- galtevik:main] {\"t\":\"spectate\",\"active\":false"), Duration.ofSeconds(5));
        // Stopping puts A back in survival mode.
        assertEquals(GameMode.SURVIVAL, a.getGameMode());
    }

    @Test
    void tpInvseeAndEnderseeReachTheTarget() {
        Player a = server.join("A", true);
        Player b = server.join("B", false);
        // B is moved away and given three diamonds, which the inventory view below finds in slot
        // 0.
        server.line("move B 30 65 30");
        server.line("give B diamond 3");
        String action = "{\"t\":\"action\",\"target\":\"" + b.getUniqueId() + "\",\"action\":";
        server.send("A", action + "\"tp\"}");
        // tp puts A at B's x of 30.
        assertEquals(30.0, a.getLocation().getX());
        server.send("A", action + "\"invsee\"}");
        // The inventory view lists the slot count, then each filled slot with its item and amount.
        server.await(l -> l.equals("[inventory A] 41 slots: 0 diamond x3"), Duration.ofSeconds(5));
        server.send("A", action + "\"endersee\"}");
        // endersee opens B's own ender chest for A.
        assertEquals(b.getEnderChest(), a.openedInventory());
    }
}
