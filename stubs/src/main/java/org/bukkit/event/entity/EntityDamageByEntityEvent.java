// Stand-in for the Bukkit API, written for this project (see README).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    public EntityDamageByEntityEvent(Entity entity) {
        super(entity, DamageCause.ENTITY_ATTACK);
    }
}
