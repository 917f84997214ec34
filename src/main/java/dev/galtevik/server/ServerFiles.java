/*
 * Lets launcher clients browse, read, edit and roll back text files under the server's working
 * directory, limited to the configured roots. Every client path goes through resolve, which
 * rejects escapes, symlinks leading outside, unlisted roots and blocked names before any file is
 * touched. save checks the modification time, validates YAML, backs up the old version and then
 * replaces the file through a temporary sibling. restore reads a chosen backup and sends it back
 * through save, so it gets the same checks and backup. Listing and reading return JSON objects
 * tagged by "t", while writes return ServerConsole.Result.
 */
package dev.galtevik.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Edytor plików z launchera: wybrane pliki tekstowe w folderze serwera, z walidacją YAML
 * przed zapisem, kopią zapasową sprzed zmiany (retencja 10) i przywracaniem kopii.
 */
final class ServerFiles {

    static final String PERMISSION = "galtevik.admin.files";
    /**
     * Matched case-insensitively against the text after the last dot; a name whose only dot is its
     * first character, such as ".env", never counts as text.
     */
    private static final Set<String> TEXT = Set.of("yml", "yaml", "json", "txt", "properties", "conf",
            "toml", "cfg", "ini", "md", "sk", "lang", "csv", "xml", "mcmeta");
    private static final int KEEP_BACKUPS = 10;
    /**
     * Fixed-width stamp, so sorting backup names as strings also sorts them by time; two saves in
     * the same second share one name and the later copy replaces the earlier.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private final GalteVikPlugin plugin;
    private final Path server;

    ServerFiles(GalteVikPlugin plugin) {
        this.plugin = plugin;
        // Taken once at construction from the process working directory; every client path is
        // resolved against it.
        server = new File("").getAbsoluteFile().toPath().normalize();
    }

    boolean enabled() { return plugin.getConfig().getBoolean("files.enabled", false); }

    /**
     * An empty or missing files.roots falls back to the built-in list; entries may name folders or
     * single files.
     */
    private java.util.List<String> roots() {
        java.util.List<String> roots = plugin.getConfig().getStringList("files.roots");
        return roots.isEmpty()
                ? java.util.List.of("plugins", "config", "server.properties", "bukkit.yml", "spigot.yml")
                : roots;
    }

    /**
     * Clamped to 16..1024 KB, default 256: a setting of 5 gives 16384 bytes, one of 4096 gives
     * 1048576.
     */
    private long maxBytes() {
        return Math.max(16, Math.min(1024, plugin.getConfig().getLong("files.max-size-kb", 256))) * 1024L;
    }

    /** Rozwiązuje ścieżkę względną klienta do prawdziwego pliku w obrębie folderu serwera
     *  i pod jednym z dopuszczonych korzeni. */
    private Path resolve(String relative) throws IOException {
        // Unifies separators and strips leading slashes, so "/plugins\a.yml" becomes
        // "plugins/a.yml" and is always treated as relative.
        String clean = relative.replace('\\', '/').replaceAll("^/+", "");
        if (clean.isEmpty() || clean.contains("\0")) throw new IOException("Zła ścieżka");
        Path path = server.resolve(clean).normalize();
        // Lexical check after normalize catches ".." segments that climb out of the server folder.
        if (!path.startsWith(server)) throw new IOException("Poza folderem serwera");
        // Existing files are checked again by their real path so a symlink pointing outside is
        // refused; paths that do not exist yet stay lexical so new files can be created.
        Path real = Files.exists(path) ? path.toRealPath() : path;
        Path serverReal = server.toRealPath();
        if (!real.startsWith(serverReal)) throw new IOException("Poza folderem serwera");
        String rel = serverReal.relativize(real).toString().replace('\\', '/');
        // Trailing slashes are trimmed and a root matches itself or anything below it, so
        // "plugins" admits "plugins/x.yml" but not "plugins2/x.yml".
        boolean allowed = roots().stream()
                .map(r -> r.replace('\\', '/').replaceAll("/+$", ""))
                .anyMatch(r -> rel.equals(r) || rel.startsWith(r + "/"));
        if (!allowed) throw new IOException("Ten plik nie jest udostępniony (config.yml → files.roots)");
        if (blocked(rel)) throw new IOException("Tego pliku nie można edytować z launchera");
        return real;
    }

    /** Pliki, których nie ruszamy nawet gdy są pod dopuszczonym korzeniem. */
    private static boolean blocked(String rel) {
        // Lower-cased so every rule ignores case; "password" and "secret" match anywhere in the
        // path, folder names included.
        String r = rel.toLowerCase(java.util.Locale.ROOT);
        return r.equals("plugins/galtevik/config.yml")   // własny config StaffKita
                || r.startsWith("plugins/galtevik/backups")
                || r.startsWith("plugins/luckperms/libs")
                || r.contains("password") || r.contains("secret")
                || r.endsWith(".db") || r.endsWith(".jar");
    }

    private static boolean text(Path p) {
        String name = p.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
        int dot = name.lastIndexOf('.');
        return dot > 0 && TEXT.contains(name.substring(dot + 1));
    }

    /**
     * Same relativization as resolve; its output is the display path and the key for the backup
     * folder.
     */
    private String rel(Path p) throws IOException {
        Path real = Files.exists(p) ? p.toRealPath() : p;
        return server.toRealPath().relativize(real).toString().replace('\\', '/');
    }

    /** Drzewo jednego folderu. Pusta ścieżka = same korzenie. */
    JsonObject list(String dir) {
        JsonObject out = new JsonObject();
        out.addProperty("t", "files_list");
        out.addProperty("dir", dir);
        JsonArray arr = new JsonArray();
        try {
            // Roots are listed directly without resolve, so they appear whenever they exist inside
            // the server folder, blocked or not.
            if (dir.isBlank()) {
                for (String root : roots()) {
                    Path p = server.resolve(root).normalize();
                    if (Files.exists(p) && p.startsWith(server)) arr.add(entry(p));
                }
            } else {
                Path folder = resolve(dir);
                if (!Files.isDirectory(folder)) throw new IOException("To nie jest folder");
                java.util.List<Path> children = new java.util.ArrayList<>();
                try (java.util.stream.Stream<Path> stream = Files.list(folder)) {
                    // The 2000 cap applies before sorting, so in larger folders which entries
                    // appear depends on the order Files.list returns.
                    stream.limit(2000).forEach(children::add);
                }
                // Directories sort first because false orders before true, then names compare
                // case-insensitively.
                children.sort(Comparator.comparing((Path p) -> !Files.isDirectory(p))
                        .thenComparing(p -> p.getFileName().toString().toLowerCase(java.util.Locale.ROOT)));
                for (Path p : children) {
                    String r = rel(p);
                    // Folders are always shown so the user can descend; files must have a text
                    // extension and not be blocked.
                    if ((blocked(r) && !Files.isDirectory(p))
                            || (!Files.isDirectory(p) && !text(p))) continue;
                    arr.add(entry(p));
                }
            }
        } catch (IOException e) {
            // Entries gathered before the failure are still returned next to the error.
            out.addProperty("error", e.getMessage());
        }
        out.add("entries", arr);
        return out;
    }

    private JsonObject entry(Path p) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("path", rel(p));
        o.addProperty("name", p.getFileName().toString());
        boolean dir = Files.isDirectory(p);
        o.addProperty("dir", dir);
        if (!dir) {
            o.addProperty("size", Files.size(p));
            o.addProperty("modified", Files.getLastModifiedTime(p).toMillis());
            o.addProperty("editable", text(p) && Files.size(p) <= maxBytes());
        }
        return o;
    }

    /** Treść pliku + mtime (do optimistic locking przy zapisie) + lista kopii zapasowych. */
    JsonObject read(String relative) {
        JsonObject out = new JsonObject();
        out.addProperty("t", "files_read");
        out.addProperty("path", relative);
        try {
            Path p = resolve(relative);
            if (!Files.isRegularFile(p) || !text(p)) throw new IOException("To nie jest plik tekstowy");
            if (Files.size(p) > maxBytes()) throw new IOException("Plik jest za duży (limit " + maxBytes() / 1024 + " KB, files.max-size-kb)");
            out.addProperty("content", Files.readString(p, StandardCharsets.UTF_8));
            out.addProperty("modified", Files.getLastModifiedTime(p).toMillis());
            out.add("backups", backups(rel(p)));
        } catch (java.nio.charset.CharacterCodingException e) {
            out.addProperty("error", "Plik nie jest zapisany w UTF-8 - edytuj go na serwerze");
        } catch (IOException e) {
            out.addProperty("error", e.getMessage());
        }
        return out;
    }

    /**
     * Steps run in this order: resolve, size limit, modification time check, YAML check, backup,
     * write. A rejected edit therefore leaves the file and the backups untouched, and a new file
     * gets no backup and a before size of 0.
     */
    ServerConsole.Result save(String admin, String relative, String content, long expectedModified, String source) {
        try {
            Path p = resolve(relative);
            if (!text(p)) return new ServerConsole.Result(false, "Można zapisywać tylko pliki tekstowe");
            byte[] data = content.getBytes(StandardCharsets.UTF_8);
            if (data.length > maxBytes()) return new ServerConsole.Result(false, "Plik jest za duży (limit " + maxBytes() / 1024 + " KB)");
            boolean exists = Files.isRegularFile(p);
            // A value of 0 or less skips the check. Example: the client read at time 1000, someone
            // else saved at 2000, so the times differ and the save is refused.
            if (exists && expectedModified > 0 && Files.getLastModifiedTime(p).toMillis() != expectedModified) {
                return new ServerConsole.Result(false, "Plik zmienił się na serwerze, odkąd go otworzyłeś - wczytaj go ponownie");
            }
            String yamlError = validate(p, content);
            if (yamlError != null) return new ServerConsole.Result(false, "Błąd w YAML: " + yamlError);
            String rel = rel(p);
            long before = exists ? Files.size(p) : 0;
            if (exists) backup(p, rel);
            // Zapis przez plik tymczasowy + move - nigdy nie zostaje obcięty plik, gdyby
            // serwer zgasł w trakcie.
            Path tmp = p.resolveSibling(p.getFileName() + ".galtevik-tmp");
            // The temporary file sits next to the target so the move stays on one filesystem;
            // Files.write fails if the parent folder does not exist.
            Files.write(tmp, data);
            try {
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException e) {
                // Falls back to a plain replace where the filesystem cannot move atomically.
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
            }
            plugin.getLogger().info("[Pliki GalteVik] " + admin + " zapisał " + rel);
            plugin.audit().record(admin, "FILE_EDIT", rel, before + " → " + data.length + " B", source);
            return new ServerConsole.Result(true, "Zapisano " + rel + " - zmiany zadziałają po przeładowaniu pluginu albo restarcie serwera");
        } catch (IOException e) {
            return new ServerConsole.Result(false, e.getMessage());
        }
    }

    ServerConsole.Result restore(String admin, String relative, String backupName, String source) {
        try {
            Path p = resolve(relative);
            String rel = rel(p);
            // The name is normalized inside this file's own backup folder, so a name like
            // "../other/x.bak" fails the startsWith check.
            Path backup = backupDir(rel).resolve(backupName).normalize();
            if (!backup.startsWith(backupDir(rel)) || !Files.isRegularFile(backup)) {
                return new ServerConsole.Result(false, "Nie ma takiej kopii");
            }
            // Przez normalną ścieżkę zapisu - więc i sama przywrócona treść jest walidowana
            // i poprzednia wersja też trafi do kopii zapasowych.
            ServerConsole.Result r = save(admin, relative,
                    Files.readString(backup, StandardCharsets.UTF_8), 0, source);
            // Written in addition to the FILE_EDIT entry that save has already recorded.
            if (r.ok()) plugin.audit().record(admin, "FILE_RESTORE", rel, backupName, source);
            return r.ok()
                    ? new ServerConsole.Result(true, "Przywrócono kopię z " + label(backupName))
                    : r;
        } catch (IOException e) {
            return new ServerConsole.Result(false, e.getMessage());
        }
    }

    /** Nazwa pliku kopii na czytelną datę ("2026-07-17_14-03-05.bak" → "2026-07-17 14:03:05"). */
    static String label(String backupName) {
        // Every ".bak" occurrence is removed; only the part after the first underscore gets
        // colons, and a name with no underscore is returned as is.
        String base = backupName.replace(".bak", "");
        int split = base.indexOf('_');
        return split < 0 ? base
                : base.substring(0, split) + " " + base.substring(split + 1).replace('-', ':');
    }

    /** Null gdy treść jest poprawna (dla YAML); opis błędu gdy nie. */
    private static @Nullable String validate(Path p, String content) {
        String name = p.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
        // Only .yml and .yaml files are validated; other text files always pass.
        if (!name.endsWith(".yml") && !name.endsWith(".yaml")) return null;
        try {
            // The parsed configuration is thrown away; parsing only serves to raise
            // InvalidConfigurationException.
            new org.bukkit.configuration.file.YamlConfiguration().loadFromString(content);
            return null;
        } catch (org.bukkit.configuration.InvalidConfigurationException e) {
            String msg = String.valueOf(e.getMessage());
            // snakeyaml z kontekstem problem mark - wyciągamy wiersz.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("line (\\d+), column (\\d+)").matcher(msg);
            String where = m.find() ? "wiersz " + m.group(1) + ", kolumna " + m.group(2) : "";
            String first = msg.split("\n")[0].trim();
            return (where.isEmpty() ? "" : where + " - ")
                    + (first.length() > 160 ? first.substring(0, 160) + "…" : first);
        }
    }

    private Path backupDir(String rel) {
        // The relative path is flattened into one folder name, so "plugins/x/config.yml" keeps its
        // copies in backups/files/plugins_x_config.yml under the plugin's data folder.
        return plugin.getDataFolder().toPath().resolve("backups").resolve("files")
                .resolve(rel.replace('/', '_')).normalize();
    }

    private void backup(Path p, String rel) throws IOException {
        Path dir = backupDir(rel);
        Files.createDirectories(dir);
        Files.copy(p, dir.resolve(java.time.LocalDateTime.now().format(STAMP) + ".bak"),
                StandardCopyOption.REPLACE_EXISTING);
        java.util.List<Path> all = new java.util.ArrayList<>();
        try (java.util.stream.Stream<Path> stream = Files.list(dir)) {
            stream.filter(f -> f.getFileName().toString().endsWith(".bak")).forEach(all::add);
        }
        // Names sort newest first, so every index from KEEP_BACKUPS on is an older copy and is
        // deleted; with 12 copies, the two oldest go.
        all.sort(Comparator.comparing(Path::getFileName).reversed());
        for (int i = KEEP_BACKUPS; i < all.size(); i++) Files.deleteIfExists(all.get(i));
    }

    private JsonArray backups(String rel) throws IOException {
        JsonArray arr = new JsonArray();
        Path dir = backupDir(rel);
        if (!Files.isDirectory(dir)) return arr;
        java.util.List<String> names = new java.util.ArrayList<>();
        try (java.util.stream.Stream<Path> stream = Files.list(dir)) {
            stream.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".bak")).forEach(names::add);
        }
        // The fixed-width stamp makes reverse string order the same as newest first.
        names.sort(Comparator.reverseOrder()); // najnowsze na górze
        names.forEach(arr::add);
        return arr;
    }
}
