/*
 * Holds one bore type's settings as a package-private value object. It covers the bore and markup
 * blocks, dig speed and area, head item text and texture, block-breaking flags, GUI and barrel
 * layout, particles, hologram text and offsets, the dig depth limit and the break sound. Every
 * field is final and set once by the positional constructor. The head lore list and the GUI item
 * map are kept as the same references that were passed in and are returned as they are, so changes
 * to them through a caller also change this config.
 */
package ua.dralatia.akrbores;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;

class BoreConfig {
    private final String id;
    private final Material boreBlock;
    private final Material markupBlock;
    private final int digSpeed;
    private final String headTexture;
    private final String headDisplayName;
    private final List<String> headLore;
    private final boolean breakBedrock;
    private final boolean breakBarrier;
    private final boolean breakCommandBlock;
    private final String guiTitle;
    private final int guiSize;
    /**
     * Keys are GUI slot numbers paired with the item shown in that slot.
     */
    private final Map<Integer, BoreGuiItem> guiItems;
    private final String drillTexture;
    private final double standHeightOffset;
    private final int digAreaX;
    private final int digAreaY;
    private final int digAreaZ;
    private final int markupSizeX;
    private final int markupSizeZ;
    private final String centerParticle;
    private final String standParticle;
    private final int particleDensity;
    private final float particleSpeed;
    private final String progressText;
    private final String blocksText;
    private final double progressHologramYOffset;
    private final double blocksHologramYOffset;
    private final int barrelSize;
    private final int particleCount;
    private final String barrelTitle;
    private final int maxDigY;
    private final String breakSound;

    /**
     * All 33 values are positional and many neighbours share a type: several ints, doubles,
     * Strings and booleans sit side by side. Swapping two of the same type still compiles, so
     * callers must keep exactly this order.
     */
    public BoreConfig(String id, Material boreBlock, Material markupBlock, int digSpeed,
                      String headTexture, String headDisplayName, List<String> headLore,
                      boolean breakBedrock, boolean breakBarrier, boolean breakCommandBlock,
                      String guiTitle, int guiSize, Map<Integer, BoreGuiItem> guiItems,
                      String drillTexture, double standHeightOffset,
                      int digAreaX, int digAreaY, int digAreaZ, int markupSizeX, int markupSizeZ,
                      String centerParticle, String standParticle, int particleDensity, float particleSpeed,
                      String progressText, String blocksText, double progressHologramYOffset, double blocksHologramYOffset,
                      int barrelSize, int particleCount, String barrelTitle, int maxDigY, String breakSound) {
        this.id = id;
        this.boreBlock = boreBlock;
        this.markupBlock = markupBlock;
        this.digSpeed = digSpeed;
        this.headTexture = headTexture;
        this.headDisplayName = headDisplayName;
        // Stores the given list and map references without copying them, so a caller that keeps
        // the original collections can still change this config.
        this.headLore = headLore;
        this.breakBedrock = breakBedrock;
        this.breakBarrier = breakBarrier;
        this.breakCommandBlock = breakCommandBlock;
        this.guiTitle = guiTitle;
        this.guiSize = guiSize;
        this.guiItems = guiItems;
        this.drillTexture = drillTexture;
        this.standHeightOffset = standHeightOffset;
        this.digAreaX = digAreaX;
        this.digAreaY = digAreaY;
        this.digAreaZ = digAreaZ;
        this.markupSizeX = markupSizeX;
        this.markupSizeZ = markupSizeZ;
        this.centerParticle = centerParticle;
        this.standParticle = standParticle;
        this.particleDensity = particleDensity;
        this.particleSpeed = particleSpeed;
        this.progressText = progressText;
        this.blocksText = blocksText;
        this.progressHologramYOffset = progressHologramYOffset;
        this.blocksHologramYOffset = blocksHologramYOffset;
        this.barrelSize = barrelSize;
        this.particleCount = particleCount;
        this.barrelTitle = barrelTitle;
        this.maxDigY = maxDigY;
        this.breakSound = breakSound;
    }

    public String getId() { return id; }
    public Material getBoreBlock() { return boreBlock; }
    public Material getMarkupBlock() { return markupBlock; }
    public int getDigSpeed() { return digSpeed; }
    public String getHeadTexture() { return headTexture; }
    public String getHeadDisplayName() { return headDisplayName; }
    public List<String> getHeadLore() { return headLore; }
    public boolean isBreakBedrock() { return breakBedrock; }
    public boolean isBreakBarrier() { return breakBarrier; }
    public boolean isBreakCommandBlock() { return breakCommandBlock; }
    public String getGuiTitle() { return guiTitle; }
    public int getGuiSize() { return guiSize; }
    public Map<Integer, BoreGuiItem> getGuiItems() { return guiItems; }
    /**
     * Scans the slot map's values in the map's own iteration order and returns the first item
     * whose material matches, or null when none does. If two slots use the same material, which
     * one is returned depends on that order, and the slot number is not part of the result.
     */
    public BoreGuiItem getGuiItem(Material material) {
        // A null value in the map would throw here, so the map must hold only non-null items.
        for (BoreGuiItem item : guiItems.values()) {
            if (item.getMaterial() == material) return item;
        }
        return null;
    }
    public String getDrillTexture() { return drillTexture; }
    public double getStandHeightOffset() { return standHeightOffset; }
    public int getDigAreaX() { return digAreaX; }
    public int getDigAreaY() { return digAreaY; }
    public int getDigAreaZ() { return digAreaZ; }
    public int getMarkupSizeX() { return markupSizeX; }
    public int getMarkupSizeZ() { return markupSizeZ; }
    public String getCenterParticle() { return centerParticle; }
    public String getStandParticle() { return standParticle; }
    public int getParticleDensity() { return particleDensity; }
    /**
     * The speed is the only float setting, unlike the double offsets, and it is returned exactly
     * as the constructor received it.
     */
    public float getParticleSpeed() { return particleSpeed; }
    public String getProgressText() { return progressText; }
    public String getBlocksText() { return blocksText; }
    public double getProgressHologramYOffset() { return progressHologramYOffset; }
    public double getBlocksHologramYOffset() { return blocksHologramYOffset; }
    /**
     * Returned as given. The constructor does not check that sizes fit any inventory shape, so
     * that check, if any, falls to whoever builds this object or uses the value.
     */
    public int getBarrelSize() { return barrelSize; }
    public int getParticleCount() { return particleCount; }
    public String getBarrelTitle() { return barrelTitle; }
    public int getMaxDigY() { return maxDigY; }
    public String getBreakSound() { return breakSound; }
}
