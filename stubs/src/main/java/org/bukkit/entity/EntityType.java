// Stand-in for the Bukkit API, written for this project (see README).
package org.bukkit.entity;

public enum EntityType { ARMOR_STAND, DROPPED_ITEM, PLAYER }
