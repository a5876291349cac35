// Stand-in for the Bukkit API, written for this project (see README).
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class PlayerInteractAtEntityEvent extends Event {
    private final Entity clicked;

    public PlayerInteractAtEntityEvent(Entity clicked) {
        this.clicked = clicked;
    }

    public Entity getRightClicked() { return clicked; }
}
