// Stand-in for the Bukkit API, written for this project (see README).
// A flat world: bedrock at y 0, stone up to 59, dirt up to 62, grass at 63, air above.
package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final Map<List<Integer>, Material> changed = new HashMap<>();
    public final List<Entity> entities = new CopyOnWriteArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location location) { return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ()); }

    public Material getType(int x, int y, int z) {
        Material type = changed.get(List.of(x, y, z));
        if (type != null) return type;
        if (y == 0) return Material.BEDROCK;
        if (y > 0 && y < 60) return Material.STONE;
        if (y >= 60 && y < 63) return Material.DIRT;
        return y == 63 ? Material.GRASS_BLOCK : Material.AIR;
    }

    public void setType(int x, int y, int z, Material type) { changed.put(List.of(x, y, z), type); }

    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity = type == EntityType.ARMOR_STAND ? new ArmorStand(location) : new Entity(type, location);
        entities.add(entity);
        return entity;
    }

    public Entity dropItemNaturally(Location location, ItemStack item) {
        Entity entity = spawnEntity(location, EntityType.DROPPED_ITEM);
        entity.item = item.clone();
        return entity;
    }

    /**
     * Particles, sounds and forced chunk loading do nothing in this stub; on a server these show
     * particles, play a sound to nearby players and keep the chunk loaded.
     */
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) { }
    public void playSound(Location location, Sound sound, float volume, float pitch) { }
    public void setChunkForceLoaded(int x, int z, boolean forced) { }
}
