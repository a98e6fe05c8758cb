// Stand-in for the game's dedicated server: loads the mods' listeners on the Forge bus, then reads
// console lines that join players, tick, hurt, respawn and run commands.
package net.minecraft.server;

import com.jalleren.tvduhuman.TVDUHumanFirstJoin;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.mcreator.tvdu.network.TvduModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        CommandDispatcher<CommandSourceStack> dispatcher = start();
        MinecraftServer server = new MinecraftServer();
        CommandSourceStack console = new CommandSourceStack(server, 4);
        Level level = new Level(false);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !"stop".equals(line.trim()); line = in.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            try {
                handle(line.trim().split(" +"), line, server, console, dispatcher, level);
            } catch (NumberFormatException e) {
                System.out.println("Not a number: " + e.getMessage());
            }
        }
    }

    /**
     * Registers the base mod's listeners and the mod on the Forge bus and hands the command
     * dispatcher out through RegisterCommandsEvent, as the game does at start.
     */
    public static CommandDispatcher<CommandSourceStack> start() {
        MinecraftForge.EVENT_BUS.register(TvduModVariables.class);
        MinecraftForge.EVENT_BUS.register(TVDUHumanFirstJoin.class);
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        return dispatcher;
    }

    /**
     * A new player logs in: added to the player list, then PlayerLoggedInEvent is posted.
     */
    public static Player join(MinecraftServer server, Level level, String name) {
        Player player = new Player(level, new GameProfile(name));
        server.getPlayerList().getPlayers().add(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /**
     * The player is recreated as a new entity, which replaces the old one in the player list after
     * PlayerEvent.Clone is posted.
     */
    public static Player respawn(MinecraftServer server, Player player) {
        Player respawned = new Player(player.getLevel(), player.getGameProfile());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, player));
        List<Player> players = server.getPlayerList().getPlayers();
        players.set(players.indexOf(player), respawned);
        return respawned;
    }

    private static void handle(String[] words, String line, MinecraftServer server, CommandSourceStack console,
                               CommandDispatcher<CommandSourceStack> dispatcher, Level level) {
        List<Player> players = server.getPlayerList().getPlayers();
        String verb = words[0];
        if ("join".equals(verb) && words.length == 2) {
            join(server, level, words[1]);
            System.out.println(words[1] + " joined the game");
        } else if ("tick".equals(verb) && words.length == 1) {
            // Players tick only when a tick line is typed, once with START and once with END each,
            // unlike the game's server, which ticks on its own twenty times a second.
            for (Player player : List.copyOf(players)) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            }
        } else if (List.of("age", "hurt").contains(verb) && words.length == 3
                || List.of("respawn", "info").contains(verb) && words.length == 2) {
            Player player = find(players, words[1]);
            if (player == null) {
                System.out.println("No player named " + words[1]);
                return;
            }
            TvduModVariables.PlayerVariables variables = player.getCapability(TvduModVariables.PLAYER_VARIABLES).orElse(null);
            switch (verb) {
                case "age" -> variables.age = Double.parseDouble(words[2]);
                case "hurt" -> {
                    float amount = Float.parseFloat(words[2]);
                    MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(player, amount));
                    // Health drops by the typed amount even if a listener cancels the event or
                    // changes its amount, whereas Forge skips cancelled damage and applies the
                    // changed amount.
                    player.setHealth(player.getHealth() - amount);
                    System.out.println(words[1] + " health " + player.getHealth());
                }
                case "respawn" -> {
                    respawn(server, player);
                    System.out.println(words[1] + " respawned");
                }
                default -> {
                    System.out.println(words[1] + " data " + player.getPersistentData());
                    System.out.println(words[1] + " started " + variables.started + ", age " + variables.age
                            + ", witch " + variables.witch + ", werewolf " + variables.werewolf
                            + ", vampire " + variables.vampire + ", psychic " + variables.psychic
                            + ", bloodline " + variables.bloodline + ", twin " + variables.twin + ", muse " + variables.muse
                            + ", doppelganger " + variables.doppelganger + ", firstborn " + variables.firstborn
                            + ", magic " + variables.magiccurrent + "/" + variables.magicmax
                            + ", energy " + variables.energycurrent + "/" + variables.energymax);
                }
            }
        } else {
            try {
                System.out.println("Result: " + dispatcher.execute(line, console));
            } catch (CommandSyntaxException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    private static Player find(List<Player> players, String name) {
        for (Player player : players) {
            if (player.getGameProfile().getName().equals(name)) {
                return player;
            }
        }
        return null;
    }
}
