// Stand-in for Minecraft's ClientLevel: only what ItemBeacon and the launcher call.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.Entity;

/** The client's world: its entities by id, in the order they were added, and the game time in ticks. */
public class ClientLevel {
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private long gameTime;

    public void addEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    /** Marks the entity removed and drops it; false when no entity has that id. */
    public boolean removeEntity(int id) {
        Entity entity = entities.remove(id);
        if (entity != null) {
            entity.discard();
        }
        return entity != null;
    }

    /** A read-only view of the entities, including any discarded since the last tick. */
    public Iterable<Entity> entitiesForRendering() {
        return Collections.unmodifiableCollection(entities.values());
    }

    public long getGameTime() {
        return gameTime;
    }

    /** One game tick: drops discarded entities, ticks the others and advances the game time. */
    public void tick() {
        entities.values().removeIf(Entity::isRemoved);
        List<Entity> ticking = new ArrayList<>(entities.values());
        for (Entity entity : ticking) {
            entity.tick();
        }
        gameTime++;
    }
}
