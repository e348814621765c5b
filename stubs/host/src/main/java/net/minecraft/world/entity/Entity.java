// Stand-in for Minecraft's Entity: only what ItemBeacon and the launcher call.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An entity with a unique id, a random UUID, a position and the position of the previous tick.
 * Its box is centred on x/z and rises from y by the entity's height.
 */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final int id = ENTITY_COUNTER.incrementAndGet();
    private final double width;
    private final double height;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private double xo;
    private double yo;
    private double zo;
    private boolean removed;

    protected Entity(double width, double height, double x, double y, double z) {
        this.width = width;
        this.height = height;
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Marks the entity removed; its level drops it on the next tick. */
    public void discard() {
        removed = true;
    }

    /** Moves the entity; the previous tick's position stays, so getPosition interpolates towards the new one. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Called once per game tick: the current position becomes the previous one. */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    /** The position between the previous tick (0) and the current one (1). */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick);
    }

    public double distanceToSqr(Vec3 point) {
        return position().distanceToSqr(point);
    }

    public AABB getBoundingBox() {
        double half = width / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }
}
