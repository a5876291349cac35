/*
 * Keeps bore structures from being destroyed by explosions. The two explode handlers strip
 * protected blocks from the event's block list using isProtectedBlock, which asks BoreManager
 * about bore positions, markup blocks and barrels registered as bore storage. The damage handler
 * cancels explosion damage only to armor stands that BoreManager holds as drill stands or progress
 * holograms.
 */
package ua.dralatia.akrbores;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;

public class ExplosionProtectionHandler implements Listener {
    private final BoreManager boreManager;

    public ExplosionProtectionHandler(BoreManager boreManager) {
        this.boreManager = boreManager;
    }

    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        // removeIf edits the event's own list, so the removed blocks stay in place while the rest
        // of the explosion goes ahead.
        event.blockList().removeIf(this::isProtectedBlock);
    }

    @EventHandler
    public void onBlockExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(this::isProtectedBlock);
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        // Damage from any other cause is left untouched, so drill and hologram stands can still
        // take it.
        if (event.getCause() != EntityDamageEvent.DamageCause.BLOCK_EXPLOSION && event.getCause() != EntityDamageEvent.DamageCause.ENTITY_EXPLOSION) {
            return;
        }

        if (!(event.getEntity() instanceof ArmorStand)) {
            return;
        }

        ArmorStand stand = (ArmorStand) event.getEntity();
        if (boreManager.getDrillStands().containsValue(stand)) {
            event.setCancelled(true);
            return;
        }

        // Each bore has its own map of hologram stands, so every inner map is searched.
        for (Map<String, ArmorStand> holograms : boreManager.getProgressStands().values()) {
            if (holograms.containsValue(stand)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    private boolean isProtectedBlock(Block block) {
        Location loc = block.getLocation();
        if (boreManager.boreLocations.containsKey(loc)) {
            return true;
        }
        if (boreManager.isMarkupBlock(loc)) {
            return true;
        }
        // The type test comes first, so the storage lookup runs only for barrels.
        if (block.getType() == Material.BARREL && boreManager.getStorageManager().getBoreLocationByBarrel(loc) != null) {
            return true;
        }
        return false;
    }
}
