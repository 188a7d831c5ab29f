// Stand-in for the Bukkit API: a place and the pitch a player looks at.
package org.bukkit;

public class Location {

    private final double x;
    private final double y;
    private final double z;
    private final float pitch;

    public Location(double x, double y, double z, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.pitch = pitch;
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public float getPitch() { return pitch; }

    public double distance(Location other) {
        return Math.sqrt(Math.pow(x - other.x, 2) + Math.pow(y - other.y, 2) + Math.pow(z - other.z, 2));
    }
}
