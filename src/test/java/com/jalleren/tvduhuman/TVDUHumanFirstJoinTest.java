/*
 * Runs the mod end to end through the stub server. Players join through Main.join, which posts
 * PlayerLoggedInEvent. Ticks and hits are posted straight onto MinecraftForge.EVENT_BUS, and
 * tvduawakening goes through the dispatcher that Main.start returns. Each test reads its results
 * from the PlayerVariables capability and from the boolean and string tags in the player's
 * persistent data. The dispatcher, the listeners it registered and SERVER_LEVEL are static and
 * shared by every test, while the server and its player list are built anew for each test
 * instance. The roll-based tests use hundreds or thousands of players and accept a range of counts
 * instead of one exact number.
 */
package com.jalleren.tvduhuman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.mcreator.tvdu.network.TvduModVariables.PlayerVariables;
import net.mcreator.tvdu.network.TvduModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

final class TVDUHumanFirstJoinTest {

    /** The mod and the base mod on the Forge bus, as the server console loads them. */
    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = Main.start();
    /**
     * Built with false; the age test contrasts it with a player on a Level built with true, whose
     * END tick must not run the age check.
     */
    private static final Level SERVER_LEVEL = new Level(false);

    /**
     * The seven rarity names; across 5000 forced awakenings every one of them must turn up at
     * least once.
     */
    private static final List<String> TIERS = List.of("Common", "Uncommon", "Rare", "Epic", "Legendary", "Mythic", "Unique");
    /**
     * All 27 species in a fixed order, since a Unique awakening must store exactly this list,
     * order included.
     */
    private static final List<String> ALL_SPECIES = List.of(
            "Witch-Werewolf", "Witch", "Were-witch", "Loophole Witch", "Siphoner-Werewolf", "Siphoner",
            "Untriggered-Wolf", "Werewolf", "Enhanced-Werewolf", "Cursed-Werewolf", "Bound-Wolf",
            "Psychic", "Immortal", "Psychic-Immortal", "Siren", "Psychic-Ruler",
            "Vampire", "Hybrid", "Heretic", "Original", "Original-Hybrid", "Original-Heretic",
            "Tribrid", "Beast-Original", "Beast-Hybrid", "Beast-Heretic", "Beast-Tribrid");
    /** The native species of the base mod's roll, by witch/werewolf/psychic/vampire levels. */
    private static final Map<String, String> NATIVE_SPECIES = Map.of(
            "1.0/0.0/0.0/0.0", "Witch", "2.0/0.0/0.0/0.0", "Loophole Witch", "3.0/0.0/0.0/0.0", "Siphoner",
            "0.0/1.0/0.0/0.0", "Untriggered-Wolf", "0.0/2.0/0.0/0.0", "Werewolf", "0.0/0.0/1.0/0.0", "Psychic");
    /**
     * Allowed sizes of the dna list for the middle tiers, e.g. a Legendary may carry 2 or 3
     * species; Common, Uncommon and Unique are checked by other rules and have no entry.
     */
    private static final Map<String, List<Integer>> DNA_COUNTS = Map.of(
            "Rare", List.of(1, 2), "Epic", List.of(2), "Legendary", List.of(2, 3), "Mythic", List.of(2));

    /**
     * An instance field, so each test gets an empty player list; "tvduawakening all" relies on
     * that to count only this test's players.
     */
    private final MinecraftServer server = new MinecraftServer();

    @Test
    void firstJoinStartsAHumanOnlyOnce() {
        // The base mod's first-join roll listens to the same login event, yet the player must
        // still come out started and human.
        Player player = join("Alex", SERVER_LEVEL);
        PlayerVariables variables = variables(player);
        assertTrue(variables.started);
        assertTrue(isHuman(variables));

        variables.age = 30.0D;
        // The login event is posted directly, not through join, so the player is not added to the
        // list twice; the age set just before must survive it.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertEquals(30.0D, variables.age);
    }

    @Test
    void respawnKeepsTheAwakeningTagsButCopiesNoEmptyString() throws CommandSyntaxException {
        Player sam = join("Sam", SERVER_LEVEL);
        // The result 1 means one player was awakened; permission level 4 passes the command's
        // requirement.
        assertEquals(1, run("tvduawakening Sam", 4));
        // Read from the old entity, which respawn replaces but does not change, so it can be
        // compared with the copy on the new one.
        CompoundTag original = sam.getPersistentData();
        CompoundTag cloned = respawn(sam).getPersistentData();
        assertTrue(cloned.getBoolean("tvduhuman_awakened"));
        assertTrue(cloned.getBoolean("tvduhuman_age22_checked"));
        assertEquals(original.getString("tvduhuman_awaken_rarity"), cloned.getString("tvduhuman_awaken_rarity"));
        assertEquals(original.getString("tvduhuman_dna_species"), cloned.getString("tvduhuman_dna_species"));

        // getString gives "" for a missing key as well, so only the tag's text shows whether an
        // empty rarity or dna string was copied onto a never-awakened player.
        String fresh = respawn(join("Fresh", SERVER_LEVEL)).getPersistentData().toString();
        assertFalse(fresh.contains("tvduhuman_awaken_rarity"), fresh);
        assertFalse(fresh.contains("tvduhuman_dna_species"), fresh);
    }

    @Test
    void ageTwentyTwoRollsOnceAtAboutThirtyPercent() {
        List<Player> players = joinAged(1000, 22.0D);
        // Same age as the thousand below, but on the other kind of level.
        Player client = join("Client", new Level(true));
        Player young = join("Young", SERVER_LEVEL);
        variables(client).age = 22.0D;
        // Just under 22, so the check must not fire yet.
        variables(young).age = 21.9D;

        // START ticks must do nothing; only the END phase runs the check.
        players.forEach(player -> tick(player, TickEvent.Phase.START));
        assertEquals(0, count(players, "tvduhuman_age22_checked"));
        tick(client, TickEvent.Phase.END);
        tick(young, TickEvent.Phase.END);
        assertFalse(client.getPersistentData().getBoolean("tvduhuman_age22_checked"));
        assertFalse(young.getPersistentData().getBoolean("tvduhuman_age22_checked"));

        players.forEach(player -> tick(player, TickEvent.Phase.END));
        int awakened = count(players, "tvduhuman_awakened");
        assertEquals(1000, count(players, "tvduhuman_age22_checked"));
        // 30% of 1000 is 300, and one standard deviation is about 14.5, so 220 to 380 is roughly
        // 5.5 deviations either side.
        assertTrue(awakened > 220 && awakened < 380, "awakened " + awakened);
        // A second END tick must not roll again; the checked tag makes the roll happen once.
        players.forEach(player -> tick(player, TickEvent.Phase.END));
        assertEquals(awakened, count(players, "tvduhuman_awakened"));
    }

    @Test
    void lowHealthHitsAwakenAtAboutFivePercentOnlyAfterTheAgeCheck() {
        // Old enough, but never ticked, so it lacks the checked tag.
        Player unchecked = join("Unchecked", SERVER_LEVEL);
        variables(unchecked).age = 22.0D;
        unchecked.setHealth(1.0F);
        // At 5% per hit, 200 misses in a row would have odds of about 0.95^200, roughly 0.00004,
        // so no awakening here shows the age check is required.
        for (int i = 0; i < 200; i++) {
            MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(unchecked, 0.0F));
        }
        assertFalse(unchecked.getPersistentData().getBoolean("tvduhuman_awakened"));

        List<Player> players = joinAged(3000, 22.0D);
        players.forEach(player -> tick(player, TickEvent.Phase.END));
        // About 30% awaken in the age roll; the roughly 2100 humans left are hit below.
        players.removeIf(player -> player.getPersistentData().getBoolean("tvduhuman_awakened"));
        for (Player player : players) {
            // Health is set directly and the hit deals 0, so only the health before the event
            // decides; 8.0 must never awaken, while 7.5 must at about 5%.
            player.setHealth(8.0F);
            MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(player, 0.0F));
        }
        assertEquals(0, count(players, "tvduhuman_awakened"));

        for (Player player : players) {
            player.setHealth(7.5F);
            MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(player, 0.0F));
        }
        // Integer arithmetic, e.g. 2100 humans give expected 105 and an open range of 52 to 157.
        int expected = players.size() / 20;
        int awakened = count(players, "tvduhuman_awakened");
        assertTrue(awakened > expected / 2 && awakened < expected * 3 / 2, "awakened " + awakened + " of " + players.size());
    }

    @Test
    void awakeningCommandCountsOnlyTheHumansItAwakens() throws CommandSyntaxException {
        Player alex = join("Alex", SERVER_LEVEL);
        join("Sam", SERVER_LEVEL);
        variables(join("Wolf", SERVER_LEVEL)).werewolf = 2.0D;

        // The requirement refuses permission 0, and the dispatcher then treats the command as
        // unknown and throws.
        assertThrows(CommandSyntaxException.class, () -> run("tvduawakening all", 0));
        // An unknown name is no error; it awakens nobody.
        assertEquals(0, run("tvduawakening Nobody", 4));
        // Names match without regard to case.
        assertEquals(1, run("tvduawakening aLEX", 4));
        assertTrue(alex.getPersistentData().getBoolean("tvduhuman_awakened"));
        assertFalse(isHuman(variables(alex)));
        // Already awakened, so this second run awakens nobody.
        assertEquals(0, run("tvduawakening alex", 4));
        // Only Sam is left: Alex is awakened and Wolf's werewolf level makes it non-human.
        assertEquals(1, run("tvduawakening all", 4));
        // Nobody human remains, so 0 comes back whether ALL is read as the keyword or as a name.
        assertEquals(0, run("tvduawakening ALL", 4));
    }

    @Test
    void forcedAwakeningsFollowTheRulesOfEveryTier() throws CommandSyntaxException {
        // Age 16 is under the age-check threshold, so every awakening here comes from the command.
        List<Player> players = joinAged(5000, 16.0D);
        PrintStream console = System.out;
        ByteArrayOutputStream chat = new ByteArrayOutputStream();
        // Messages sent to players are printed to System.out, so capturing it lets each player's
        // announced rarity be matched against the stored tag.
        System.setOut(new PrintStream(chat, true, StandardCharsets.UTF_8));
        try {
            assertEquals(players.size(), run("tvduawakening all", 4));
        } finally {
            // Restored in finally so a failing command does not leave later output captured.
            System.setOut(console);
        }
        Map<String, String> toldRarity = new HashMap<>();
        // Group 1 is the player name and group 2 the word after the white format code; a name seen
        // twice keeps its last rarity.
        Matcher told = Pattern.compile("\\[(\\S+)'s chat] .*Rarity: \u00A7f(\\S+)").matcher(chat.toString(StandardCharsets.UTF_8));
        while (told.find()) {
            toldRarity.put(told.group(1), told.group(2));
        }

        Set<String> tiers = new HashSet<>();
        int hybrids = 0;
        int sirens = 0;
        for (Player player : players) {
            PlayerVariables variables = variables(player);
            CompoundTag tag = player.getPersistentData();
            String rarity = tag.getString("tvduhuman_awaken_rarity");
            // The stored species are joined by "|"; split gives one element when there is no
            // separator.
            List<String> dna = Arrays.asList(tag.getString("tvduhuman_dna_species").split("\\|"));
            assertFalse(isHuman(variables));
            assertTrue(TIERS.contains(rarity), rarity);
            assertEquals(rarity, toldRarity.get(player.getGameProfile().getName()));
            tiers.add(rarity);
            if (rarity.equals("Common") || rarity.equals("Uncommon")) {
                // Built from the doubles' text, e.g. witch 2.0 gives "2.0/0.0/0.0/0.0", which must
                // map to Loophole Witch as the only species.
                String levels = variables.witch + "/" + variables.werewolf + "/" + variables.psychic + "/" + variables.vampire;
                assertEquals(List.of(NATIVE_SPECIES.get(levels)), dna, levels);
            } else if (rarity.equals("Unique")) {
                assertUniqueOutcome(player, variables, dna);
            } else {
                // Rare, Epic, Legendary and Mythic reach here, each found in DNA_COUNTS.
                assertTrue(DNA_COUNTS.get(rarity).contains(dna.size()), rarity + " " + dna);
                // A set of the same size proves no species repeats.
                assertEquals(dna.size(), new HashSet<>(dna).size(), dna.toString());
                assertTrue(ALL_SPECIES.containsAll(dna), dna.toString());
                if (dna.contains("Hybrid")) {
                    hybrids++;
                    // A Hybrid must come with vampire and werewolf levels of at least 2 and
                    // vampire speed set.
                    assertTrue(variables.vampire >= 2.0D && variables.werewolf >= 2.0D && variables.vampirespeed, dna.toString());
                }
                if (dna.contains("Siren")) {
                    sirens++;
                    assertTrue(variables.siren, dna.toString());
                }
            }
        }
        // Across 5000 rolls, every tier and at least one Hybrid and one Siren must have occurred.
        assertEquals(Set.copyOf(TIERS), tiers);
        assertTrue(hybrids > 0 && sirens > 0);
    }

    private void assertUniqueOutcome(Player player, PlayerVariables variables, List<String> dna) {
        // Unique grants every species, in the order of ALL_SPECIES.
        assertEquals(ALL_SPECIES, dna);
        // Note the order: vampire is listed before psychic, unlike the isHuman check.
        assertEquals(List.of(3.0D, 5.0D, 11.0D, 5.0D, 13.0D),
                List.of(variables.witch, variables.werewolf, variables.vampire, variables.psychic, variables.bloodline));
        assertTrue(variables.twin && variables.muse && variables.doppelganger && variables.firstborn);
        assertTrue(variables.potentmagic && variables.phoenix && variables.siren);
        assertTrue(variables.magicmax >= 2500.0D && variables.magiccurrent == variables.magicmax);
        assertTrue(variables.energymax >= 2000.0D && variables.energycurrent == variables.energymax);
        CompoundTag tag = player.getPersistentData();
        assertEquals("Halliwell", tag.getString("tvduhuman_bloodline_override"));
        String perks = "Unknown|Labonair|Mikaelson|Hagen|Bennett|Parker|Saltzman|Griffith|Claire|Petrova|Salvatore|Forbes";
        assertEquals(perks, tag.getString("tvduhuman_halliwell_perks"));
        // The perk list must also be copied onto the respawned entity.
        assertEquals(perks, respawn(player).getPersistentData().getString("tvduhuman_halliwell_perks"));
    }

    private Player join(String name, Level level) {
        // Adds the player to this test's server and posts the login event before returning.
        return Main.join(server, level, name);
    }

    private List<Player> joinAged(int count, double age) {
        List<Player> players = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Player player = join("Player" + i, SERVER_LEVEL);
            // Set after join returns, so anything the login listeners did to age is overwritten.
            variables(player).age = age;
            players.add(player);
        }
        return players;
    }

    private Player respawn(Player player) {
        // Returns the new entity; the old one is replaced in the player list.
        return Main.respawn(server, player);
    }

    private int run(String command, int permissionLevel) throws CommandSyntaxException {
        // Returns the command's own result; a refused or unparsable command throws instead.
        return DISPATCHER.execute(command, new CommandSourceStack(server, permissionLevel));
    }

    private static void tick(Player player, TickEvent.Phase phase) {
        // One phase per call, unlike the console's tick verb, which posts START and END together.
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(phase, player));
    }

    private static int count(List<Player> players, String tag) {
        // A missing tag counts as false.
        return (int) players.stream().filter(player -> player.getPersistentData().getBoolean(tag)).count();
    }

    private static PlayerVariables variables(Player player) {
        // The test assumes every player carries the capability.
        return player.getCapability(TvduModVariables.PLAYER_VARIABLES).orElse(null);
    }

    /**
     * Human means all four species levels are zero or below; bloodline and the flags play no part.
     */
    private static boolean isHuman(PlayerVariables variables) {
        return variables.witch <= 0.0D && variables.werewolf <= 0.0D && variables.vampire <= 0.0D && variables.psychic <= 0.0D;
    }
}
