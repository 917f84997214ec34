// Stand-in for the Paper API type org.bukkit.configuration.ConfigurationSection (GalteVik's stand-in server, not Paper).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section of a YAML tree: its keys in order, dotted paths into sub-sections, and the matching section of the
 * defaults (if any) for values it lacks.
 */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected ConfigurationSection defaults;

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s)
                for (String k : s.getKeys(true)) keys.add(e.getKey() + "." + k);
        }
        return keys;
    }

    public boolean contains(String path) { return get(path) != null; }

    private Object getOwn(String path) {
        ConfigurationSection s = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(s.map.get(parts[i]) instanceof ConfigurationSection next)) return null;
            s = next;
        }
        return s.map.get(parts[parts.length - 1]);
    }

    /**
     * An empty path looks up the key "" here, whereas Bukkit's get returns the section itself.
     */
    public Object get(String path) {
        Object v = getOwn(path);
        return v != null || defaults == null ? v : defaults.get(path);
    }

    public Object get(String path, Object def) {
        Object v = get(path);
        return v != null ? v : def;
    }

    /** Sets a value (a Map becomes a section); null removes the key. */
    public void set(String path, Object value) {
        ConfigurationSection s = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(s.map.get(parts[i]) instanceof ConfigurationSection)) {
                if (value == null) return;
                s.map.put(parts[i], new ConfigurationSection());
            }
            s = (ConfigurationSection) s.map.get(parts[i]);
        }
        String key = parts[parts.length - 1];
        if (value == null) s.map.remove(key);
        else s.map.put(key, wrap(value));
    }

    protected static Object wrap(Object value) {
        if (!(value instanceof Map<?, ?> m)) return value;
        ConfigurationSection s = new ConfigurationSection();
        m.forEach((k, v) -> s.map.put(String.valueOf(k), wrap(v)));
        return s;
    }

    /** The plain map/list tree of this section (for saving). */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return out;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object v = getOwn(path);
        if (v instanceof ConfigurationSection s) {
            if (s.defaults == null && defaults != null
                    && defaults.getConfigurationSection(path) instanceof ConfigurationSection d) s.defaults = d;
            return s;
        }
        // When only the defaults have a section at path, this returns that defaults section
        // itself; Bukkit instead creates an empty section at path in this configuration.
        return v == null && defaults != null ? defaults.getConfigurationSection(path) : null;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path);
        return v != null && !(v instanceof ConfigurationSection) ? v.toString() : def;
    }

    public int getInt(String path) { return getInt(path, 0); }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    public long getLong(String path) { return getLong(path, 0); }

    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }

    public double getDouble(String path) { return getDouble(path, 0); }

    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    public boolean getBoolean(String path) { return getBoolean(path, false); }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        // Any non-null element that is not a map becomes its toString here, nested lists included;
        // Bukkit keeps only strings and primitive wrappers.
        if (getList(path) instanceof List<?> l) for (Object o : l) if (o != null && !(o instanceof Map)) out.add(o.toString());
        return out;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        if (getList(path) instanceof List<?> l)
            for (Object o : l) {
                // Strings are trimmed before parsing here, unlike Bukkit, and Character elements
                // are skipped where Bukkit adds their char code.
                if (o instanceof Number n) out.add(n.intValue());
                else if (o instanceof String s) try { out.add(Integer.valueOf(s.trim())); } catch (NumberFormatException ignored) {}
            }
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (getList(path) instanceof List<?> l) for (Object o : l) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }
}
