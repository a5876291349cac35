// Stand-in for WorldGuard/WorldEdit, written for this project (see README).
package com.sk89q.worldedit.world;

public class World {
    public final org.bukkit.World world;

    public World(org.bukkit.World world) { this.world = world; }
}
