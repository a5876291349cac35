// Stand-in for WorldGuard/WorldEdit, written for this project (see README).
package com.sk89q.worldedit.math;

public record BlockVector3(int x, int y, int z) { }
