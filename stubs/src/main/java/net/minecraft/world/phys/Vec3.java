// Stand-in for the game's Vec3: a point or direction in the world.
package net.minecraft.world.phys;

public class Vec3 {
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 add(double dx, double dy, double dz) {
        return new Vec3(x + dx, y + dy, z + dz);
    }

    public Vec3 subtract(Vec3 other) {
        return new Vec3(x - other.x, y - other.y, z - other.z);
    }

    public Vec3 scale(double factor) {
        return new Vec3(x * factor, y * factor, z * factor);
    }

    public double dot(Vec3 other) {
        return x * other.x + y * other.y + z * other.z;
    }

    public double lengthSqr() {
        return dot(this);
    }

    public double length() {
        return Math.sqrt(lengthSqr());
    }

    /** The unit vector; a (near) zero vector stays zero. */
    public Vec3 normalize() {
        double length = length();
        return length < 1.0E-5 ? new Vec3(0, 0, 0) : scale(1 / length);
    }

    @Override
    public String toString() {
        // Rounds to two decimals, e.g. "(1.00, 64.50, -3.25)"; the game's Vec3 prints each
        // coordinate in full.
        return String.format(java.util.Locale.ROOT, "(%.2f, %.2f, %.2f)", x, y, z);
    }
}
