// Stand-in for the Bukkit API, written for this project (see README).
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public synchronized BukkitTask runTask(Plugin plugin) { return task = Bukkit.getServer().schedule(plugin, this, 0, -1); }
    public synchronized BukkitTask runTaskLater(Plugin plugin, long delay) { return task = Bukkit.getServer().schedule(plugin, this, delay, -1); }
    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) { return task = Bukkit.getServer().schedule(plugin, this, delay, period); }
    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin) { return task = Bukkit.getServer().async(plugin, this); }

    public synchronized void cancel() {
        // Nothing happens before scheduling, unlike Bukkit, which throws IllegalStateException.
        if (task != null) task.cancel();
    }
}
