// Stand-in for WorldGuard/WorldEdit, written for this project (see README).
package com.sk89q.worldedit.bukkit;

import org.bukkit.Location;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

public final class BukkitAdapter {
    private BukkitAdapter() { }

    public static World adapt(org.bukkit.World world) { return new World(world); }

    public static BlockVector3 asBlockVector(Location location) {
        return new BlockVector3(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }
}
