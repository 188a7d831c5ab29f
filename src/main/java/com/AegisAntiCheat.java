/*
 * Watches player movement, combat, totem and block-placing events, adds a weight per check to a
 * per-player score on each hit, and flags the player once the score reaches a threshold across
 * enough distinct check names. Each event handler runs its own test and hands hits to
 * handleViolation, which updates the shared score and type maps, alerts permitted online players
 * and appends to a log file. A repeating task lowers every score by a fixed amount and drops
 * entries that reach zero. Once a player is flagged, several handlers cancel the event that
 * triggered a hit. Defaults must be written before the decay task reads its settings.
 */
package com;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class AegisAntiCheat extends JavaPlugin implements Listener {

    /**
     * Replaced by the reload subcommand, so handlers always read the current configuration.
     */
    private FileConfiguration config;

    /**
     * Summed weights minus decay; an entry is removed once it falls to zero or below.
     */
    private final Map<UUID, Double> violationScore = new ConcurrentHashMap<>();
    /**
     * Check names seen since the score was last cleared; removed together with the score, so the
     * distinct count restarts with it.
     */
    private final Map<UUID, Set<String>> violationTypes = new ConcurrentHashMap<>();
    /**
     * Time when the current run of level, off-ground moves began.
     */
    private final Map<UUID, Long> airTime = new ConcurrentHashMap<>();
    /**
     * Shared by onFastPlace and onHitKillaura, so a block place followed soon by a hit, or the
     * reverse, is timed against the other action.
     */
    private final Map<UUID, Long> lastActionTime = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastTotem = new ConcurrentHashMap<>();
    /**
     * Only unflagPlayer removes entries; neither decay nor quitting clears a flag.
     */
    private final Set<UUID> flaggedPlayers = ConcurrentHashMap.newKeySet();

    private File logFile;
    private BukkitTask decayTask;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet.
        saveDefaultConfig();
        config = getConfig();
        // Must run before startDecayTask, which reads decay-interval-seconds and decay-amount
        // once.
        setDefaultsIfMissing();

        getServer().getPluginManager().registerEvents(this, this);
        setupLogFile();
        startDecayTask();

        // getCommand returns null when the command is not declared for this plugin.
        if (getCommand("aegis") != null) {
            getCommand("aegis").setExecutor((sender, cmd, label, args) -> {
                // Either permission grants every subcommand.
                if (!sender.hasPermission("aegis.reload") && !sender.hasPermission("aegis.admin")) {
                    sender.sendMessage(ChatColor.RED + "[AegisAC] No permission.");
                    return true;
                }

                if (args.length == 1) {
                    if (args[0].equalsIgnoreCase("reload")) {
                        // The decay task keeps the interval and amount it captured at start, so
                        // reload does not change them.
                        reloadConfig();
                        config = getConfig();
                        sender.sendMessage(ChatColor.GREEN + "[AegisAC] Reloaded!");
                        return true;
                    } else if (args[0].equalsIgnoreCase("status")) {
                        sender.sendMessage(ChatColor.YELLOW + "[AegisAC] Plugin enabled. Flag-threshold: " + config.getDouble("flag-threshold"));
                        return true;
                    }
                } else if (args.length == 2 && args[0].equalsIgnoreCase("unflag")) {
                    // Looks up an online player only; offline names report not found.
                    Player target = Bukkit.getPlayer(args[1]);
                    if (target == null) {
                        sender.sendMessage(ChatColor.RED + "Player not found.");
                        return true;
                    }
                    // Also clears score and check names, so the player starts again from zero.
                    unflagPlayer(target.getUniqueId());
                    sender.sendMessage(ChatColor.GREEN + "Player " + target.getName() + " unflagged.");
                    return true;
                }

                // Reached for any other argument count or unknown subcommand.
                sender.sendMessage(ChatColor.YELLOW + "Usage: /aegis reload|status|unflag <player>");
                return true;
            });
        } else {
            getLogger().warning("Command 'aegis' is not defined in plugin.yml or could not be found.");
        }

        getLogger().info("AegisAC v1.3 enabled successfully!");
    }

    @Override
    public void onDisable() {
        // Null when enabling stopped before the task was scheduled.
        if (decayTask != null) decayTask.cancel();
    }

    private void setDefaultsIfMissing() {
        config.addDefault("alerts", true);
        config.addDefault("flag-threshold", 5.0);
        config.addDefault("required-distinct-checks", 2);
        config.addDefault("decay-interval-seconds", 30);
        config.addDefault("decay-amount", 0.5);
        config.addDefault("fly-threshold-ms", 1200);
        config.addDefault("speed-threshold", 0.9);
        config.addDefault("reach-limit", 3.4);
        config.addDefault("velocity-delay-ticks", 2);
        config.addDefault("autototem-delay-ms", 250);
        config.addDefault("nofall-tolerance", 3);
        config.addDefault("fastplace-threshold-ms", 100);
        config.addDefault("killaura-hit-delay-ms", 250);
        config.addDefault("scaffold-angle-limit", 80);
        // addDefault keeps existing file values; the weights are then filled in one by one because
        // the default map is empty.
        config.addDefault("violation-weight", new HashMap<>());

        // getValues(false) returns only the direct keys, so each missing check name gets its own
        // weight while values already in the file stay.
        Map<String, Object> weights = config.getConfigurationSection("violation-weight") == null ?
                new HashMap<>() : config.getConfigurationSection("violation-weight").getValues(false);
        if (!weights.containsKey("Fly")) config.set("violation-weight.Fly", 1.5);
        if (!weights.containsKey("Speed")) config.set("violation-weight.Speed", 1.2);
        if (!weights.containsKey("Reach")) config.set("violation-weight.Reach", 1.3);
        if (!weights.containsKey("Velocity")) config.set("violation-weight.Velocity", 1.0);
        if (!weights.containsKey("Criticals")) config.set("violation-weight.Criticals", 1.0);
        if (!weights.containsKey("AutoTotem")) config.set("violation-weight.AutoTotem", 1.4);
        if (!weights.containsKey("NoFall")) config.set("violation-weight.NoFall", 0.8);
        if (!weights.containsKey("FastPlace")) config.set("violation-weight.FastPlace", 1.0);
        if (!weights.containsKey("KillAura")) config.set("violation-weight.KillAura", 1.6);
        if (!weights.containsKey("Scaffold")) config.set("violation-weight.Scaffold", 1.0);

        // Makes the defaults part of the saved file, so saveConfig writes any missing keys out.
        config.options().copyDefaults(true);
        saveConfig();
    }

    private void startDecayTask() {
        // Clamped to at least one second; Bukkit runs 20 ticks a second, so the default 30 gives a
        // 600-tick period and first run.
        int interval = Math.max(1, config.getInt("decay-interval-seconds"));
        double decay = config.getDouble("decay-amount");
        decayTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            try {
                // Iterates a snapshot of the keys so entries can be removed during the pass.
                // Example with decay 0.5: a score of 1.2 becomes 0.7, then 0.2, and on the third
                // run -0.3, which removes it along with its check names.
                for (UUID id : new HashSet<>(violationScore.keySet())) {
                    double v = violationScore.getOrDefault(id, 0.0) - decay;
                    if (v <= 0) {
                        violationScore.remove(id);
                        violationTypes.remove(id);
                    } else {
                        violationScore.put(id, v);
                    }
                }
            } catch (Exception ex) {
                getLogger().warning("Error in decay task: " + ex.getMessage());
            }
        }, 20L * interval, 20L * interval);
    }

    private void setupLogFile() {
        try {
            File folder = new File(getDataFolder(), "logs");
            // A failed mkdirs is only warned about; logFile is still set and later writes report
            // their own IOException.
            if (!folder.exists() && !folder.mkdirs()) {
                getLogger().warning("Could not create logs directory: " + folder.getAbsolutePath());
            }
            logFile = new File(folder, "violations.log");
            if (!logFile.exists() && !logFile.createNewFile()) {
                getLogger().warning("Could not create log file: " + logFile.getAbsolutePath());
            }
        } catch (IOException e) {
            getLogger().severe("Could not set up log file: " + e.getMessage());
        }
    }

    /**
     * Synchronized so lines from different threads are not interleaved; the file is opened in
     * append mode for each line.
     */
    private synchronized void logToFile(String line) {
        if (logFile == null) return;
        try (FileWriter fw = new FileWriter(logFile, true)) {
            fw.write("[" + new Date() + "] " + line + System.lineSeparator());
        } catch (IOException e) {
            getLogger().warning("Failed to write to log: " + e.getMessage());
        }
    }

    private void alertAdmins(String msg) {
        // With alerts off, both the chat messages and the console line are skipped; the file log
        // is unaffected.
        if (!config.getBoolean("alerts")) return;
        for (Player admin : Bukkit.getOnlinePlayers()) {
            if (admin.hasPermission("aegis.alerts") || admin.hasPermission("aegis.admin")) {
                admin.sendMessage(ChatColor.RED + "[AegisAC] " + ChatColor.GRAY + msg);
            }
        }
        getLogger().info("[AegisAC] " + msg);
    }

    /**
     * Players in flight, allowed to fly, in creative mode, riding a vehicle or holding the bypass
     * permission are not checked.
     */
    private boolean shouldIgnore(Player p) {
        if (p == null) return true;
        return p.hasPermission("aegis.bypass")
                || p.isFlying()
                || p.getAllowFlight()
                || p.getGameMode() == GameMode.CREATIVE
                || p.isInsideVehicle();
    }

    /**
     * Falls back to the same numbers setDefaultsIfMissing writes, and to 1.0 for any unknown name.
     */
    private double getWeight(String reason) {
        String path = "violation-weight." + reason;
        if (config.contains(path)) {
            return config.getDouble(path);
        }
        switch (reason) {
            case "Fly": return 1.5;
            case "Speed": return 1.2;
            case "Reach": return 1.3;
            case "Velocity": return 1.0;
            case "Criticals": return 1.0;
            case "AutoTotem": return 1.4;
            case "NoFall": return 0.8;
            case "FastPlace": return 1.0;
            case "KillAura": return 1.6;
            case "Scaffold": return 1.0;
            default: return 1.0;
        }
    }

    private void handleViolation(Player p, String reason) {
        if (p == null) return;
        // Repeated here so handlers that skip the check themselves, such as onTotem, onNoFall and
        // onKnockback, still respect it.
        if (shouldIgnore(p)) return;
        UUID id = p.getUniqueId();

        double weight = getWeight(reason);
        double newScore = violationScore.getOrDefault(id, 0.0) + weight;
        violationScore.put(id, newScore);

        // The set is synchronized because the decay task and event handlers can reach the same
        // player's entry.
        violationTypes.computeIfAbsent(id, k -> Collections.synchronizedSet(new HashSet<>())).add(reason);
        int distinct = violationTypes.getOrDefault(id, Collections.emptySet()).size();

        double threshold = config.getDouble("flag-threshold");
        // Clamped to at least one, so a zero or negative setting still needs one check name.
        int requiredDistinct = Math.max(1, config.getInt("required-distinct-checks"));

        String shortMsg = p.getName() + " got " + reason + " (+" + weight + ") -> score=" + String.format("%.2f", newScore)
                + " distinct=" + distinct + "/" + requiredDistinct + " threshold=" + threshold;
        // Every hit is announced and logged, not only flags.
        alertAdmins(shortMsg);
        logToFile(shortMsg);

        // With threshold 5.0, two required names and Fly weight 1.5, four Fly hits give 6.0 but
        // one name, so no flag; one more Speed hit (+1.2) gives 7.2 with two names and flags. The
        // membership test makes the flag message appear once.
        if (newScore >= threshold && distinct >= requiredDistinct && !flaggedPlayers.contains(id)) {
            flaggedPlayers.add(id);
            String m = p.getName() + " flagged as suspicious (score=" + String.format("%.2f", newScore) + "). No auto-kick will be performed.";
            alertAdmins(m);
            logToFile(m);
        }
    }

    private boolean isFlagged(UUID id) {
        return flaggedPlayers.contains(id);
    }

    private void unflagPlayer(UUID id) {
        flaggedPlayers.remove(id);
        violationScore.remove(id);
        violationTypes.remove(id);
    }

    @EventHandler(ignoreCancelled = true)
    public void onMoveFly(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        if (p == null) {
            return;
        }

        if (shouldIgnore(p)) {
            return;
        }

        if (e.getFrom() == null || e.getTo() == null) return;

        // Hovering at a constant height while not on the ground
        double dy = e.getTo().getY() - e.getFrom().getY();
        // A vertical change under 1e-6 while not on the ground counts as hovering.
        if (Math.abs(dy) < 1e-6 && !p.isOnGround()) {
            // putIfAbsent keeps the start of the run, so later moves measure against it.
            airTime.putIfAbsent(p.getUniqueId(), System.currentTimeMillis());
            long diff = System.currentTimeMillis() - airTime.get(p.getUniqueId());
            // With 1200 ms, every hovering move after 1.2 s of hovering adds another hit, not just
            // the first.
            if (diff > config.getInt("fly-threshold-ms")) {
                handleViolation(p, "Fly");
                if (isFlagged(p.getUniqueId())) {
                    p.setAllowFlight(false);
                }
            }
        } else {
            // Any vertical change or ground contact ends the run.
            airTime.remove(p.getUniqueId());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onMoveSpeed(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        if (p == null) {
            return;
        }

        if (shouldIgnore(p)) {
            return;
        }

        if (e.getFrom() == null || e.getTo() == null) return;

        double dx = e.getTo().getX() - e.getFrom().getX();
        double dz = e.getTo().getZ() - e.getFrom().getZ();
        // Horizontal distance between two consecutive positions, so a fall does not count. With
        // 0.9, any single move longer than 0.9 blocks across counts.
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Each qualifying move event adds a hit on its own.
        if (dist > config.getDouble("speed-threshold")) {
            handleViolation(p, "Speed");
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onHitReach(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player)) {
            return;
        }
        if (!(e.getEntity() instanceof Player)) {
            return;
        }
        Player attacker = (Player) e.getDamager();
        Player victim = (Player) e.getEntity();

        if (shouldIgnore(attacker)) {
            return;
        }

        // Measured between the two players' foot locations, not eye positions.
        double dist = attacker.getLocation().distance(victim.getLocation());
        if (dist > config.getDouble("reach-limit")) {
            handleViolation(attacker, "Reach");
            if (isFlagged(attacker.getUniqueId())) {
                // Hits are only cancelled once the attacker is flagged; earlier hits go through.
                e.setCancelled(true);
                logToFile(attacker.getName() + " hit cancelled due to being flagged (Reach).");
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onKnockback(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player)) {
            return;
        }
        // Only damage dealt by an entity knocks back; fire, poison or a fall do not.
        if (!(e instanceof EntityDamageByEntityEvent)) return;
        Player p = (Player) e.getEntity();
        final Vector before = p.getVelocity();
        // At least one tick, so the velocity is read after the server has applied knockback.
        int delay = Math.max(1, config.getInt("velocity-delay-ticks"));
        // An unchanged velocity after the delay means the knockback was not taken
        Bukkit.getScheduler().runTaskLater(this, () -> {
            try {
                // The player may have left before the delayed task runs.
                if (!p.isOnline()) return;
                Vector after = p.getVelocity();
                // Requires an exact match, so any change at all counts as knockback taken.
                if (before.equals(after)) {
                    handleViolation(p, "Velocity");
                }
            } catch (Exception ex) {
                getLogger().warning("Error in knockback check: " + ex.getMessage());
            }
        }, delay);
    }

    @EventHandler(ignoreCancelled = true)
    public void onCrits(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player)) {
            return;
        }
        Player p = (Player) e.getDamager();

        if (shouldIgnore(p)) {
            return;
        }

        // Any hit while airborne and moving downward counts, whether or not the game scored it as
        // critical.
        if (!p.isOnGround() && p.getVelocity().getY() < 0) {
            handleViolation(p, "Criticals");
            if (isFlagged(p.getUniqueId())) {
                e.setCancelled(true);
                logToFile(p.getName() + " critical hit cancelled due to being flagged.");
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onTotem(EntityResurrectEvent e) {
        if (!(e.getEntity() instanceof Player)) {
            return;
        }
        Player p = (Player) e.getEntity();
        long now = System.currentTimeMillis();
        // Defaults to 0, so the first resurrection compares against a huge gap and never counts.
        long last = lastTotem.getOrDefault(p.getUniqueId(), 0L);
        // With 250 ms, two resurrections 200 ms apart count.
        if (now - last < config.getInt("autototem-delay-ms")) {
            handleViolation(p, "AutoTotem");
        }
        // Updated on every resurrection, so each is timed against the one just before it.
        lastTotem.put(p.getUniqueId(), now);
    }

    @EventHandler(ignoreCancelled = true)
    public void onNoFall(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player)) {
            return;
        }
        Player p = (Player) e.getEntity();
        if (e.getCause() == EntityDamageEvent.DamageCause.FALL) {
            // Compares damage after all modifiers, so any fall that ends at exactly zero counts.
            if (e.getFinalDamage() == 0.0) {
                handleViolation(p, "NoFall");
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onFastPlace(BlockPlaceEvent e) {
        Player p = e.getPlayer();
        if (p == null) {
            return;
        }

        if (shouldIgnore(p)) {
            return;
        }

        long now = System.currentTimeMillis();
        // The first placement compares against 0 and never counts.
        long last = lastActionTime.getOrDefault(p.getUniqueId(), 0L);
        // With 100 ms, placements at 1000 and 1080 ms are 80 ms apart and count.
        if (now - last < config.getInt("fastplace-threshold-ms")) {
            handleViolation(p, "FastPlace");
            if (isFlagged(p.getUniqueId())) {
                e.setCancelled(true);
                logToFile(p.getName() + " block place cancelled due to being flagged (FastPlace).");
            }
        }
        lastActionTime.put(p.getUniqueId(), now);
    }

    @EventHandler(ignoreCancelled = true)
    public void onHitKillaura(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player)) {
            return;
        }
        Player p = (Player) e.getDamager();

        if (shouldIgnore(p)) {
            return;
        }

        long now = System.currentTimeMillis();
        // Timed against the last place or hit, so a block placed 200 ms before a hit counts toward
        // KillAura with the 250 ms default.
        long last = lastActionTime.getOrDefault(p.getUniqueId(), 0L);
        if (now - last < config.getInt("killaura-hit-delay-ms")) {
            handleViolation(p, "KillAura");
            if (isFlagged(p.getUniqueId())) {
                e.setCancelled(true);
                logToFile(p.getName() + " attack cancelled due to being flagged (KillAura).");
            }
        }
        lastActionTime.put(p.getUniqueId(), now);
    }

    @EventHandler(ignoreCancelled = true)
    public void onScaffold(BlockPlaceEvent e) {
        Player p = e.getPlayer();
        if (p == null) {
            return;
        }

        if (shouldIgnore(p)) {
            return;
        }

        // Pitch runs from -90 to 90; with limit 80, a placement looking at 45 degrees counts while
        // one at 85 does not.
        float pitch = Math.abs(p.getLocation().getPitch());
        if (pitch < config.getInt("scaffold-angle-limit")) {
            handleViolation(p, "Scaffold");
            if (isFlagged(p.getUniqueId())) {
                e.setCancelled(true);
                logToFile(p.getName() + " scaffold place cancelled due to being flagged.");
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        // Flags are kept, so a returning player stays flagged while the score restarts from zero.
        UUID id = e.getPlayer().getUniqueId();
        airTime.remove(id);
        lastActionTime.remove(id);
        lastTotem.remove(id);
        violationScore.remove(id);
        violationTypes.remove(id);
    }
}
