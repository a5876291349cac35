/*
 * Digs the box below a bore one position per run, scanning along X, then Z, then stepping down one
 * Y layer, and turns each broken block into one item in the bore's barrel. When the barrel is full
 * it pauses and resumes once there is space. After the last layer it waits until the barrel is
 * emptied, then cancels the bore with return and stops itself. Each step also moves the drill
 * stand, refreshes the progress holograms and plays particles and the break sound.
 */
package ua.dralatia.akrbores;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class BoreTask extends BukkitRunnable {
    private final Location boreLocation;
    private final BoreManager boreManager;
    private final JavaPlugin plugin;
    private final int digSpeed;
    private final Player player;
    /**
     * Counts only blocks broken by this task, starting at zero; it drives the holograms and is
     * reported to BoreManager after each break.
     */
    private int blocksDestroyed = 0;
    /**
     * Example for the cursor start: a bore at x=100 with digAreaX 5 starts at 98 and covers
     * 98..102; with digAreaX 4 it covers 98..101.
     */
    private int currentX;
    private int currentY;
    private int currentZ;
    private final BoreConfig boreConfig;
    private boolean isFinished = false;
    private boolean isPaused = false;
    private boolean barrelFullMessageSent = false; // Флаг для отслеживания отправки сообщения о полной бочке

    public BoreTask(Location boreLoc, BoreManager boreManager, JavaPlugin plugin, int digSpeed, Player player) {
        this.boreLocation = boreLoc;
        this.boreManager = boreManager;
        this.plugin = plugin;
        this.digSpeed = digSpeed;
        this.player = player;
        this.boreConfig = boreManager.getConfigManager().getBoreConfigByLocation(boreLocation);
        this.currentX = boreLocation.getBlockX() - (boreConfig.getDigAreaX() / 2);
        // Digging starts one layer below the bore block.
        this.currentY = boreLocation.getBlock().getY() - 1;
        this.currentZ = boreLocation.getBlockZ() - (boreConfig.getDigAreaZ() / 2);
    }

    @Override
    public void run() {
        // While paused, each run only checks the barrel; the barrel-full message is sent at most
        // once per pause.
        if (isPaused) {
            if (boreManager.getStorageManager().isBarrelInventoryFull(boreLocation)) {
                if (!barrelFullMessageSent) {
                    player.sendMessage(boreManager.getConfigManager().getMessage("barrel-full"));
                    barrelFullMessageSent = true;
                }
                return;
            }
            isPaused = false;
            barrelFullMessageSent = false; // Сбрасываем флаг, если бочка перестала быть полной
        }

        // When finished, the task keeps running until the barrel is empty, then removes the bore
        // with return and cancels itself.
        if (isFinished) {
            if (boreManager.getStorageManager().isBarrelInventoryEmpty(boreLocation)) {
                boreManager.cancelBoreWithReturn(boreLocation, player);
                player.sendMessage(boreManager.getConfigManager().getMessage("barrel-empty"));
                cancel();
            }
            return;
        }

        if (boreConfig == null) {
            player.sendMessage(boreManager.getConfigManager().getMessage("bore-error"));
            boreManager.cancelBore(boreLocation, player);
            cancel();
            return;
        }

        int xStart = boreLocation.getBlockX() - (boreConfig.getDigAreaX() / 2);
        int xEnd = xStart + boreConfig.getDigAreaX();
        // Example: a bore at y=64 with digAreaY 10 gives yStart 54, so layers 63 down to 54 are
        // dug.
        int yStart = boreLocation.getBlockY() - boreConfig.getDigAreaY();
        int zStart = boreLocation.getBlockZ() - (boreConfig.getDigAreaZ() / 2);
        int zEnd = zStart + boreConfig.getDigAreaZ();

        // Checked before each break, so nothing is broken while the barrel is full.
        if (boreManager.getStorageManager().isBarrelInventoryFull(boreLocation)) {
            isPaused = true;
            player.sendMessage(boreManager.getConfigManager().getMessage("barrel-full"));
            barrelFullMessageSent = true;
            updateHolograms();
            return;
        }

        // Digging continues only while currentY is at or above both yStart and maxDigY, so the
        // higher of the two stops it first.
        if (currentY >= yStart && currentY >= boreConfig.getMaxDigY()) {
            Block block = boreLocation.getWorld().getBlockAt(currentX, currentY, currentZ);
            // Markup blocks are kept only on the top layer, on the box edge, and only while they
            // still have the markup material.
            boolean isMarkupBlock = block.getType() == boreConfig.getMarkupBlock() &&
                    currentY == boreLocation.getBlockY() - 1 &&
                    (currentX == xStart || currentX == xEnd - 1 ||
                            currentZ == zStart || currentZ == zEnd - 1);

            // Air, markup blocks and bedrock, barrier or command blocks (unless the config allows
            // them) are skipped, but the cursor still advances past them.
            if (!isMarkupBlock && block != null && !block.getType().isAir() && !(block.getType().equals(Material.BEDROCK) && !boreConfig.isBreakBedrock()) &&
                    !(block.getType().equals(Material.BARRIER) && !boreConfig.isBreakBarrier()) &&
                    !(block.getType().equals(Material.COMMAND_BLOCK) && !boreConfig.isBreakCommandBlock())) {
                // One item of the block's own material is stored, not its normal drops.
                ItemStack blockItem = new ItemStack(block.getType());
                // When storing fails, the block stays and the cursor does not move, so the same
                // block is retried after the pause.
                if (!boreManager.getStorageManager().addItemToBarrel(boreLocation, blockItem)) {
                    isPaused = true;
                    player.sendMessage(boreManager.getConfigManager().getMessage("barrel-full"));
                    barrelFullMessageSent = true;
                    updateHolograms();
                    return;
                }
                block.setType(Material.AIR);
                blocksDestroyed++;
                boreManager.updateBlocksDestroyed(boreLocation, blocksDestroyed);

                // An unknown sound name is ignored and the break still counts.
                try {
                    Sound sound = Sound.valueOf(boreConfig.getBreakSound());
                    boreLocation.getWorld().playSound(new Location(boreLocation.getWorld(), currentX + 0.5, currentY + 0.5, currentZ + 0.5),
                            sound, 1.0f, 1.0f);
                } catch (IllegalArgumentException e) {
                }
            }

            currentX++;
            // Example with xStart 98 and xEnd 103: x=102 becomes 103, wraps to 98 and moves Z on;
            // when Z also wraps, Y drops one layer.
            if (currentX >= xEnd) {
                currentX = xStart;
                currentZ++;
                if (currentZ >= zEnd) {
                    currentZ = zStart;
                    currentY--;
                }
            }

            updateDrillStandPosition();
            updateHolograms();
            spawnParticlesAtCurrentPosition();
            ArmorStand stand = boreManager.getDrillStands().get(boreLocation);
            if (stand != null) {
                boreManager.spawnStandParticles(stand, boreConfig);
            }
            boreManager.spawnCenterParticles(boreLocation, boreConfig);
        } else {
            // Reached once the cursor passes the lowest layer; later runs use the isFinished
            // branch.
            isFinished = true;
            player.sendMessage(boreManager.getConfigManager().getMessage("bore-finished"));
            updateHolograms();
        }
    }

    private void updateDrillStandPosition() {
        ArmorStand stand = boreManager.getDrillStands().get(boreLocation);
        if (stand != null) {
            Location newStandLocation = new Location(boreLocation.getWorld(),
                    currentX + 0.5,
                    currentY + 0.5 + boreConfig.getStandHeightOffset(),
                    currentZ + 0.5);
            stand.teleport(newStandLocation);
        }
    }

    private void spawnParticlesAtCurrentPosition() {
        try {
            // An unknown particle name is ignored, so no cursor particles appear.
            Particle particle = Particle.valueOf(boreConfig.getStandParticle());
            Location particleLoc = new Location(boreLocation.getWorld(), currentX + 0.5, currentY + 0.5, currentZ + 0.5);
            for (int i = 0; i < boreConfig.getParticleDensity(); i++) {
                double offsetX = (Math.random() - 0.5) * 0.5;
                double offsetZ = (Math.random() - 0.5) * 0.5;
                boreLocation.getWorld().spawnParticle(particle, particleLoc.clone().add(offsetX, 0, offsetZ), boreConfig.getParticleCount(),
                        0, 0, 0, boreConfig.getParticleSpeed());
            }
        } catch (IllegalArgumentException e) {
        }
    }

    private void updateHolograms() {
        Map<String, ArmorStand> holograms = boreManager.getProgressStands().get(boreLocation);
        if (holograms == null) return;

        // The total counts the whole box, skipped and air positions included. Example: 5x10x5 =
        // 250 and 125 broken gives "50.00", so progress may stay below 100.
        long totalBlocks = (long) boreConfig.getDigAreaX() * boreConfig.getDigAreaY() * boreConfig.getDigAreaZ();
        double progress = ((double) blocksDestroyed / totalBlocks) * 100;

        ArmorStand progressHologram = holograms.get("progress");
        if (progressHologram != null) {
            String rawProgressText = boreConfig.getProgressText().replace("%progress-present%", String.format("%.2f", progress));
            String progressText = boreManager.getConfigManager().colorize(rawProgressText);
            progressHologram.setCustomName(progressText);
            progressHologram.setCustomNameVisible(true);
            // The hologram is moved back each update to a fixed offset above the bore.
            progressHologram.teleport(new Location(boreLocation.getWorld(), boreLocation.getX() + 0.5,
                    boreLocation.getY() + boreConfig.getProgressHologramYOffset(), boreLocation.getZ() + 0.5));
        }

        ArmorStand blocksHologram = holograms.get("blocks");
        if (blocksHologram != null) {
            String rawBlocksText = boreConfig.getBlocksText().replace("%blocks-destroyed%", String.valueOf(blocksDestroyed))
                    .replace("%region-blocks%", String.valueOf(totalBlocks));
            String blocksText = boreManager.getConfigManager().colorize(rawBlocksText);
            blocksHologram.setCustomName(blocksText);
            blocksHologram.setCustomNameVisible(true);
            blocksHologram.teleport(new Location(boreLocation.getWorld(), boreLocation.getX() + 0.5,
                    boreLocation.getY() + boreConfig.getBlocksHologramYOffset(), boreLocation.getZ() + 0.5));
        }
    }
}
