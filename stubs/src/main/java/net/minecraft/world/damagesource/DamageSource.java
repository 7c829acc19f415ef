// Stand-in for the game's DamageSource: what hurt an entity, and who.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity causingEntity;
    private final Entity directEntity;

    public DamageSource(String msgId, Entity causingEntity, Entity directEntity) {
        this.msgId = msgId;
        this.causingEntity = causingEntity;
        this.directEntity = directEntity;
    }

    public String getMsgId() {
        return msgId;
    }

    /** Who is to blame, e.g. the skeleton that shot. */
    public Entity getEntity() {
        return causingEntity;
    }

    /** What struck, e.g. the arrow. */
    public Entity getDirectEntity() {
        return directEntity;
    }
}
