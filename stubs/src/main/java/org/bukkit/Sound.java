// Stand-in for the Bukkit API, written for this project (see README). Sounds are a speaker's work: none is played.
package org.bukkit;

public enum Sound { BLOCK_STONE_BREAK }
