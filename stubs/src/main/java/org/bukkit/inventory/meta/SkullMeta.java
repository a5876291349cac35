// Stand-in for the Bukkit API, written for this project (see README).
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.profile.PlayerProfile;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

public class SkullMeta extends ItemMeta {
    // Set by the plugin through reflection, as on the server.
    private GameProfile profile;
    private PlayerProfile ownerProfile;

    public void setOwnerProfile(PlayerProfile profile) { ownerProfile = profile; }

    private String textures() {
        Property textures = profile == null ? null : profile.getProperties().get("textures");
        return textures == null ? null : textures.getValue();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(((SkullMeta) o).textures(), textures()) && ((SkullMeta) o).ownerProfile == ownerProfile;
    }

    @Override
    public int hashCode() { return super.hashCode(); }

    @Override
    public String toString() { return super.toString() + (textures() == null ? "" : " textured"); }
}
