// Stand-in for the Bukkit API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityDamageEvent extends Event {

    /**
     * Only two causes, where Bukkit's enum has many.
     */
    public enum DamageCause {
        ENTITY_ATTACK, FALL
    }

    private final Entity entity;
    private final DamageCause cause;
    private final double finalDamage;

    public EntityDamageEvent(Entity entity, DamageCause cause, double finalDamage) {
        this.entity = entity;
        this.cause = cause;
        this.finalDamage = finalDamage;
    }

    public Entity getEntity() { return entity; }

    public DamageCause getCause() { return cause; }

    public double getFinalDamage() { return finalDamage; }
}
