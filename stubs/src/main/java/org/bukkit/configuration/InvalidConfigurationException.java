// Stand-in for the Paper API type org.bukkit.configuration.InvalidConfigurationException (GalteVik's stand-in server, not Paper).
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
