package ua.dralatia.akrbores;

import java.util.List;

import org.bukkit.Material;

/**
 * Holds one item of a bore's menu: what it shows and the action a click on it runs ("start-dig",
 * "cancel-digging" or "none").
 */
class BoreGuiItem {
    private final Material material;
    private final String displayName;
    private final List<String> lore;
    private final String action;

    public BoreGuiItem(Material material, String displayName, List<String> lore, String action) {
        this.material = material;
        this.displayName = displayName;
        this.lore = lore;
        this.action = action;
    }

    public Material getMaterial() { return material; }
    public String getDisplayName() { return displayName; }
    public List<String> getLore() { return lore; }
    public String getAction() { return action; }
}
