// Stand-in for the Paper API type org.bukkit.plugin.java.JavaPlugin (GalteVik's stand-in server, not Paper).
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** A plug-in: the host creates it with the no-argument constructor, then calls init. */
public abstract class JavaPlugin implements Plugin, CommandExecutor, TabCompleter {
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Stand-in: the host gives the plug-in its plugin.yml and data folder before enabling it. */
    public final void init(PluginMeta meta, File dataFolder) {
        this.meta = meta;
        this.dataFolder = dataFolder;
        String prefix = "[" + meta.getName() + "] ";
        this.logger = new Logger(meta.getName(), null) {
            @Override
            public void log(LogRecord r) {
                String text = r.getParameters() == null ? r.getMessage()
                        : java.text.MessageFormat.format(r.getMessage(), r.getParameters());
                Bukkit.getServer().log(r.getLevel(), prefix + text, r.getThrown());
            }
        };
    }

    @Override
    public String getName() { return meta.getName(); }

    @Override
    public PluginMeta getPluginMeta() { return meta; }

    @Override
    public File getDataFolder() { return dataFolder; }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public Server getServer() { return Bukkit.getServer(); }

    @Override
    public boolean isEnabled() { return enabled; }

    /** Stand-in: called by the plug-in manager. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override
    public void onEnable() {}

    @Override
    public void onDisable() {}

    public PluginCommand getCommand(String name) {
        Command c = Bukkit.getServer().getCommand(name);
        // Bukkit's getCommand lowercases the name and also tries the label prefixed with the
        // plug-in's name; this stub looks up the name exactly as given.
        return c instanceof PluginCommand pc && pc.getPlugin() == this ? pc : null;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) { return null; }

    public InputStream getResource(String name) { return getClass().getClassLoader().getResourceAsStream(name); }

    /** Copies config.yml from the plug-in's jar unless the data folder has one. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            // A jar without config.yml returns silently here, whereas Bukkit's saveDefaultConfig
            // throws IllegalArgumentException through saveResource.
            if (in == null) return;
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Loads config.yml from the data folder, with the jar's config.yml as defaults. */
    public void reloadConfig() {
        YamlConfiguration c = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream in = getResource("config.yml")) {
            if (in != null)
                c.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            logger.severe("Could not read the default config.yml: " + e);
        }
        config = c;
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }
}
