// Stand-in for the base mod's NatureIsCreatingAPlayerProcedure: the first-join roll of a native
// species and a bloodline, for a player not started yet.
package net.mcreator.tvdu.procedures;

import java.util.Random;

import net.mcreator.tvdu.network.TvduModVariables;
import net.minecraft.world.entity.Entity;

public final class NatureIsCreatingAPlayerProcedure {

    private static final Random RANDOM = new Random();

    private NatureIsCreatingAPlayerProcedure() {
    }

    public static void execute(Entity entity) {
        if (entity == null) {
            return;
        }
        TvduModVariables.PlayerVariables variables = entity.getCapability(TvduModVariables.PLAYER_VARIABLES)
                .orElse(new TvduModVariables.PlayerVariables());
        if (variables.started) {
            return;
        }
        // Witch, Loophole Witch, Siphoner, Untriggered-Wolf, Werewolf or Psychic, with equal odds.
        switch (RANDOM.nextInt(6)) {
            case 0 -> variables.witch = 1.0D;
            case 1 -> variables.witch = 2.0D;
            case 2 -> variables.witch = 3.0D;
            case 3 -> variables.werewolf = 1.0D;
            case 4 -> variables.werewolf = 2.0D;
            default -> variables.psychic = 1.0D;
        }
        // Bloodline 1 is Unknown, half of all rolls; 2 to 12 are the named bloodlines.
        variables.bloodline = RANDOM.nextBoolean() ? 1.0D : 2.0D + RANDOM.nextInt(11);
        variables.started = true;
        variables.markSyncDirty();
    }
}
