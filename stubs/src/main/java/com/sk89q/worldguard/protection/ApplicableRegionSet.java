// Stand-in for WorldGuard/WorldEdit, written for this project (see README).
package com.sk89q.worldguard.protection;

public class ApplicableRegionSet {
    private final int size;

    public ApplicableRegionSet(int size) { this.size = size; }

    public int size() { return size; }
}
