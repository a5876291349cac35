// Stand-in for the Bukkit API, written for this project (see README).
package org.bukkit.event.block;

public enum Action { RIGHT_CLICK_BLOCK, RIGHT_CLICK_AIR }
