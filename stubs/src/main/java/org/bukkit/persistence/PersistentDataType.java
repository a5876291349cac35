// Stand-in for the Bukkit API, written for this project (see README).
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PersistentDataType<>() { };
    PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>() { };
}
