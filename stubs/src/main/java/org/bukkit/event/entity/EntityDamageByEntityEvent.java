// Stand-in for the Bukkit API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {

    private final Entity damager;

    /**
     * The final damage is taken as given, not computed from modifiers.
     */
    public EntityDamageByEntityEvent(Entity damager, Entity entity, DamageCause cause, double finalDamage) {
        super(entity, cause, finalDamage);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
