// Stand-in for the Paper API type org.bukkit.event.Event (GalteVik's stand-in server, not Paper).
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }

    public abstract HandlerList getHandlers();

    /** Stand-in: fires this event through the server's plug-in manager; true if not cancelled. */
    public boolean callEvent() {
        org.bukkit.Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable c) || !c.isCancelled();
    }
}
