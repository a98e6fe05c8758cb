// Stand-in for the game's Player: a living entity with a profile, whose chat is printed on the
// console.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {

    private final GameProfile gameProfile;

    public Player(Level level, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    /**
     * The actionBar flag is ignored here.
     */
    public void displayClientMessage(Component message, boolean actionBar) {
        System.out.println("[" + gameProfile.getName() + "'s chat] " + message.getString());
    }
}
