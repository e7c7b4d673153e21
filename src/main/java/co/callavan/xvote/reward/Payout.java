package co.callavan.xvote.reward;

import co.callavan.xvote.api.event.VoteRewardEvent;
import co.callavan.xvote.core.hook.VaultEconomy;
import co.callavan.xvote.core.task.Tasks;
import co.callavan.xvote.core.text.Message;
import co.callavan.xvote.core.text.Placeholders;
import co.callavan.xvote.vote.Facts;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Turns a vote into its rewards: which ones it earned, and how they get delivered.
 *
 * <p>The configuration is read through a {@link Supplier}, so each vote is judged against the
 * rewards current when it arrives.
 */
public final class Payout {
    /**
     * The facts a reward's message and commands are allowed to quote.
     *
     * @param site        the operator's name for the site.
     * @param commandSite a console-safe token for the site.
     * @param total       the vote that earned this.
     * @param streak      where that vote sits in the player's run of days.
     */
    public record Context(String site, String commandSite, int total, int streak) {
    }

    /**
     * What to do with items the inventory could not hold.
     */
    @FunctionalInterface
    public interface Hold {
        void hold(Player player, List<ItemStack> stacks);
    }

    private final Supplier<Rewards> config;
    private final RewardTypes types;
    private final VaultEconomy economy;
    private final Tasks tasks;
    private final Logger log;
    private final Hold hold;
    /**
     * Keys already warned about, so each warning is logged once until reloaded() clears the set.
     */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    public Payout(
            Supplier<Rewards> config,
            RewardTypes types,
            VaultEconomy economy,
            Tasks tasks,
            Logger log,
            Hold hold
    ) {
        this.config = config;
        this.types = types;
        this.economy = economy;
        this.tasks = tasks;
        this.log = log;
        this.hold = hold;
    }

    /**
     * A reload may have fixed whatever was missing, so warn about it again.
     */
    public void reloaded() {
        warned.clear();
    }

    /**
     * Reward one vote: work out what it earned, let {@link VoteRewardEvent} listeners change or
     * cancel that, and give it.
     */
    public void vote(Player player, Facts facts) {
        // Read once, so the whole vote uses one configuration even if a reload swaps it mid-way.
        Rewards config = this.config.get();
        // A copy, so event listeners can change the list without touching the configuration's own.
        List<String> earned = new ArrayList<>(config.earned(facts));
        // With no listeners, no event is built.
        if (VoteRewardEvent.getHandlerList().getRegisteredListeners().length > 0) {
            VoteRewardEvent event = new VoteRewardEvent(player, facts.site(), earned);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return;
            }
            // The listener's list replaces the earned one; names it adds that match no reward are
            // skipped in give.
            earned = event.getRewards();
        }
        give(
                player,
                config,
                earned,
                new Context(
                        config.siteName(facts.site()),
                        config.commandSite(facts.site()),
                        facts.number(),
                        facts.streak()
                )
        );
    }

    /**
     * Give these rewards by name; items that don't fit go to {@link Hold}.
     */
    public void give(Player player, Rewards config, List<String> names, Context where) {
        // Leftovers from every reward are gathered here and handed to Hold in one call.
        List<ItemStack> held = new ArrayList<>();
        for (String name : names) {
            Rewards.Reward reward = config.reward(name);
            if (reward == null) {
                continue;
            }
            // One reward failing is logged and the rest are still given.
            try {
                give(player, reward, where, held);
            } catch (RuntimeException e) {
                log.log(Level.WARNING, "Couldn't give " + player.getName() + " the reward " + name, e);
            }
        }
        if (!held.isEmpty()) {
            hold.hold(player, held);
        }
    }

    private void give(Player player, Rewards.Reward reward, Context where, List<ItemStack> held) {
        // nextDouble(100) falls in [0, 100), so chance 25 gives 25% odds and 0 never gives. A
        // chance of 100 or more skips the roll.
        if (reward.chance() < 100 && ThreadLocalRandom.current().nextDouble(100) >= reward.chance()) {
            return;
        }
        TagResolver placeholders = placeholders(player, where);
        if (reward.money() > 0) {
            if (!economy.ready()) {
                // The key is "money" for every reward, so a missing economy is logged once in all,
                // not once per reward.
                once(
                        "money",
                        "Reward "
                                + reward.name()
                                + " gives money, but there's no economy: install Vault and an economy plugin. "
                                + "Money rewards are skipped until then."
                );
            } else if (!economy.give(player, reward.money())) {
                once(
                        "money-refused",
                        "The economy refused a money reward for " + player.getName() + "."
                );
            }
        }
        for (ItemStack item : reward.items()) {
            // Each piece is at most one stack: 150 of an item that stacks to 64 goes in as 64, 64
            // and 22.
            for (ItemStack piece : split(item)) {
                // What doesn't fit comes back out.
                held.addAll(player.getInventory().addItem(piece).values());
            }
        }
        if (!reward.commands().isEmpty()) {
            // The text is filled in now, and the lambda only runs these fixed strings later on the
            // global scheduler.
            List<String> commands = new ArrayList<>(reward.commands().size());
            for (String command : reward.commands()) {
                commands.add(fill(command, player, where));
            }
            tasks.global(() -> {
                for (String command : commands) {
                    // A leading slash is dropped, so both "/give" and "give" dispatch the same.
                    String line = command.startsWith("/") ? command.substring(1) : command;
                    try {
                        // A failing command is logged and the commands after it still run.
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
                    } catch (RuntimeException e) {
                        log.log(Level.WARNING, "Reward " + reward.name() + "'s command failed: " + line, e);
                    }
                }
            });
        }
        reward.message().send(player, placeholders);
        if (!reward.broadcast().isEmpty()) {
            broadcast(reward.broadcast().chat(placeholders));
        }
        if (!reward.sound().isNone()) {
            reward.sound().play(player);
        }
        for (String custom : reward.custom()) {
            // The first word names the reward type and the rest, if any, goes to it untouched.
            // Placeholders are filled first, so they can sit in the type's own text.
            String[] parts = fill(custom, player, where).strip().split("\\s+", 2);
            RewardTypes.Registered registered = types.get(parts[0]);
            // An unknown type, or one whose plugin is disabled, is warned about once per type id.
            if (registered == null || !registered.plugin().isEnabled()) {
                once(
                        "type:" + parts[0],
                        "Reward "
                                + reward.name()
                                + " uses the reward type \""
                                + parts[0]
                                + "\", which no enabled plugin has added; it's skipped."
                );
                continue;
            }
            registered.type().give(
                    player,
                    parts.length > 1 ? parts[1] : ""
            );
        }
    }

    private static List<ItemStack> split(ItemStack item) {
        // The cap is at least 1, so the loop always ends even when the max stack size reads 0.
        int cap = Math.max(1, item.getMaxStackSize());
        List<ItemStack> stacks = new ArrayList<>();
        for (int left = item.getAmount(); left > 0; left -= cap) {
            ItemStack stack = item.clone();
            stack.setAmount(Math.min(cap, left));
            stacks.add(stack);
        }
        return stacks;
    }

    /**
     * Every tag a reward message is allowed to quote.
     */
    public static TagResolver placeholders(Player player, Context where) {
        return TagResolver.resolver(
                Placeholders.text("player", player.getName()),
                Placeholders.text("uuid", player.getUniqueId()),
                Placeholders.text("site", where.site()),
                Placeholders.text("total", where.total()),
                Placeholders.text("streak", where.streak())
        );
    }

    /**
     * The classic tags, for console commands: they run plain, with no TagResolver to answer them.
     */
    static String fill(String text, Player player, Context where) {
        // <site> takes the console-safe token, not the display name, since it ends up in a console
        // command line.
        String name = player.getName();
        UUID uuid = player.getUniqueId();
        return text.replace("<player>", name)
                .replace("%player%", name)
                .replace("<uuid>", uuid.toString())
                .replace("<site>", where.commandSite())
                .replace("<total>", Integer.toString(where.total()))
                .replace("<streak>", Integer.toString(where.streak()));
    }

    private void once(String key, String message) {
        if (warned.add(key)) {
            log.warning(message);
        }
    }

    /**
     * Say something to the server: to the players on it now, and to the console.
     */
    public static void broadcast(Component message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(message);
        }
        Bukkit.getConsoleSender().sendMessage(message);
    }

    /**
     * Tell a player something, on that player's own scheduler.
     */
    public static void tell(Tasks tasks, Player player, Message message, TagResolver... placeholders) {
        // The message is sent on the player's own scheduler, not on the calling thread.
        tasks.entity(player, () -> message.send(player, placeholders));
    }

    /**
     * Act on everyone online, each on its own player's scheduler.
     */
    public static void forEachOnline(Tasks tasks, Consumer<Player> action) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            tasks.entity(player, () -> action.accept(player));
        }
    }
}
