/*
 * Gives players whose species levels in an external mod's player variables are all zero a one-time
 * chance to "awaken", reading and writing those variables and procedures only through reflection.
 * A player can awaken in three ways: one roll on first reaching age 22, low-health damage after
 * that roll, or the /tvduawakening command. Every way ends in awaken, which picks a weighted
 * rarity tier and lets that tier's handler rewrite species levels, traits, rare genes and
 * bloodline. The result is kept under tvduhuman_* keys in the entity's persistent CompoundTag, and
 * the clone handler copies those keys onto the new player entity. A per-thread list carries the
 * DNA species names from the tier handler back to awaken, and most reflective failures are
 * swallowed so that missing fields or methods leave values unchanged.
 */
package com.jalleren.tvduhuman;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod("tvduhumanfirstjoin")
@Mod.EventBusSubscriber(modid = "tvduhumanfirstjoin", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TVDUHumanFirstJoin {

    /**
     * Class names resolved with Class.forName at each use. If a class is absent, the lookup throws
     * and the caller's catch ends that event or command quietly.
     */
    private static final String TVDU_VARIABLES = "net.mcreator.tvdu.network.TvduModVariables";
    private static final String START_PLAYER_INFORMATION = "net.mcreator.tvdu.procedures.StartPlayerInformationProcedure";
    private static final String NATURE_RANDOMIZER = "net.mcreator.tvdu.procedures.NatureIsCreatingAPlayerProcedure";

    /**
     * These chances are compared against RANDOM.nextDouble(): 0.30 is a 30% roll at age 22 and
     * 0.05 a 5% roll per qualifying hit. The threshold uses the same health units that getHealth
     * returns.
     */
    private static final double AGE_22_AWAKEN_CHANCE = 0.30D;
    private static final double LOW_HEALTH_AWAKEN_CHANCE = 0.05D;
    private static final double LOW_HEALTH_THRESHOLD = 8.0D;

    /**
     * Rarity tiers in the order rollRarity walks them. The weights add to 100, so each weight
     * reads directly as a percent; for example, Unique is 0.2%. awaken switches on these exact
     * names, so a renamed entry would reach the switch's default and change no profile.
     */
    private static final Rarity[] RARITIES = {
            new Rarity("Common", 50.0D),
            new Rarity("Uncommon", 25.0D),
            new Rarity("Rare", 12.0D),
            new Rarity("Epic", 7.0D),
            new Rarity("Legendary", 4.0D),
            new Rarity("Mythic", 1.8D),
            new Rarity("Unique", 0.2D)
    };

    /**
     * One shared generator for every roll in the class.
     */
    private static final Random RANDOM = new Random();
    /**
     * Per-thread scratch list. awaken clears it, the Rare to Unique handlers fill it through
     * storeDnaSpecies, and awaken then reads it to build the stored DNA string. Common and
     * Uncommon leave it empty, and awaken then derives the names from the live species levels.
     */
    private static final ThreadLocal<List<String>> LAST_DNA = ThreadLocal.withInitial(ArrayList::new);

    /**
     * Holds the same four trait names as TRAIT_FIELDS in another order. Only its length is read,
     * to grant every trait in applyUnique.
     */
    private static final String[] STANDARD_TRAITS = {"twin", "doppelganger", "firstborn", "muse"};
    /**
     * Boolean trait fields on the variables object. selectTraits clears them and then draws from
     * them.
     */
    private static final String[] TRAIT_FIELDS = {"twin", "muse", "doppelganger", "firstborn"};
    /**
     * Boolean rare-gene fields. applyRareStats rolls each one on its own, and applyUnique turns
     * all of them on.
     */
    private static final String[] RARE_GENE_FIELDS = {"potentmagic", "phoenix", "siren"};
    private static final String[] RANDOM_PROFILE_DOUBLES = {
            "witch", "werewolf", "vampire", "psychic",
            "witchlevel", "werewolflevel", "vampirelevel", "psychiclevel",
            "witchleveldark", "witchleveltraditional", "witchlevelancestral", "witchlevelspirit", "witchlevelsacrificial", "witchlevelvoodoo",
            "furcolour", "venomtype", "fangtype", "eyetype",
            "magicmax", "magiccurrent", "energymax", "energycurrent", "magicregen",
            "vampirebloodinsystem", "vampireintransition", "mboost",
            "hp", "dmg", "arm", "speed",
            "strength", "vampirespeed", "extralives", "immortalage"
    };

    /**
     * Relative bloodline weights, walked in insertion order by chooseBloodline; the LinkedHashMap
     * keeps that order fixed. The named weights sum to 3.45 and the total to 12.0, so with no
     * boost a named bloodline comes up 3.45 / 12.0 = 28.75% of the time. Each name here also needs
     * a case in bloodlineId, or it is stored as id 1.
     */
    private static final Map<String, Double> BLOODLINE_BASE_WEIGHTS = Collections.unmodifiableMap(new LinkedHashMap<>() {{
        put("Unknown", 8.55D);
        put("Labonair", 0.10D);
        put("Mikaelson", 0.20D);
        put("Bennett", 0.15D);
        put("Parker", 0.60D);
        put("Griffith", 0.35D);
        put("Claire", 0.40D);
        put("Petrova", 0.50D);
        put("Salvatore", 0.55D);
        put("Forbes", 0.60D);
    }});

    private static final String[] DEFAULT_RANDOMIZER_SPECIES = {
            "Witch", "Loophole Witch", "Siphoner", "Untriggered-Wolf", "Werewolf", "Psychic"
    };

    /**
     * The same 27 species names that grantRandomSpecies offers. applyUnique stores the whole list
     * as the DNA of a Unique awakening.
     */
    private static final String[] ALL_TVDU_SPECIES = {
            "Witch-Werewolf", "Witch", "Were-witch", "Loophole Witch", "Siphoner-Werewolf", "Siphoner",
            "Untriggered-Wolf", "Werewolf", "Enhanced-Werewolf", "Cursed-Werewolf", "Bound-Wolf",
            "Psychic", "Immortal", "Psychic-Immortal", "Siren", "Psychic-Ruler",
            "Vampire", "Hybrid", "Heretic", "Original", "Original-Hybrid", "Original-Heretic",
            "Tribrid", "Beast-Original", "Beast-Hybrid", "Beast-Heretic", "Beast-Tribrid"
    };

    /**
     * applyUnique joins these names with '|' into the tvduhuman_halliwell_perks key. The list
     * includes Hagen and Saltzman, which have no weight in BLOODLINE_BASE_WEIGHTS.
     */
    private static final String[] ALL_NATIVE_BLOODLINES = {
            "Unknown", "Labonair", "Mikaelson", "Hagen", "Bennett", "Parker",
            "Saltzman", "Griffith", "Claire", "Petrova", "Salvatore", "Forbes"
    };

    /**
     * Runs at HIGHEST priority, ahead of lower-priority listeners of the login event. If the
     * player's variables still have started == false, it calls the external start procedure.
     * Reflective and runtime errors are dropped, so a missing field or procedure leaves the player
     * as they were.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        Player entity = event.getEntity();
        if (entity == null) {
            return;
        }

        // Null means the capability or the external variables class is not available; the handler
        // then does nothing.
        Object variables = getTVDUPlayerVariables(entity);
        if (variables == null) {
            return;
        }

        try {
            // getField needs a public field named started, and getBoolean throws unless that field
            // is a primitive boolean. Either failure ends in the catch below.
            boolean started = variables.getClass().getField("started").getBoolean(variables);
            if (!started) {
                invokeStartPlayerInformation(entity);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Copies every tvduhuman_* key from the old player entity onto the new one made by the clone
     * event, so awakening status, rarity, DNA and Halliwell data survive the swap. The two boolean
     * keys are always written, so a missing key on the original becomes an explicit false on the
     * clone.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event == null) {
            return;
        }

        try {
            // CompoundAccess throws if no CompoundTag accessor is found. The catch below then
            // skips the whole copy.
            CompoundAccess original = new CompoundAccess(event.getOriginal());
            CompoundAccess cloned = new CompoundAccess(event.getEntity());
            cloned.putBoolean("tvduhuman_awakened", original.getBoolean("tvduhuman_awakened"));
            cloned.putBoolean("tvduhuman_age22_checked", original.getBoolean("tvduhuman_age22_checked"));

            // CompoundAccess.getString returns an empty string for a missing key or any failure.
            // Each string key is therefore written only when the original held a non-empty value;
            // otherwise the clone's own value stays in place.
            String bloodlineOverride = original.getString("tvduhuman_bloodline_override");
            if (!bloodlineOverride.isEmpty()) {
                cloned.putString("tvduhuman_bloodline_override", bloodlineOverride);
            }

            String awakenRarity = original.getString("tvduhuman_awaken_rarity");
            if (!awakenRarity.isEmpty()) {
                cloned.putString("tvduhuman_awaken_rarity", awakenRarity);
            }

            String dnaSpecies = original.getString("tvduhuman_dna_species");
            if (!dnaSpecies.isEmpty()) {
                cloned.putString("tvduhuman_dna_species", dnaSpecies);
            }

            String halliwellPerks = original.getString("tvduhuman_halliwell_perks");
            if (!halliwellPerks.isEmpty()) {
                cloned.putString("tvduhuman_halliwell_perks", halliwellPerks);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs only in the END phase, so each player tick is handled once rather than at both START
     * and END.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event == null || event.phase != TickEvent.Phase.END) {
            return;
        }

        Player player = event.player;
        // The roll and the tag writes happen on the logical server only. isClientSide returns
        // false when it cannot tell, so such a player is treated as server side.
        if (player == null || isClientSide(player)) {
            return;
        }

        Object variables = getTVDUPlayerVariables(player);
        // Only a player with every species level at zero can awaken. A non-human returns here
        // before the tag is read.
        if (variables == null || !isHuman(variables)) {
            return;
        }

        try {
            // A missing or non-numeric age field reads as 0, which never reaches 22.
            double age = getDouble(variables, "age");
            CompoundAccess access = new CompoundAccess(player);
            if (access.getBoolean("tvduhuman_awakened")) {
                return;
            }

            // The checked flag is set before the 30% roll, so each player gets exactly one age
            // roll, and a failed roll is never retried on later ticks. After that, only low-health
            // damage or the command can awaken them. For example, at age 22.0 a roll of 0.27
            // awakens, while a roll of 0.45 only records the check. A player who is already past
            // 22 gets the roll on their first tick.
            if (!access.getBoolean("tvduhuman_age22_checked") && age >= 22.0D) {
                access.putBoolean("tvduhuman_age22_checked", true);
                if (RANDOM.nextDouble() < AGE_22_AWAKEN_CHANCE) {
                    awaken(player, variables, false);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * A player can awaken from damage only after the age-22 check has run. Each damaging hit that
     * leaves health below 8 gives a 5% chance; the event comes before the hit is taken off, so its
     * amount is subtracted from the health the entity reports.
     */
    @SubscribeEvent
    public static void onPlayerDamaged(LivingDamageEvent event) {
        // Returns on the client, so the roll and the tag writes happen once, on the server side.
        if (event == null || event.getEntity() == null || isClientSide(event.getEntity())) {
            return;
        }

        LivingEntity entity = event.getEntity();
        // isPlayer checks only whether the class name contains "Player", so any living entity
        // whose class name includes that word passes.
        if (!isPlayer(entity)) {
            return;
        }

        Object variables = getTVDUPlayerVariables(entity);
        if (variables == null || !isHuman(variables)) {
            return;
        }

        try {
            CompoundAccess access = new CompoundAccess(entity);
            if (access.getBoolean("tvduhuman_awakened")) {
                return;
            }

            // Until the age-22 check has run, the damage route stays closed, even for a player far
            // below 8 health.
            if (!access.getBoolean("tvduhuman_age22_checked")) {
                return;
            }

            // Example: with health 10, a hit of 3 leaves 7, which is below 8, and a roll of 0.03 <
            // 0.05 then awakens. A hit of 2 leaves exactly 8, which does not qualify. The chance
            // roll happens only when the health test passes, since && short-circuits. Unreadable
            // health comes back as Double.MAX_VALUE and never qualifies.
            if (getHealth(entity) - event.getAmount() < LOW_HEALTH_THRESHOLD && RANDOM.nextDouble() < LOW_HEALTH_AWAKEN_CHANCE) {
                awaken(entity, variables, false);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Registers /tvduawakening <player>, where player is one word. It is either a name matched
     * case-insensitively against online players or the word "all". The command's result is the
     * number of players awakened.
     */
    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("tvduawakening");
        // Brigadier checks this requirement for each command source, so a source without
        // permission level 4 cannot use the command.
        root.requires(source -> hasPermission(source, 4));
        root.then(Commands.m_82129_("player", StringArgumentType.word())
                .executes(TVDUHumanFirstJoin::runAwakeningCommand));
        event.getDispatcher().register(root);
    }

    /**
     * Returns 0 when no server is found or no player matches. The word "all" is checked before any
     * name, so a player literally named "all" cannot be targeted alone.
     */
    private static int runAwakeningCommand(CommandContext<CommandSourceStack> ctx) {
        String target = StringArgumentType.getString(ctx, "player");
        Object server = findServer(ctx.getSource());
        if (server == null) {
            return 0;
        }

        List<Object> players = getOnlinePlayers(server);
        // With "all", only players that forceAwaken actually changed are counted; for example, 3
        // humans among 5 online players gives 3.
        if ("all".equalsIgnoreCase(target)) {
            int count = 0;
            for (Object player : players) {
                if (forceAwaken(player)) {
                    count++;
                }
            }
            return count;
        }

        // Stops at the first case-insensitive name match and awakens only that player.
        for (Object player : players) {
            if (target.equalsIgnoreCase(getPlayerName(player))) {
                return forceAwaken(player) ? 1 : 0;
            }
        }
        return 0;
    }

    /**
     * Returns true only when the player was human, not yet awakened, and awaken finished without
     * throwing. Unlike the tick and damage routes, it skips both the age check and the chance
     * roll.
     */
    private static boolean forceAwaken(Object entity) {
        Object variables = getTVDUPlayerVariables(entity);
        if (variables == null || !isHuman(variables)) {
            return false;
        }

        try {
            CompoundAccess access = new CompoundAccess(entity);
            if (access.getBoolean("tvduhuman_awakened")) {
                return false;
            }
            awaken(entity, variables, true);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Rolls a tier, lets that tier's handler rewrite the variables, then records the result in the
     * persistent tag and messages the player. If the handler throws, the exception leaves before
     * any tag write, so tvduhuman_awakened stays unset. The isHuman check repeats the callers'
     * check, so a direct call on a non-human does nothing.
     */
    private static void awaken(Object entity, Object variables, boolean command) throws Exception {
        if (!isHuman(variables)) {
            return;
        }

        Rarity rarity = rollRarity();
        // Cleared before the handler runs, so DNA names from an earlier awakening on this thread
        // cannot leak into this one.
        LAST_DNA.get().clear();

        // Each case must match a RARITIES name exactly. Common and Uncommon also receive the
        // entity because they run the external randomizer against it.
        switch (rarity.name) {
            case "Common":
                applyCommonOrUncommon(entity, variables, false);
                break;
            case "Uncommon":
                applyCommonOrUncommon(entity, variables, true);
                break;
            case "Rare":
                applyRare(variables);
                break;
            case "Epic":
                applyEpic(variables);
                break;
            case "Legendary":
                applyLegendary(variables);
                break;
            case "Mythic":
                applyMythic(variables);
                break;
            case "Unique":
                applyUnique(variables, entity);
                break;
            default:
                break;
        }

        // The tags are written only after the handler succeeds. The age check is marked done here
        // as well, so a player awakened by command before age 22 also ends with both flags set.
        CompoundAccess access = new CompoundAccess(entity);
        access.putBoolean("tvduhuman_awakened", true);
        access.putString("tvduhuman_awaken_rarity", rarity.name);
        List<String> dna = LAST_DNA.get();
        // Common and Uncommon never call storeDnaSpecies, so their names come from the levels the
        // profile just wrote. For example, witch 2 and no other species gives ["Loophole Witch"].
        if (dna.isEmpty()) {
            dna = currentSpeciesLabels(variables);
        }
        // Names are joined with '|', as in "Werewolf|Vampire"; an empty list stores an empty
        // string.
        access.putString("tvduhuman_dna_species", String.join("|", dna));
        access.putBoolean("tvduhuman_age22_checked", true);
        // Calls the variables object's markSyncDirty, if it has one, after every write of this
        // awakening.
        markSyncDirty(variables);

        sendPlayerMessage(entity, "\u00A75Your dormant DNA has awakened. \u00A7dRarity: \u00A7f" + rarity.name);
    }

    /**
     * Weighted pick: each weight is subtracted from a roll in [0, total) until the roll drops
     * below zero. With total 100 and a roll of 80: 80-50=30, 30-25=5, 5-12=-7, so the result is
     * Rare. The final return covers floating-point rounding, where the roll survives every
     * subtraction.
     */
    private static Rarity rollRarity() {
        double total = 0.0D;
        for (Rarity rarity : RARITIES) {
            total += rarity.weight;
        }

        double roll = RANDOM.nextDouble() * total;
        for (Rarity rarity : RARITIES) {
            roll -= rarity.weight;
            if (roll < 0.0D) {
                return rarity;
            }
        }
        return RARITIES[RARITIES.length - 1];
    }

    /**
     * Common and Uncommon let the external randomizer build a fresh native profile and copy it
     * onto the player. Uncommon first gives that profile a chance to be rerolled.
     */
    private static void applyCommonOrUncommon(Object entity, Object variables, boolean uncommonBias) throws Exception {
        RandomProfile profile = runTVDURandomizer(entity, variables);
        if (profile == null) {
            applyDefaultSpecies(variables, "Witch", 1.0D);
            chooseBloodline(variables, uncommonBias ? 0.10D : 0.0D);
            selectTraits(variables, 0);
            return;
        }

        // Only Uncommon gets the reroll chance; Common copies the first profile as it is.
        if (uncommonBias) {
            profile = biasNativeProfileByTenPercent(entity, variables, profile);
        }

        // The snapshot overwrites species levels, traits, bloodline and stats alike. Only started,
        // age, agetimer and fields left out of the snapshot keep their previous values.
        applyProfile(variables, profile);
    }

    /**
     * A profile that already counts as a low-chance outcome is kept at once. Otherwise the loop
     * may reroll it, and each reroll replaces the candidate outright, so the result can still be a
     * common profile. After 20 rounds the latest candidate is returned. From a common start, the
     * chance of at least one reroll is 1/11, about 9.1%.
     */
    private static RandomProfile biasNativeProfileByTenPercent(Object entity, Object variables, RandomProfile current) throws Exception {
        RandomProfile best = current;
        // Twenty rounds cap the number of randomizer runs; each reroll costs a full capture,
        // procedure call and restore.
        for (int attempt = 0; attempt < 20; attempt++) {
            if (isLowChanceNativeOutcome(best)) {
                return best;
            }

            // Keep the current profile about 10 times in 11; otherwise reroll it.
            if (RANDOM.nextDouble() < 0.9090909090909091D) {
                return best;
            }

            RandomProfile next = runTVDURandomizer(entity, variables);
            if (next == null) {
                return best;
            }
            best = next;
        }
        return best;
    }

    /**
     * A profile counts as low-chance when witch, werewolf or psychic is 2 or more, or the
     * bloodline id is anything but 1. A missing key reads as 0, so a profile without a bloodline
     * key also counts.
     */
    private static boolean isLowChanceNativeOutcome(RandomProfile profile) {
        double witch = getDoubleFromMap(profile.values, "witch");
        double werewolf = getDoubleFromMap(profile.values, "werewolf");
        double psychic = getDoubleFromMap(profile.values, "psychic");
        double bloodline = getDoubleFromMap(profile.values, "bloodline");
        return witch >= 2.0D || werewolf >= 2.0D || psychic >= 2.0D || bloodline != 1.0D;
    }

    /**
     * Runs the external randomizer as a dry run. Public primitive and String fields are saved,
     * started is set to false, the procedure runs, and its results are copied into a map. The
     * finally block then restores the saved values. The live variables end unchanged even if the
     * procedure throws, in which case the exception goes on to awaken.
     */
    private static RandomProfile runTVDURandomizer(Object entity, Object variables) throws Exception {
        Map<String, Object> backup = captureVariables(variables);
        try {
            setBoolean(variables, "started", false);
            invokeNatureRandomizer(entity);
            // The snapshot must be taken here, before finally restores the backup; taken
            // afterwards, it would only copy the player's old values.
            return new RandomProfile(captureVariables(variables));
        } finally {
            restoreVariables(variables, backup);
        }
    }

    /**
     * Writes a snapshot onto the live variables, skipping started, age and agetimer so the player
     * keeps their own start flag and age. int, float and long values arrive as Numbers, but
     * setDouble writes only double fields, so those fields and any char fields keep their current
     * values.
     */
    private static void applyProfile(Object variables, RandomProfile profile) throws Exception {
        List<String> protectedFields = Arrays.asList("started", "age", "agetimer");
        for (Map.Entry<String, Object> entry : profile.values.entrySet()) {
            String field = entry.getKey();
            if (protectedFields.contains(field)) {
                continue;
            }
            Object value = entry.getValue();
            if (value instanceof Number) {
                setDouble(variables, field, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                setBoolean(variables, field, (Boolean) value);
            } else if (value instanceof String) {
                setString(variables, field, (String) value);
            }
        }
    }

    /**
     * Rare tier: wipes the four species levels and gives each rare gene a 1.15% chance. It grants
     * one or two species with a 15% boost, gives a 10% chance of one trait, and rolls a bloodline
     * with a 15% boost. When the 10% trait roll fails, traits keep their old values, because
     * selectTraits is the only step that clears them.
     */
    private static void applyRare(Object variables) throws Exception {
        clearSpecies(variables);
        applyRareStats(variables, 0.15D);
        // nextBoolean makes one and two species equally likely.
        List<String> species = grantRandomSpecies(variables, RANDOM.nextBoolean() ? 2 : 1, 0.15D);
        if (RANDOM.nextDouble() < 0.10D) {
            selectTraits(variables, 1);
        }
        chooseBloodline(variables, 0.15D);
        storeDnaSpecies(variables, species);
        markSyncDirty(variables);
    }

    /**
     * Epic tier: two species, one or two traits with equal odds, a 1.2% chance per rare gene, and
     * a 20% boost to the species and bloodline rolls.
     */
    private static void applyEpic(Object variables) throws Exception {
        clearSpecies(variables);
        applyRareStats(variables, 0.20D);
        List<String> species = grantRandomSpecies(variables, 2, 0.20D);
        if (RANDOM.nextBoolean()) {
            selectTraits(variables, 2);
        } else {
            selectTraits(variables, 1);
        }
        chooseBloodline(variables, 0.20D);
        storeDnaSpecies(variables, species);
        markSyncDirty(variables);
    }

    /**
     * Legendary tier: two species with 60% odds, otherwise three, and always two traits. At a 25%
     * boost, each rare gene has a 0.01 × 1.25 = 1.25% chance.
     */
    private static void applyLegendary(Object variables) throws Exception {
        clearSpecies(variables);
        applyRareStats(variables, 0.25D);
        List<String> species = grantRandomSpecies(variables, RANDOM.nextDouble() < 0.60D ? 2 : 3, 0.25D);
        selectTraits(variables, 2);
        chooseBloodline(variables, 0.25D);
        storeDnaSpecies(variables, species);
        markSyncDirty(variables);
    }

    /**
     * Mythic tier: two species with a 30% boost, two traits with 60% odds or otherwise three, and
     * a 1.3% chance per rare gene.
     */
    private static void applyMythic(Object variables) throws Exception {
        clearSpecies(variables);
        applyRareStats(variables, 0.30D);
        List<String> species = grantRandomSpecies(variables, 2, 0.30D);
        selectTraits(variables, RANDOM.nextDouble() < 0.60D ? 2 : 3);
        chooseBloodline(variables, 0.30D);
        storeDnaSpecies(variables, species);
        markSyncDirty(variables);
    }

    /**
     * Sets each species level to the highest value applySpeciesChoice can produce (witch 3,
     * werewolf 5, vampire 11, psychic 5) and records all 27 species as DNA. It also turns on every
     * trait and rare gene and sets bloodline id 13, a value bloodlineId never returns. The
     * Halliwell names are kept only in the persistent tag.
     */
    private static void applyUnique(Object variables, Object entity) throws Exception {
        clearSpecies(variables);
        setDouble(variables, "witch", 3.0D);
        setDouble(variables, "werewolf", 5.0D);
        setDouble(variables, "vampire", 11.0D);
        setDouble(variables, "psychic", 5.0D);
        storeDnaSpecies(variables, ALL_TVDU_SPECIES);

        // STANDARD_TRAITS has four names, so every trait in TRAIT_FIELDS is switched on.
        selectTraits(variables, STANDARD_TRAITS.length);
        for (String field : RARE_GENE_FIELDS) {
            setBoolean(variables, field, true);
        }

        // Each maximum is raised to at least 2000 and its current value refilled from it;
        // applyHalliwellPerks then raises magicmax to at least 2500.
        setDouble(variables, "magicmax", Math.max(getDouble(variables, "magicmax"), 2000.0D));
        setDouble(variables, "magiccurrent", getDouble(variables, "magicmax"));
        setDouble(variables, "energymax", Math.max(getDouble(variables, "energymax"), 2000.0D));
        setDouble(variables, "energycurrent", getDouble(variables, "energymax"));
        setDouble(variables, "bloodline", 13.0D);
        applyHalliwellPerks(variables);
        markSyncDirty(variables);

        // Written to the entity tag, where onPlayerClone carries it over to the new player entity.
        CompoundAccess access = new CompoundAccess(entity);
        access.putString("tvduhuman_bloodline_override", "Halliwell");
        access.putString("tvduhuman_halliwell_perks", String.join("|", ALL_NATIVE_BLOODLINES));
    }

    /**
     * Resets each rare gene to false, then gives it its own chance of 0.01 × (1 + boost): 1.15% at
     * boost 0.15 and 1.3% at 0.30. At 0.15, the chance that at least one of the three genes turns
     * on is about 3.4%.
     */
    private static void applyRareStats(Object variables, double chanceBoost) throws Exception {
        double adjusted = 0.01D * (1.0D + chanceBoost);
        for (String field : RARE_GENE_FIELDS) {
            setBoolean(variables, field, false);
            if (RANDOM.nextDouble() < adjusted) {
                setBoolean(variables, field, true);
            }
        }
    }

    /**
     * Clears all four trait flags, then turns on the first amount entries of a shuffled copy, so
     * the chosen traits are distinct and equally likely. amount is capped at 4. A value of 0 or
     * less leaves every trait off, because the loop never runs.
     */
    private static void selectTraits(Object variables, int amount) throws Exception {
        for (String trait : TRAIT_FIELDS) {
            setBoolean(variables, trait, false);
        }

        List<String> traits = new ArrayList<>(Arrays.asList(TRAIT_FIELDS));
        Collections.shuffle(traits, RANDOM);
        int count = Math.min(amount, traits.size());
        for (int i = 0; i < count; i++) {
            setBoolean(variables, traits.get(i), true);
        }
    }

    /**
     * Weighted bloodline roll in which only named bloodlines get the (1 + boost) factor, so a
     * boost shifts odds away from Unknown. At boost 0.20, the named weights sum to 3.45 × 1.2 =
     * 4.14 out of 12.69, about 32.6%, against 28.75% with no boost. Both passes apply the same
     * factor, so the walk stays consistent with the total.
     */
    private static void chooseBloodline(Object variables, double chanceBoost) throws Exception {
        double total = 0.0D;
        for (Map.Entry<String, Double> entry : BLOODLINE_BASE_WEIGHTS.entrySet()) {
            double weight = entry.getValue();
            if (!"Unknown".equals(entry.getKey())) {
                weight *= 1.0D + chanceBoost;
            }
            total += weight;
        }

        double roll = RANDOM.nextDouble() * total;
        for (Map.Entry<String, Double> entry : BLOODLINE_BASE_WEIGHTS.entrySet()) {
            double weight = entry.getValue();
            if (!"Unknown".equals(entry.getKey())) {
                weight *= 1.0D + chanceBoost;
            }
            roll -= weight;
            if (roll < 0.0D) {
                setDouble(variables, "bloodline", bloodlineId(entry.getKey()));
                return;
            }
        }
        // Reached only if rounding leaves the roll at or above zero after every entry; id 1 is
        // what bloodlineId gives for Unknown.
        setDouble(variables, "bloodline", 1.0D);
    }

    /**
     * Draws amount distinct species by weight, without replacement. Each species is applied to the
     * variables as it is drawn, and the names are returned in draw order. The table is rebuilt on
     * every call, so removals never carry over to later calls.
     */
    private static List<String> grantRandomSpecies(Object variables, int amount, double rarityBoost) throws Exception {
        List<SpeciesChoice> choices = new ArrayList<>();
        choices.add(new SpeciesChoice("Witch-Werewolf", 2.0D, 3.0D));
        choices.add(new SpeciesChoice("Witch", 18.0D, 1.0D));
        choices.add(new SpeciesChoice("Were-witch", 6.0D, 2.0D));
        choices.add(new SpeciesChoice("Loophole Witch", 4.0D, 3.0D));
        choices.add(new SpeciesChoice("Siphoner-Werewolf", 1.2D, 4.0D));
        choices.add(new SpeciesChoice("Siphoner", 4.0D, 3.0D));
        choices.add(new SpeciesChoice("Untriggered-Wolf", 10.0D, 1.0D));
        choices.add(new SpeciesChoice("Werewolf", 10.0D, 2.0D));
        choices.add(new SpeciesChoice("Enhanced-Werewolf", 4.0D, 3.0D));
        choices.add(new SpeciesChoice("Cursed-Werewolf", 2.5D, 4.0D));
        choices.add(new SpeciesChoice("Bound-Wolf", 1.0D, 5.0D));
        choices.add(new SpeciesChoice("Psychic", 10.0D, 1.0D));
        choices.add(new SpeciesChoice("Immortal", 4.0D, 2.0D));
        choices.add(new SpeciesChoice("Psychic-Immortal", 2.5D, 3.0D));
        choices.add(new SpeciesChoice("Siren", 1.5D, 4.0D));
        choices.add(new SpeciesChoice("Psychic-Ruler", 0.8D, 5.0D));
        choices.add(new SpeciesChoice("Vampire", 8.0D, 1.0D));
        choices.add(new SpeciesChoice("Hybrid", 4.0D, 2.0D));
        choices.add(new SpeciesChoice("Heretic", 3.0D, 3.0D));
        choices.add(new SpeciesChoice("Original", 2.0D, 4.0D));
        choices.add(new SpeciesChoice("Original-Hybrid", 1.5D, 5.0D));
        choices.add(new SpeciesChoice("Original-Heretic", 1.2D, 6.0D));
        choices.add(new SpeciesChoice("Tribrid", 0.9D, 7.0D));
        choices.add(new SpeciesChoice("Beast-Original", 0.6D, 8.0D));
        choices.add(new SpeciesChoice("Beast-Hybrid", 0.45D, 9.0D));
        choices.add(new SpeciesChoice("Beast-Heretic", 0.30D, 10.0D));
        choices.add(new SpeciesChoice("Beast-Tribrid", 0.20D, 11.0D));

        List<String> granted = new ArrayList<>();
        // Levels are only ever raised, so a later draw can lift a level that an earlier draw set;
        // for example, Witch then Siphoner ends with witch 3.
        for (int i = 0; i < amount && !choices.isEmpty(); i++) {
            SpeciesChoice choice = weightedSpecies(choices, rarityBoost);
            if (choice == null) {
                break;
            }
            granted.add(choice.name);
            applySpeciesChoice(variables, choice);
            // Records compare by value, and every entry here is distinct, so remove drops exactly
            // the drawn entry and it cannot be drawn twice.
            choices.remove(choice);
        }
        return granted;
    }

    /**
     * Uses the same subtract-until-negative walk as rollRarity, on boosted weights. With no boost
     * the 27 weights total 103.65, so Witch at 18.0 is the first draw about 17.4% of the time. The
     * last line returns the final entry when rounding leaves the roll non-negative, and null only
     * for an empty list.
     */
    private static SpeciesChoice weightedSpecies(List<SpeciesChoice> choices, double rarityBoost) {
        double total = 0.0D;
        for (SpeciesChoice choice : choices) {
            total += adjustedSpeciesWeight(choice, rarityBoost);
        }

        double roll = RANDOM.nextDouble() * total;
        for (SpeciesChoice choice : choices) {
            roll -= adjustedSpeciesWeight(choice, rarityBoost);
            if (roll < 0.0D) {
                return choice;
            }
        }
        return choices.isEmpty() ? null : choices.get(choices.size() - 1);
    }

    /**
     * Only species with a value of 3 or more get the (1 + boost) factor. At boost 0.20,
     * Beast-Tribrid's 0.20 becomes 0.24 while Witch stays at 18.0. The boosted entries make up
     * 33.65 of the 103.65 base total.
     */
    private static double adjustedSpeciesWeight(SpeciesChoice choice, double rarityBoost) {
        boolean boosted = choice.value >= 3.0D;
        return choice.weight * (boosted ? 1.0D + rarityBoost : 1.0D);
    }

    /**
     * Both overloads replace the whole list, so only the last call before awaken reads it decides
     * the stored DNA.
     */
    private static void storeDnaSpecies(Object variables, List<String> species) {
        LAST_DNA.get().clear();
        LAST_DNA.get().addAll(species);
    }

    private static void storeDnaSpecies(Object variables, String[] species) {
        LAST_DNA.get().clear();
        LAST_DNA.get().addAll(Arrays.asList(species));
    }

    /**
     * Rebuilds species names from the live levels, giving one label per non-zero species in the
     * order witch, werewolf, psychic, vampire. A witch whose werewolf level is 2 or more gets a
     * combined label, and the werewolf still gets its own; for example, witch 3 with werewolf 2
     * gives ["Siphoner-Werewolf", "Werewolf"]. Levels above the top threshold map to the highest
     * label.
     */
    private static List<String> currentSpeciesLabels(Object variables) {
        List<String> labels = new ArrayList<>();

        if (getDouble(variables, "witch") > 0.0D) {
            double witch = getDouble(variables, "witch");
            if (getDouble(variables, "werewolf") >= 2.0D) {
                labels.add(witch >= 3.0D ? "Siphoner-Werewolf" : "Witch-Werewolf");
            } else {
                labels.add(witch >= 3.0D ? "Siphoner" : witch >= 2.0D ? "Loophole Witch" : "Witch");
            }
        }

        if (getDouble(variables, "werewolf") > 0.0D) {
            double wolf = getDouble(variables, "werewolf");
            labels.add(wolf >= 5.0D
                    ? "Bound-Wolf"
                    : wolf >= 4.0D
                    ? "Cursed-Werewolf"
                    : wolf >= 3.0D
                    ? "Enhanced-Werewolf"
                    : wolf >= 2.0D
                    ? "Werewolf"
                    : "Untriggered-Wolf");
        }

        if (getDouble(variables, "psychic") > 0.0D) {
            double psychic = getDouble(variables, "psychic");
            labels.add(psychic >= 5.0D
                    ? "Psychic-Ruler"
                    : psychic >= 4.0D
                    ? "Siren"
                    : psychic >= 3.0D
                    ? "Psychic-Immortal"
                    : psychic >= 2.0D
                    ? "Immortal"
                    : "Psychic");
        }

        // These thresholds follow the vampire levels that applySpeciesChoice sets; for example, 7
        // gives Tribrid and 2 gives Hybrid.
        if (getDouble(variables, "vampire") > 0.0D) {
            double vampire = getDouble(variables, "vampire");
            labels.add(vampire >= 11.0D
                    ? "Beast-Tribrid"
                    : vampire >= 10.0D
                    ? "Beast-Heretic"
                    : vampire >= 9.0D
                    ? "Beast-Hybrid"
                    : vampire >= 8.0D
                    ? "Beast-Original"
                    : vampire >= 7.0D
                    ? "Tribrid"
                    : vampire >= 6.0D
                    ? "Original-Heretic"
                    : vampire >= 5.0D
                    ? "Original-Hybrid"
                    : vampire >= 4.0D
                    ? "Original"
                    : vampire >= 3.0D
                    ? "Heretic"
                    : vampire >= 2.0D
                    ? "Hybrid"
                    : "Vampire");
        }

        return labels;
    }

    /**
     * Sets floors rather than values: each stat becomes the larger of its current value and the
     * given minimum. magiccurrent and energycurrent are then refilled from the new maxima.
     */
    private static void applyHalliwellPerks(Object variables) throws Exception {
        setBoolean(variables, "twin", true);
        setBoolean(variables, "doppelganger", true);
        setBoolean(variables, "firstborn", true);
        setDouble(variables, "magicmax", Math.max(getDouble(variables, "magicmax"), 2500.0D));
        setDouble(variables, "magiccurrent", getDouble(variables, "magicmax"));
        setDouble(variables, "energymax", Math.max(getDouble(variables, "energymax"), 500.0D));
        setDouble(variables, "energycurrent", getDouble(variables, "energymax"));
        setDouble(variables, "witchlevel", Math.max(getDouble(variables, "witchlevel"), 3.0D));
        setDouble(variables, "witchleveldark", Math.max(getDouble(variables, "witchleveldark"), 5.0D));
        setDouble(variables, "witchleveltraditional", Math.max(getDouble(variables, "witchleveltraditional"), 5.0D));
        setDouble(variables, "witchlevelancestral", Math.max(getDouble(variables, "witchlevelancestral"), 4.0D));
        setDouble(variables, "witchlevelspirit", Math.max(getDouble(variables, "witchlevelspirit"), 5.0D));
        setDouble(variables, "witchlevelsacrificial", Math.max(getDouble(variables, "witchlevelsacrificial"), 3.0D));
        setDouble(variables, "magicregen", Math.max(getDouble(variables, "magicregen"), 0.75D));
        setDouble(variables, "furcolour", Math.max(getDouble(variables, "furcolour"), 9.0D));
        setDouble(variables, "venomtype", Math.max(getDouble(variables, "venomtype"), 7.0D));
        setDouble(variables, "fangtype", Math.max(getDouble(variables, "fangtype"), 2.0D));
        setDouble(variables, "psychic", Math.max(getDouble(variables, "psychic"), 1.0D));
    }

    /**
     * Applies one drawn species by raising the relevant levels to at least the given values, so
     * when draws combine, the highest value of each level is kept. Wolf-bearing species reroll fur
     * and venom every time. Every vampire-line species sets vampirespeed, and the Original line
     * upward also adds flat stat boosts through boostVampireStats.
     */
    private static void applySpeciesChoice(Object variables, SpeciesChoice choice) {
        switch (choice.name) {
            case "Witch-Werewolf":
                setDouble(variables, "witch", Math.max(getDouble(variables, "witch"), 1.0D));
                setDouble(variables, "werewolf", Math.max(getDouble(variables, "werewolf"), 2.0D));
                randomWolfAppearance(variables);
                break;
            case "Witch":
                setDouble(variables, "witch", Math.max(getDouble(variables, "witch"), 1.0D));
                break;
            case "Were-witch":
                setDouble(variables, "witch", Math.max(getDouble(variables, "witch"), 2.0D));
                break;
            case "Loophole Witch":
                setDouble(variables, "witch", Math.max(getDouble(variables, "witch"), 2.0D));
                break;
            case "Siphoner-Werewolf":
                setDouble(variables, "witch", Math.max(getDouble(variables, "witch"), 3.0D));
                setDouble(variables, "werewolf", Math.max(getDouble(variables, "werewolf"), 2.0D));
                randomWolfAppearance(variables);
                break;
            case "Siphoner":
                setDouble(variables, "witch", Math.max(getDouble(variables, "witch"), 3.0D));
                break;
            case "Untriggered-Wolf":
                setDouble(variables, "werewolf", Math.max(getDouble(variables, "werewolf"), 1.0D));
                randomWolfAppearance(variables);
                break;
            case "Werewolf":
                setDouble(variables, "werewolf", Math.max(getDouble(variables, "werewolf"), 2.0D));
                randomWolfAppearance(variables);
                break;
            case "Enhanced-Werewolf":
                setDouble(variables, "werewolf", Math.max(getDouble(variables, "werewolf"), 3.0D));
                randomWolfAppearance(variables);
                break;
            case "Cursed-Werewolf":
                setDouble(variables, "werewolf", Math.max(getDouble(variables, "werewolf"), 4.0D));
                randomWolfAppearance(variables);
                break;
            case "Bound-Wolf":
                setDouble(variables, "werewolf", Math.max(getDouble(variables, "werewolf"), 5.0D));
                randomWolfAppearance(variables);
                break;
            case "Psychic":
                applyPsychic(variables, 1.0D, 0.0D, 500.0D);
                break;
            case "Immortal":
                applyPsychic(variables, 2.0D, 200.0D, 900.0D);
                break;
            case "Psychic-Immortal":
                applyPsychic(variables, 3.0D, 400.0D, 1200.0D);
                break;
            case "Siren":
                setDouble(variables, "psychic", Math.max(getDouble(variables, "psychic"), 4.0D));
                setBoolean(variables, "siren", true);
                applyPsychicEnergy(variables, 600.0D, 1400.0D);
                break;
            case "Psychic-Ruler":
                setDouble(variables, "psychic", Math.max(getDouble(variables, "psychic"), 5.0D));
                setBoolean(variables, "rulerofhell", true);
                applyPsychicEnergy(variables, 900.0D, 1800.0D);
                break;
            case "Vampire":
                setDouble(variables, "vampire", Math.max(getDouble(variables, "vampire"), 1.0D));
                setBoolean(variables, "vampirespeed", true);
                break;
            case "Hybrid":
                setDouble(variables, "vampire", Math.max(getDouble(variables, "vampire"), 2.0D));
                setDouble(variables, "werewolf", Math.max(getDouble(variables, "werewolf"), 2.0D));
                randomWolfAppearance(variables);
                setBoolean(variables, "vampirespeed", true);
                break;
            case "Heretic":
                setDouble(variables, "witch", Math.max(getDouble(variables, "witch"), 3.0D));
                setDouble(variables, "vampire", Math.max(getDouble(variables, "vampire"), 3.0D));
                setBoolean(variables, "vampirespeed", true);
                break;
            // boostVampireStats adds rather than setting floors, so Original-line draws stack; for
            // example, Original then Beast-Original adds 5 + 10 = 15 to each of hp, dmg, arm and
            // speed.
            case "Original":
                setDouble(variables, "vampire", Math.max(getDouble(variables, "vampire"), 4.0D));
                boostVampireStats(variables, 5.0D);
                break;
            case "Original-Hybrid":
                setDouble(variables, "werewolf", Math.max(getDouble(variables, "werewolf"), 2.0D));
                setDouble(variables, "vampire", Math.max(getDouble(variables, "vampire"), 5.0D));
                randomWolfAppearance(variables);
                boostVampireStats(variables, 7.0D);
                break;
            case "Original-Heretic":
                setDouble(variables, "witch", Math.max(getDouble(variables, "witch"), 3.0D));
                setDouble(variables, "vampire", Math.max(getDouble(variables, "vampire"), 6.0D));
                setBoolean(variables, "vampirespeed", true);
                boostVampireStats(variables, 7.0D);
                break;
            case "Tribrid":
                setDouble(variables, "witch", Math.max(getDouble(variables, "witch"), 3.0D));
                setDouble(variables, "werewolf", Math.max(getDouble(variables, "werewolf"), 2.0D));
                setDouble(variables, "vampire", Math.max(getDouble(variables, "vampire"), 7.0D));
                randomWolfAppearance(variables);
                boostVampireStats(variables, 8.0D);
                break;
            case "Beast-Original":
                setDouble(variables, "vampire", Math.max(getDouble(variables, "vampire"), 8.0D));
                boostVampireStats(variables, 10.0D);
                break;
            case "Beast-Hybrid":
                setDouble(variables, "werewolf", Math.max(getDouble(variables, "werewolf"), 2.0D));
                setDouble(variables, "vampire", Math.max(getDouble(variables, "vampire"), 9.0D));
                randomWolfAppearance(variables);
                boostVampireStats(variables, 10.0D);
                break;
            case "Beast-Heretic":
                setDouble(variables, "witch", Math.max(getDouble(variables, "witch"), 3.0D));
                setDouble(variables, "vampire", Math.max(getDouble(variables, "vampire"), 10.0D));
                setBoolean(variables, "vampirespeed", true);
                boostVampireStats(variables, 10.0D);
                break;
            case "Beast-Tribrid":
                setDouble(variables, "witch", Math.max(getDouble(variables, "witch"), 3.0D));
                setDouble(variables, "werewolf", Math.max(getDouble(variables, "werewolf"), 2.0D));
                setDouble(variables, "vampire", Math.max(getDouble(variables, "vampire"), 11.0D));
                randomWolfAppearance(variables);
                boostVampireStats(variables, 12.0D);
                break;
            default:
                break;
        }
    }

    /**
     * Raises psychic to at least level, then rolls energy within the given range.
     */
    private static void applyPsychic(Object variables, double level, double energyMin, double energyMax) {
        setDouble(variables, "psychic", Math.max(getDouble(variables, "psychic"), level));
        applyPsychicEnergy(variables, energyMin, energyMax);
    }

    /**
     * Rolls an integer in [min, max] inclusive, with min clamped to 0 or more and max to at least
     * min + 1. For Immortal, 200 to 900 becomes 200 + nextInt(701), giving 200 to 900. energymax
     * can only rise, and energycurrent is refilled to it.
     */
    private static void applyPsychicEnergy(Object variables, double minEnergy, double maxEnergy) {
        int min = (int) Math.max(0.0D, minEnergy);
        int max = (int) Math.max(min + 1.0D, maxEnergy);
        int energy = min + RANDOM.nextInt(max - min + 1);
        setDouble(variables, "energymax", Math.max(getDouble(variables, "energymax"), energy));
        setDouble(variables, "energycurrent", getDouble(variables, "energymax"));
    }

    /**
     * Overwrites rather than setting floors: furcolour becomes 1 to 9 and venomtype 1 to 7, so
     * each wolf-bearing draw replaces the look an earlier draw set.
     */
    private static void randomWolfAppearance(Object variables) {
        setDouble(variables, "furcolour", 1.0D + RANDOM.nextInt(9));
        setDouble(variables, "venomtype", 1.0D + RANDOM.nextInt(7));
    }

    private static void boostVampireStats(Object variables, double boost) {
        setDouble(variables, "hp", getDouble(variables, "hp") + boost);
        setDouble(variables, "dmg", getDouble(variables, "dmg") + boost);
        setDouble(variables, "arm", getDouble(variables, "arm") + boost);
        setDouble(variables, "speed", getDouble(variables, "speed") + boost);
        setBoolean(variables, "vampirespeed", true);
    }

    private static void applyDefaultSpecies(Object variables, String species, double witchLevel) {
        clearSpecies(variables);
        if ("Witch".equals(species)) {
            setDouble(variables, "witch", witchLevel);
        }
    }

    private static void ensureOneDefaultSpecies(Object variables) {
        if (getDouble(variables, "witch") <= 0.0D
                && getDouble(variables, "werewolf") <= 0.0D
                && getDouble(variables, "psychic") <= 0.0D) {
            setDouble(variables, "witch", 1.0D);
        }
    }

    private static void keepSingleDefaultSpecies(Object variables) throws Exception {
        double witch = getDouble(variables, "witch");
        double werewolf = getDouble(variables, "werewolf");
        double psychic = getDouble(variables, "psychic");

        if (witch > 0.0D) {
            setDouble(variables, "werewolf", 0.0D);
            setDouble(variables, "psychic", 0.0D);
        } else if (werewolf > 0.0D) {
            setDouble(variables, "psychic", 0.0D);
        } else if (psychic > 0.0D) {
            setDouble(variables, "witch", 0.0D);
            setDouble(variables, "werewolf", 0.0D);
        } else {
            setDouble(variables, "witch", 1.0D);
        }
    }

    /**
     * Zeroes only the four species levels; traits, genes, bloodline and stats keep their values
     * until a later step changes them. Right after this call, isHuman would return true.
     */
    private static void clearSpecies(Object variables) {
        setDouble(variables, "witch", 0.0D);
        setDouble(variables, "werewolf", 0.0D);
        setDouble(variables, "vampire", 0.0D);
        setDouble(variables, "psychic", 0.0D);
    }

    /**
     * Maps a bloodline name to the numeric id stored in the bloodline field. Any name without a
     * case, including Hagen and Saltzman, falls back to 1, the same id as Unknown.
     */
    private static double bloodlineId(String name) {
        switch (name) {
            case "Unknown":
                return 1.0D;
            case "Labonair":
                return 2.0D;
            case "Mikaelson":
                return 3.0D;
            case "Bennett":
                return 5.0D;
            case "Parker":
                return 6.0D;
            case "Griffith":
                return 8.0D;
            case "Claire":
                return 9.0D;
            case "Petrova":
                return 10.0D;
            case "Salvatore":
                return 11.0D;
            case "Forbes":
                return 12.0D;
            default:
                return 1.0D;
        }
    }

    /**
     * Takes a snapshot of every public instance field whose type is primitive or String, keyed by
     * field name, with primitives boxed. Fields of other object types are left out, so neither the
     * restore nor applyProfile touches them.
     */
    private static Map<String, Object> captureVariables(Object variables) throws IllegalAccessException {
        Map<String, Object> values = new HashMap<>();
        for (Field field : variables.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Class<?> type = field.getType();
            if (type.isPrimitive() || type == String.class) {
                values.put(field.getName(), field.get(variables));
            }
        }
        return values;
    }

    /**
     * Writes each saved value back by field name; Field.set unboxes values into primitive fields.
     * A value that does not fit its field is skipped quietly, while a final field raises
     * IllegalAccessException, which propagates.
     */
    private static void restoreVariables(Object variables, Map<String, Object> values) throws IllegalAccessException {
        for (Field field : variables.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            if (!values.containsKey(field.getName())) {
                continue;
            }
            Object value = values.get(field.getName());
            try {
                field.set(variables, value);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * A player is human when all four species levels are zero or below. getDouble returns 0 for a
     * missing field, so an object without these fields also counts as human.
     */
    private static boolean isHuman(Object variables) {
        return getDouble(variables, "witch") <= 0.0D
                && getDouble(variables, "werewolf") <= 0.0D
                && getDouble(variables, "vampire") <= 0.0D
                && getDouble(variables, "psychic") <= 0.0D;
    }

    /**
     * Calls the first public execute method that takes one parameter able to accept this entity,
     * with a null receiver, so only a static method can run. If no such method exists, nothing is
     * called and no error is raised.
     */
    private static void invokeStartPlayerInformation(Object entity) throws ReflectiveOperationException {
        Class<?> procedure = Class.forName(START_PLAYER_INFORMATION);
        for (Method method : procedure.getMethods()) {
            if ("execute".equals(method.getName()) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isAssignableFrom(entity.getClass())) {
                method.invoke(null, entity);
                return;
            }
        }
    }

    /**
     * Same lookup as invokeStartPlayerInformation, for the randomizer procedure used in
     * runTVDURandomizer's dry run.
     */
    private static void invokeNatureRandomizer(Object entity) throws ReflectiveOperationException {
        Class<?> procedure = Class.forName(NATURE_RANDOMIZER);
        for (Method method : procedure.getMethods()) {
            if ("execute".equals(method.getName()) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isAssignableFrom(entity.getClass())) {
                method.invoke(null, entity);
                return;
            }
        }
    }

    /**
     * Reads the static PLAYER_VARIABLES capability and passes it to the entity's one-argument
     * getCapability, then unwraps the provider. It first tries orElse(null), then falls back to a
     * no-argument resolve that must return an Optional. Every failure, including a missing class,
     * gives null.
     */
    private static Object getTVDUPlayerVariables(Object entity) {
        if (entity == null) {
            return null;
        }
        try {
            Class<?> vars = Class.forName(TVDU_VARIABLES);
            Object capability = vars.getField("PLAYER_VARIABLES").get(null);
            Method getCapability = findMethod(entity.getClass(), "getCapability", 1);
            if (getCapability == null) {
                return null;
            }
            Object provider = getCapability.invoke(entity, capability);
            if (provider == null) {
                return null;
            }

            Method orElse = findMethod(provider.getClass(), "orElse", 1);
            if (orElse != null) {
                // The null is wrapped in an Object[] because passing null alone as the varargs
                // array would mean no arguments. The class-name check rejects any result that is
                // not a PlayerVariables class, and the code then tries resolve.
                Object variables = orElse.invoke(provider, new Object[]{null});
                if (variables != null && variables.getClass().getName().contains("PlayerVariables")) {
                    return variables;
                }
            }

            Method resolve = findNoArgMethod(provider.getClass(), "resolve");
            if (resolve == null) {
                return null;
            }
            Object optional = resolve.invoke(provider);
            if (!(optional instanceof Optional<?>)) {
                return null;
            }
            // An empty Optional gives null, which callers treat as no variables; this path does
            // not check the class name.
            return ((Optional<?>) optional).orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the first public method, inherited ones included, with that name and parameter
     * count. getMethods has no defined order, so with overloads any matching method may be picked.
     */
    private static Method findMethod(Class<?> type, String name, int parameterCount) {
        for (Method method : type.getMethods()) {
            if (name.equals(method.getName()) && method.getParameterCount() == parameterCount) {
                return method;
            }
        }
        return null;
    }

    private static Method findNoArgMethod(Class<?> type, String name) {
        for (Method method : type.getMethods()) {
            if (name.equals(method.getName()) && method.getParameterCount() == 0) {
                return method;
            }
        }
        return null;
    }

    /**
     * Reads a public field as a double; Field.getDouble widens byte, short, int, long, float and
     * char. Any failure, such as a missing field, a boolean field or a null target, gives 0.
     */
    private static double getDouble(Object target, String fieldName) {
        try {
            Field field = target.getClass().getField(fieldName);
            return field.getDouble(target);
        } catch (Throwable ignored) {
            return 0.0D;
        }
    }

    private static double getDoubleFromMap(Map<String, Object> values, String fieldName) {
        Object value = values.get(fieldName);
        return value instanceof Number ? ((Number) value).doubleValue() : 0.0D;
    }

    /**
     * Writes only when the field's declared type is exactly double. Any other type, a missing
     * field or an access error leaves the object unchanged without notice. setBoolean and
     * setString follow the same rule for boolean and String.
     */
    private static void setDouble(Object target, String fieldName, double value) {
        try {
            Field field = target.getClass().getField(fieldName);
            if (field.getType() == double.class) {
                field.setDouble(target, value);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void setBoolean(Object target, String fieldName, boolean value) {
        try {
            Field field = target.getClass().getField(fieldName);
            if (field.getType() == boolean.class) {
                field.setBoolean(target, value);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void setString(Object target, String fieldName, String value) {
        try {
            Field field = target.getClass().getField(fieldName);
            if (field.getType() == String.class) {
                field.set(target, value);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Calls the variables class's public no-argument markSyncDirty when it has one, ignoring its
     * absence and any failure.
     */
    private static void markSyncDirty(Object variables) {
        try {
            Method method = findNoArgMethod(variables.getClass(), "markSyncDirty");
            if (method != null) {
                method.invoke(variables);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Finds the entity's level through getLevel or m_9236_, then asks it isClientSide or m_5776_.
     * Returns true only on an explicit TRUE. A missing method, a null level or an exception gives
     * false, so callers treat the entity as server side.
     */
    private static boolean isClientSide(Object playerOrEntity) {
        try {
            Method getLevel = findNoArgMethod(playerOrEntity.getClass(), "getLevel");
            if (getLevel == null) {
                getLevel = findNoArgMethod(playerOrEntity.getClass(), "m_9236_");
            }
            if (getLevel == null) {
                return false;
            }
            Object level = getLevel.invoke(playerOrEntity);
            if (level == null) {
                return false;
            }
            Method clientSide = findNoArgMethod(level.getClass(), "isClientSide");
            if (clientSide == null) {
                clientSide = findNoArgMethod(level.getClass(), "m_5776_");
            }
            return clientSide != null && Boolean.TRUE.equals(clientSide.invoke(level));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isPlayer(Object entity) {
        return entity != null && entity.getClass().getName().contains("Player");
    }

    /**
     * Tries getHealth, then m_21223_, then the first public no-argument float or double method
     * whose lower-cased name lacks "max", "armor" and "absorption". Without a usable number it
     * returns Double.MAX_VALUE, which the damage handler reads as far above the threshold.
     */
    private static double getHealth(Object entity) {
        try {
            Method method = findNoArgMethod(entity.getClass(), "getHealth");
            if (method == null) {
                method = findNoArgMethod(entity.getClass(), "m_21223_");
            }
            if (method == null) {
                for (Method candidate : entity.getClass().getMethods()) {
                    if (candidate.getParameterCount() == 0 && (candidate.getReturnType() == float.class || candidate.getReturnType() == double.class)) {
                        String lower = candidate.getName().toLowerCase();
                        if (!lower.contains("max") && !lower.contains("armor") && !lower.contains("absorption")) {
                            method = candidate;
                            break;
                        }
                    }
                }
            }
            if (method == null) {
                return Double.MAX_VALUE;
            }
            Object value = method.invoke(entity);
            return value instanceof Number ? ((Number) value).doubleValue() : Double.MAX_VALUE;
        } catch (Throwable ignored) {
            return Double.MAX_VALUE;
        }
    }

    /**
     * Calls the source's hasPermission(int) or m_6761_(int) with the required level. A null
     * source, a missing method, a non-TRUE result or an error all deny.
     */
    private static boolean hasPermission(Object source, int level) {
        if (source == null) {
            return false;
        }
        try {
            for (Method method : source.getClass().getMethods()) {
                if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == int.class
                        && ("hasPermission".equals(method.getName()) || "m_6761_".equals(method.getName()))) {
                    Object result = method.invoke(source, level);
                    return Boolean.TRUE.equals(result);
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Returns the first non-null value from a public no-argument method that is named getServer or
     * whose return type name ends in MinecraftServer. The loop keeps going past methods that
     * return null.
     */
    private static Object findServer(Object source) {
        if (source == null) {
            return null;
        }
        try {
            for (Method method : source.getClass().getMethods()) {
                if (method.getParameterCount() != 0) {
                    continue;
                }
                if ("getServer".equals(method.getName()) || method.getReturnType().getName().endsWith("MinecraftServer")) {
                    Object value = method.invoke(source);
                    if (value != null) {
                        return value;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Finds the player list through getPlayerList or any no-argument method returning a type whose
     * name ends in PlayerList. It then takes the first no-argument List method that yields at
     * least one entry whose class name contains "Player". An empty server or any failure gives an
     * empty list, and the command then affects no one.
     */
    private static List<Object> getOnlinePlayers(Object server) {
        List<Object> players = new ArrayList<>();
        try {
            Object playerList = null;
            for (Method method : server.getClass().getMethods()) {
                if (method.getParameterCount() != 0) {
                    continue;
                }
                if ("getPlayerList".equals(method.getName()) || method.getReturnType().getName().endsWith("PlayerList")) {
                    playerList = method.invoke(server);
                    if (playerList != null) {
                        break;
                    }
                }
            }
            if (playerList == null) {
                return players;
            }

            for (Method method : playerList.getClass().getMethods()) {
                if (method.getParameterCount() != 0) {
                    continue;
                }
                if (List.class.isAssignableFrom(method.getReturnType())) {
                    Object result = method.invoke(playerList);
                    if (result instanceof Iterable<?>) {
                        for (Object player : (Iterable<?>) result) {
                            if (player != null && isPlayer(player)) {
                                players.add(player);
                            }
                        }
                        // An empty result from one List method does not end the search; the next
                        // List-returning method is tried.
                        if (!players.isEmpty()) {
                            return players;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return players;
    }

    /**
     * Prefers the name in the player's GameProfile, then getScoreboardName or m_7757_. Returns an
     * empty string when neither works, so that player matches no typed name.
     */
    private static String getPlayerName(Object player) {
        if (player == null) {
            return "";
        }
        try {
            Object profile = null;
            for (Method method : player.getClass().getMethods()) {
                if (method.getParameterCount() != 0) {
                    continue;
                }
                if (method.getReturnType().getName().equals("com.mojang.authlib.GameProfile")) {
                    profile = method.invoke(player);
                    if (profile != null) {
                        break;
                    }
                }
            }
            if (profile != null) {
                for (Method method : profile.getClass().getMethods()) {
                    // Only a no-argument getName that returns String counts. If the profile has
                    // none, the scoreboard-name methods below are tried.
                    if (method.getParameterCount() == 0 && method.getReturnType() == String.class && "getName".equals(method.getName())) {
                        Object name = method.invoke(profile);
                        return name == null ? "" : name.toString();
                    }
                }
            }

            for (Method method : player.getClass().getMethods()) {
                if (method.getParameterCount() == 0 && method.getReturnType() == String.class
                        && ("getScoreboardName".equals(method.getName()) || "m_7757_".equals(method.getName()))) {
                    Object name = method.invoke(player);
                    if (name != null) {
                        return name.toString();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Builds a literal text Component through literal or m_237113_, then shows it with
     * displayClientMessage or m_5661_. Passing false puts the text in chat rather than the action
     * bar. Any failure means the player gets no message.
     */
    private static void sendPlayerMessage(Object player, String message) {
        try {
            Class<?> componentClass = Class.forName("net.minecraft.network.chat.Component");
            Method literal = null;
            for (Method method : componentClass.getMethods()) {
                if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == String.class
                        && ("literal".equals(method.getName()) || "m_237113_".equals(method.getName()))) {
                    literal = method;
                    break;
                }
            }
            if (literal == null) {
                return;
            }
            Object component = literal.invoke(null, message);
            for (Method method : player.getClass().getMethods()) {
                // The first parameter must be a Component and the second a boolean, which rules
                // out other two-argument methods with those names.
                if (method.getParameterCount() == 2 && method.getParameterTypes()[0].getName().equals("net.minecraft.network.chat.Component")
                        && method.getParameterTypes()[1] == boolean.class
                        && ("displayClientMessage".equals(method.getName()) || "m_5661_".equals(method.getName()))) {
                    method.invoke(player, component, false);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Holds the field snapshot taken after one randomizer run. isLowChanceNativeOutcome reads the
     * map, and applyProfile writes it onto the player.
     */
    private static final class RandomProfile {
        final Map<String, Object> values;

        RandomProfile(Map<String, Object> values) {
            this.values = values;
        }

        double rarityScore() {
            double score = 0.0D;
            Object witch = values.get("witch");
            Object werewolf = values.get("werewolf");
            Object psychic = values.get("psychic");
            if (witch instanceof Number && ((Number) witch).doubleValue() > 0.0D) {
                score += ((Number) witch).doubleValue() >= 3.0D ? 5.0D : 2.0D;
            }
            if (werewolf instanceof Number && ((Number) werewolf).doubleValue() > 0.0D) {
                score += ((Number) werewolf).doubleValue() >= 3.0D ? 4.0D : 2.0D;
            }
            if (psychic instanceof Number && ((Number) psychic).doubleValue() > 0.0D) {
                score += ((Number) psychic).doubleValue() >= 2.0D ? 5.0D : 3.0D;
            }

            Object bloodline = values.get("bloodline");
            if (bloodline instanceof Number) {
                int id = ((Number) bloodline).intValue();
                score += switch (id) {
                    case 2, 3, 4 -> 8.0D;
                    case 5 -> 6.0D;
                    case 6, 7 -> 4.0D;
                    case 8 -> 3.0D;
                    case 9 -> 2.5D;
                    case 10 -> 2.0D;
                    case 11 -> 1.5D;
                    case 12 -> 1.0D;
                    default -> 0.0D;
                };
            }

            for (String field : RARE_GENE_FIELDS) {
                if (Boolean.TRUE.equals(values.get(field))) {
                    score += 1.5D;
                }
            }
            return score;
        }
    }

    /**
     * Wraps the entity's persistent CompoundTag, found through getPersistentData or m_20088_, or
     * else any public no-argument method returning CompoundTag. Writes go straight into the tag
     * object the entity returned. The constructor throws NoSuchMethodException when no such method
     * exists, while the get and put methods swallow their own errors.
     */
    private static final class CompoundAccess {
        private final Object tag;

        CompoundAccess(Object entity) throws ReflectiveOperationException {
            Method method = null;
            for (Method candidate : entity.getClass().getMethods()) {
                if (candidate.getParameterCount() != 0) {
                    continue;
                }
                if (candidate.getReturnType().getName().equals("net.minecraft.nbt.CompoundTag")
                        && ("getPersistentData".equals(candidate.getName()) || "m_20088_".equals(candidate.getName()))) {
                    method = candidate;
                    break;
                }
            }
            // When several no-argument methods return CompoundTag, which one this fallback picks
            // depends on getMethods order.
            if (method == null) {
                for (Method candidate : entity.getClass().getMethods()) {
                    if (candidate.getParameterCount() == 0 && candidate.getReturnType().getName().equals("net.minecraft.nbt.CompoundTag")) {
                        method = candidate;
                        break;
                    }
                }
            }
            if (method == null) {
                throw new NoSuchMethodException("Entity persistent data method not found");
            }
            this.tag = method.invoke(entity);
        }

        /**
         * Prefers getBoolean or m_128471_, then any one-String-argument method returning boolean.
         * The tag's own getBoolean gives false for a missing key, and any error here also gives
         * false.
         */
        boolean getBoolean(String key) {
            try {
                for (Method method : tag.getClass().getMethods()) {
                    if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == String.class
                            && method.getReturnType() == boolean.class && ("getBoolean".equals(method.getName()) || "m_128471_".equals(method.getName()))) {
                        Object result = method.invoke(tag, key);
                        return Boolean.TRUE.equals(result);
                    }
                }
                for (Method method : tag.getClass().getMethods()) {
                    if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == String.class && method.getReturnType() == boolean.class) {
                        Object result = method.invoke(tag, key);
                        return Boolean.TRUE.equals(result);
                    }
                }
            } catch (Throwable ignored) {
            }
            return false;
        }

        /**
         * Uses the same lookup for strings; a null result or any error becomes an empty string,
         * which callers treat as an absent key.
         */
        String getString(String key) {
            try {
                for (Method method : tag.getClass().getMethods()) {
                    if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == String.class
                            && method.getReturnType() == String.class && ("getString".equals(method.getName()) || "m_128461_".equals(method.getName()))) {
                        Object result = method.invoke(tag, key);
                        return result == null ? "" : result.toString();
                    }
                }
                for (Method method : tag.getClass().getMethods()) {
                    if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == String.class && method.getReturnType() == String.class) {
                        Object result = method.invoke(tag, key);
                        return result == null ? "" : result.toString();
                    }
                }
            } catch (Throwable ignored) {
            }
            return "";
        }

        void putBoolean(String key, boolean value) {
            invokeSetter(key, value, boolean.class);
        }

        void putString(String key, String value) {
            invokeSetter(key, value, String.class);
        }

        /**
         * Calls the first public method whose parameters are exactly (String, type), passing key
         * and value; invoke unboxes the value into the primitive parameter. If nothing matches or
         * the call fails, the write is dropped silently.
         */
        private void invokeSetter(String key, Object value, Class<?> type) {
            try {
                for (Method method : tag.getClass().getMethods()) {
                    if (method.getParameterCount() == 2 && method.getParameterTypes()[0] == String.class
                            && method.getParameterTypes()[1] == type) {
                        method.invoke(tag, key, value);
                        return;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Tier name and relative weight for rollRarity. The name is also the switch key in awaken and
     * the rarity string stored in the tag.
     */
    private record Rarity(String name, double weight) {
    }

    /**
     * name is the species label, weight its relative draw weight, and value its rank. A value of 3
     * or more receives the rarity boost in adjustedSpeciesWeight.
     */
    private record SpeciesChoice(String name, double weight, double value) {
    }
}
