// Stand-in for WorldGuard/WorldEdit, written for this project (see README).
package com.sk89q.worldguard.protection.regions;

import java.util.Map;
import java.util.WeakHashMap;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;

/** One region manager for each world of a running server. */
public class RegionContainer {
    private final Map<org.bukkit.World, RegionManager> managers = new WeakHashMap<>();

    public synchronized RegionManager get(World world) { return managers.computeIfAbsent(world.world, w -> new RegionManager()); }
}
