// Stand-in for the base mod's StartPlayerInformationProcedure: starts a player as a human.
package net.mcreator.tvdu.procedures;

import net.mcreator.tvdu.network.TvduModVariables;
import net.minecraft.world.entity.Entity;

public final class StartPlayerInformationProcedure {

    private StartPlayerInformationProcedure() {
    }

    public static void execute(Entity entity) {
        if (entity == null) {
            return;
        }
        TvduModVariables.PlayerVariables variables = entity.getCapability(TvduModVariables.PLAYER_VARIABLES)
                .orElse(new TvduModVariables.PlayerVariables());
        variables.started = true;
        variables.age = 16.0D;
        variables.agetimer = 0.0D;
        variables.markSyncDirty();
    }
}
