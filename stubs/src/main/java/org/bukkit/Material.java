// Stand-in for the Bukkit API, written for this project (see README).
package org.bukkit;

public enum Material {
    AIR, STONE, GRASS_BLOCK, DIRT, COBBLESTONE, OAK_PLANKS, BEDROCK, SAND, GRAVEL, GLASS, TNT, FURNACE, BARREL,
    BARRIER, COMMAND_BLOCK, EMERALD_BLOCK, REDSTONE_BLOCK, PLAYER_HEAD;

    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isAir() { return this == AIR; }
}
