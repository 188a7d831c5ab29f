// Stand-in for the Bukkit API: a player whose state the stand-in server's console lines set.
package org.bukkit.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.util.Vector;

public class Player extends CommandSender implements Entity {

    public Location location = new Location(0, 64, 0, 0);
    public boolean onGround = true;
    public boolean flying;
    public boolean allowFlight;
    public boolean insideVehicle;
    public boolean online = true;
    public GameMode gameMode = GameMode.SURVIVAL;
    public Vector velocity = new Vector(0, 0, 0);

    public Player(String name, Set<String> permissions, PrintStream out) {
        super(name, permissions, out);
    }

    /** The same for every join under one name, as an account's id is. */
    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(getName().getBytes(StandardCharsets.UTF_8)); }

    @Override
    public void sendMessage(String message) {
        // Prints on the server's output, not to a client as Bukkit does.
        super.sendMessage("[" + getName() + "] " + message);
    }

    public Location getLocation() { return location; }

    public boolean isOnGround() { return onGround; }

    public boolean isFlying() { return flying; }

    public boolean getAllowFlight() { return allowFlight; }

    /**
     * Turning flight off leaves flying set here; Bukkit's setAllowFlight(false) also ends flight.
     */
    public void setAllowFlight(boolean allowFlight) { this.allowFlight = allowFlight; }

    public boolean isInsideVehicle() { return insideVehicle; }

    public boolean isOnline() { return online; }

    public GameMode getGameMode() { return gameMode; }

    public Vector getVelocity() { return velocity; }
}
