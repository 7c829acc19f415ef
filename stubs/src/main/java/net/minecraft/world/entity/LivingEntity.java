// Stand-in for the game's LivingEntity: an entity with health that can be hurt and die.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private float health;
    private final float maxHealth;
    private DamageSource lastDamageSource;
    /** Ticks since death; the client keeps a dead creature for its 20-tick death animation. */
    public int deathTime;

    public LivingEntity(EntityType<?> type, Level level, float maxHealth) {
        super(type, level);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
    }

    public float getHealth() {
        return health;
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(maxHealth, health));
    }

    public boolean isDeadOrDying() {
        return health <= 0;
    }

    /** Takes damage from a source; the source is remembered as the last one. */
    public void hurt(DamageSource source, float amount) {
        // Takes the full amount on every call, without the game's armour or hurt cooldown.
        lastDamageSource = source;
        setHealth(health - amount);
    }

    public DamageSource getLastDamageSource() {
        return lastDamageSource;
    }
}
