// Stand-in for the base mod's player variables: the capability each player carries, and the base
// mod's own listeners for it.
package net.mcreator.tvdu.network;

import java.lang.reflect.Field;

import net.mcreator.tvdu.procedures.NatureIsCreatingAPlayerProcedure;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tvdu", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TvduModVariables {

    public static final Capability<PlayerVariables> PLAYER_VARIABLES = new Capability<>(PlayerVariables::new);

    private TvduModVariables() {
    }

    /**
     * A recreated player keeps the variables of the entity it replaces.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) throws IllegalAccessException {
        PlayerVariables original = event.getOriginal().getCapability(PLAYER_VARIABLES).orElse(new PlayerVariables());
        PlayerVariables clone = event.getEntity().getCapability(PLAYER_VARIABLES).orElse(new PlayerVariables());
        for (Field field : PlayerVariables.class.getFields()) {
            field.set(clone, field.get(original));
        }
        clone.markSyncDirty();
    }

    /**
     * The first-join roll, for a player not started yet.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        NatureIsCreatingAPlayerProcedure.execute(event.getEntity());
    }

    public static class PlayerVariables {
        public boolean started = false;
        public double age = 0.0D;
        public double agetimer = 0.0D;
        public double witch = 0.0D;
        public double werewolf = 0.0D;
        public double vampire = 0.0D;
        public double psychic = 0.0D;
        public double bloodline = 0.0D;
        public double magicmax = 0.0D;
        public double magiccurrent = 0.0D;
        public double energymax = 0.0D;
        public double energycurrent = 0.0D;
        public double magicregen = 0.0D;
        public double hp = 0.0D;
        public double dmg = 0.0D;
        public double arm = 0.0D;
        public double speed = 0.0D;
        public double furcolour = 0.0D;
        public double venomtype = 0.0D;
        public double fangtype = 0.0D;
        public double witchlevel = 0.0D;
        public double witchleveldark = 0.0D;
        public double witchleveltraditional = 0.0D;
        public double witchlevelancestral = 0.0D;
        public double witchlevelspirit = 0.0D;
        public double witchlevelsacrificial = 0.0D;
        public boolean twin = false;
        public boolean muse = false;
        public boolean doppelganger = false;
        public boolean firstborn = false;
        public boolean potentmagic = false;
        public boolean phoenix = false;
        public boolean siren = false;
        public boolean rulerofhell = false;
        public boolean vampirespeed = false;
        private boolean syncDirty = false;

        /**
         * In the game this sends the variables to the client; here it records that a sync is due.
         */
        public void markSyncDirty() {
            syncDirty = true;
        }
    }
}
