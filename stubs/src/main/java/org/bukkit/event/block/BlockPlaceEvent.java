// Stand-in for the Bukkit API.
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class BlockPlaceEvent extends Event {

    private final Player player;

    /**
     * Carries only the player, with no block or item.
     */
    public BlockPlaceEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
