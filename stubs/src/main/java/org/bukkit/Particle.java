// Stand-in for the Bukkit API, written for this project (see README). Particles are a renderer's work: none is drawn.
package org.bukkit;

public enum Particle { FLAME, SMOKE_NORMAL }
