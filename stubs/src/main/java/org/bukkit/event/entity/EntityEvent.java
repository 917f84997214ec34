// Stand-in for the Paper API type org.bukkit.event.entity.EntityEvent (GalteVik's stand-in server, not Paper).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public abstract class EntityEvent extends Event {
    protected Entity entity;

    public EntityEvent(Entity what) { this.entity = what; }

    public Entity getEntity() { return entity; }
}
