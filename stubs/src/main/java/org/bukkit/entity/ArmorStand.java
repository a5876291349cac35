// Stand-in for the Bukkit API, written for this project (see README).
// The flags below change nothing in a world that has no physics.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class ArmorStand extends Entity {
    public ArmorStand(Location location) { super(EntityType.ARMOR_STAND, location); }

    public void setInvisible(boolean invisible) { }
    public void setGravity(boolean gravity) { }
    public void setInvulnerable(boolean invulnerable) { }
    public void setMarker(boolean marker) { }
    public void setRemoveWhenFarAway(boolean remove) { }
    public void setCanPickupItems(boolean pickup) { }
    public void setHelmet(ItemStack helmet) { item = helmet == null ? null : helmet.clone(); }
}
