// Stand-in for WorldGuard/WorldEdit, written for this project (see README).
package com.sk89q.worldguard.protection.managers;

import java.util.HashMap;
import java.util.Map;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.ApplicableRegionSet;

/** Named cuboid regions, each given by two opposite corners. */
public class RegionManager {
    private final Map<String, int[]> regions = new HashMap<>();

    public void addRegion(String name, int[] corners) { regions.put(name, corners); }

    public ApplicableRegionSet getApplicableRegions(BlockVector3 point) {
        int count = 0;
        for (int[] c : regions.values()) {
            if (between(point.x(), c[0], c[3]) && between(point.y(), c[1], c[4]) && between(point.z(), c[2], c[5])) count++;
        }
        return new ApplicableRegionSet(count);
    }

    private static boolean between(int value, int a, int b) { return value >= Math.min(a, b) && value <= Math.max(a, b); }
}
