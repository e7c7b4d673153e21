/*
 * Handles the /vote command. With no argument it lists each configured vote site, its link and
 * whether the sender's cooldown there has passed, then the player's own totals and the vote
 * party's progress. "top" pages through voters ranked for a period. "claim" takes held items from
 * storage off the main thread and hands them out on the player's scheduler, storing them again if
 * that can't run. Staff-only "test" sends a vote through the running receiver or straight to xVote
 * and reports the outcome. spec wires run and complete to one shared instance.
 */
package co.callavan.xvote.command;

import co.callavan.xvote.XVote;
import co.callavan.xvote.api.Period;
import co.callavan.xvote.api.VoteResult;
import co.callavan.xvote.api.VoteSource;
import co.callavan.xvote.config.XVConfig;
import co.callavan.xvote.core.command.CommandFailure;
import co.callavan.xvote.core.command.CommandSpec;
import co.callavan.xvote.core.command.Completions;
import co.callavan.xvote.core.command.Invocation;
import co.callavan.xvote.core.text.ChatPages;
import co.callavan.xvote.core.text.Durations;
import co.callavan.xvote.core.text.Message;
import co.callavan.xvote.core.text.Placeholders;
import co.callavan.xvote.receiver.Receiver;
import co.callavan.xvote.receiver.Tokens;
import co.callavan.xvote.receiver.VoteClient;
import co.callavan.xvote.reward.Rewards;
import co.callavan.xvote.vote.IncomingVote;
import co.callavan.xvote.vote.Voter;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionDefault;

/** {@code /vote}, {@code /vote top} and {@code /vote claim} for everyone, {@code /vote test} for staff. */
public final class VoteCommand {

    /** Lines per chat page of {@code /vote top}. */
    static final int PER_PAGE = 10;

    /**
     * Only these names are offered by tab completion; top also accepts the aliases "today",
     * "alltime" and "total".
     */
    private static final List<String> PERIODS = List.of("day", "week", "month", "all");

    private final XVote plugin;

    private VoteCommand(XVote plugin) {
        this.plugin = plugin;
    }

    /**
     * Builds the registered command, with the same instance serving as executor and completer; the
     * permission defaults to TRUE so every player can use it, and the usage text leaves test out.
     */
    public static CommandSpec spec(XVote plugin) {
        var me = new VoteCommand(plugin);
        return CommandSpec.named("vote")
                .permission("xvote.use").permissionDefault(PermissionDefault.TRUE)
                .description("Where to vote, and the top voters.").usage("/vote [top|claim]")
                .completes(me::complete).executes(me::run);
    }

    /**
     * With no argument the sender gets the site list; the subcommand is lowercased with
     * Locale.ROOT so "TOP" matches whatever the server locale is, and test checks its permission
     * before doing anything.
     */
    private void run(Invocation invocation) {
        String sub = invocation.arg(0);
        if (sub == null) { list(invocation.sender()); return; }

        switch (sub.toLowerCase(Locale.ROOT)) {
            case "top" -> top(invocation);
            case "claim" -> claim(invocation.player());
            case "test" -> { invocation.require("xvote.test"); test(invocation); }
            default -> throw invocation.usage();
        }
    }

    /**
     * Zero arguments is treated as an empty prefix, so every subcommand is offered; test appears
     * only to senders holding xvote.test, and its later arguments complete a player name, then a
     * site key.
     */
    private List<String> complete(CommandSender sender, String[] args) {
        if (args.length <= 1) {
            var subs = new ArrayList<>(List.of("top", "claim"));
            if (sender.hasPermission("xvote.test")) subs.add("test");
            return Completions.matching(args.length == 0 ? "" : args[0], subs);
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("top") && args.length == 2) return Completions.matching(args[1], PERIODS);
        if (sub.equals("test") && sender.hasPermission("xvote.test")) {
            if (args.length == 2) return Completions.players(sender, args[1]);
            if (args.length == 3) return Completions.matching(args[2],
                    plugin.rewards().sites().stream().map(Rewards.Site::key).toList());
        }
        return List.of();
    }

    // ---- /vote ----

    private void list(CommandSender sender) {
        XVConfig.VoteList text = plugin.config().messages().list();
        Rewards rewards = plugin.rewards();
        // With no sites only the "none" message goes out, with no footer and no party line.
        if (rewards.sites().isEmpty()) { text.none().send(sender); return; }

        long now = System.currentTimeMillis();
        // Console senders and players with no record get a null voter, so every site shows as
        // available for them.
        Voter voter = sender instanceof Player player
                ? plugin.voters().get(player.getUniqueId()) : null;

        var lines = new ArrayList<Component>();
        int available = 0;
        for (Rewards.Site site : rewards.sites()) {
            // A site is ready once the last vote on its service plus its cooldown has passed, e.g.
            // last vote at 1,000,000 ms with a 86,400,000 ms cooldown is ready at 87,400,000; at
            // now 50,000,000 the line shows 37,400,000 ms left.
            long readyAt = voter == null ? 0 : voter.lastOn(site.service()) + site.cooldownMs();
            var placeholders = TagResolver.resolver(
                    Placeholders.text("site", site.name()),
                    link(site.link()));
            // A site whose ready time equals now counts as available.
            if (readyAt <= now) {
                available++;
                lines.add(text.available().chat(placeholders));
            } else {
                lines.add(text.cooldown().chat(placeholders,
                        Placeholders.text("time", Durations.format(Duration.ofMillis(readyAt - now)))));
            }
        }

        // The lines are built first because the header needs the available count, but they are
        // sent after it.
        text.header().send(sender,
                Placeholders.text("available", available),
                Placeholders.text("sites", rewards.sites().size()));
        lines.forEach(sender::sendMessage);

        // Only players have their own counters, so the footer goes to players alone.
        if (sender instanceof Player player) {
            int total = voter == null ? 0 : voter.total();
            int streak = voter == null ? 0 : voter.streakNow(plugin.periods(), now);
            text.footer().send(player,
                    Placeholders.text("total", total),
                    Placeholders.text("streak", streak));
        }

        XVConfig.Party party = plugin.config().party();
        if (party.enabled()) {
            long votes = plugin.votes().party().votes();
            // Clamped at zero once the party target is passed: 62 votes against a target of 50
            // shows 0 left, not -12.
            long left = Math.max(0, party.votes() - votes);
            text.party().send(sender,
                    Placeholders.text("votes", votes),
                    Placeholders.text("needed", party.votes()),
                    Placeholders.text("left", left));
        }
    }

    /** A site link as a tag, made safe to render straight from config. */
    static TagResolver link(String url) {
        // Single quotes become %27 so the URL cannot end a quoted tag argument, and tags in it are
        // escaped; preProcessParsed inserts the text into the message before parsing, so it can
        // sit inside another tag's argument.
        return TagResolver.resolver("link", Tag.preProcessParsed(
                MiniMessage.miniMessage().escapeTags(url.replace("'", "%27"))));
    }

    // ---- /vote top ----

    private void top(Invocation invocation) {
        // argument is the index where a page number may sit; a purely numeric first argument is
        // taken as a page, so "/vote top 3" is month page 3, while "/vote top week 2" reads the
        // page from the next argument.
        int argument = 1;
        Period period = Period.MONTH;
        String next = invocation.arg(1);
        if (next != null && !next.matches("\\d+")) {
            period = switch (next.toLowerCase(Locale.ROOT)) {
                case "day", "today" -> Period.DAY;
                case "week" -> Period.WEEK;
                case "month" -> Period.MONTH;
                case "all", "alltime", "total" -> Period.ALL;
                default -> throw invocation.usage();
            };
            argument = 2;
        }
        int page = 1;
        // The page must lie between 1 and 100,000; the check is left to invocation.integer.
        if (invocation.arg(argument) != null) page = invocation.integer(argument, 1, 100_000);

        XVConfig.Top text = plugin.config().messages().top();
        String name = periodName(text.periods(), period);
        var ranked = plugin.voters().top(period, System.currentTimeMillis());
        CommandSender sender = invocation.sender();

        if (ranked.isEmpty()) { text.empty().send(sender, Placeholders.text("period", name)); return; }

        // The footer's page command is rebuilt from the enum name, so an alias such as "today"
        // navigates as "/vote top day".
        var pg = ChatPages.of(ranked, page, PER_PAGE);
        text.header().send(sender, Placeholders.text("period", name));
        ChatPages.lines(pg,
                        row -> text.line().chat(
                                Placeholders.text("rank", row.rank()),
                                Placeholders.text("player", row.voter().name()),
                                Placeholders.text("votes", row.votes())),
                        text.footer(),
                        "/vote top " + period.name().toLowerCase(Locale.ROOT) + " {page}")
                .forEach(sender::sendMessage);
    }

    /**
     * Maps each period to its configured display name; the switch names every constant of Period.
     */
    static String periodName(XVConfig.Periods periods, Period period) {
        return switch (period) {
            case DAY -> periods.day();
            case WEEK -> periods.week();
            case MONTH -> periods.month();
            case ALL -> periods.all();
        };
    }

    // ---- /vote claim ----

    private void claim(Player player) {
        XVConfig.Claim text = plugin.config().messages().claim();
        UUID uuid = player.getUniqueId();
        // takeHeld runs on the store with a connection; whenComplete runs on whichever thread
        // finishes the future, so every message to the player is scheduled through tasks().entity.
        plugin.store().submit(connection -> plugin.ledger().takeHeld(connection, uuid))
                .whenComplete((held, error) -> {
                    if (error != null) {
                        // On a read error the player sees the generic failure message and the
                        // cause goes to the log.
                        plugin.tasks().entity(player, () -> player.sendMessage(plugin.config().messages().error().failed().chat()));
                        plugin.getLogger().log(Level.WARNING,
                                "Couldn't read " + player.getName() + "'s held items", error);
                        return;
                    }
                    if (held.isEmpty()) { plugin.tasks().entity(player, () -> text.none().send(player)); return; }
                    // Hold the items again if the player's scheduler can't run the hand-out.
                    if (player.getScheduler().run(plugin, task -> plugin.handOut(player, held),
                            () -> putBack(uuid, held)) == null) putBack(uuid, held);
                });
    }

    /**
     * Writes the items back as held, stamped with the current time; a failure here is only logged.
     */
    private void putBack(UUID uuid, List<byte[]> held) {
        plugin.store().submit(connection -> {
            plugin.ledger().hold(connection, uuid, held, System.currentTimeMillis());
            return null;
        }).whenComplete((ignored, failed) -> {
            if (failed != null) {
                plugin.getLogger().log(Level.WARNING, "Couldn't hold the items of " + uuid + " again", failed);
            }
        });
    }

    // ---- /vote test ----

    /** Sends a test vote for a player, through the receiver when it is running. */
    private void test(Invocation invocation) {
        // The player name is required, and a missing one fails with its own usage line.
        String name = invocation.arg(1);
        if (name == null) throw new CommandFailure(Message.of(
                "<prefix><error>Usage:</error> /vote test <player> [site]"));

        String requested = invocation.arg(2);
        Rewards.Site site = requested == null ? null : plugin.rewards().siteByKey(requested);
        // A known site key is replaced by that site's service; an unknown argument is used as the
        // service as typed, and no argument gives "test", so "/vote test Steve foo" with no site
        // keyed foo votes from service "foo".
        String service = site != null ? site.service() : (requested != null ? requested : "test");

        CommandSender sender = invocation.sender();
        long epoch = System.currentTimeMillis();
        String sentAt = Long.toString(epoch);
        // Read on the command's thread; null means the receiver is off.
        Receiver receiver = plugin.receiver().receiver();

        // The network send blocks for up to 5000 ms, so all of it runs as an async task.
        plugin.tasks().async(() -> {
            // Arm the wait before the vote leaves this machine, so the reply can't beat it.
            String suffix;
            CompletableFuture<VoteResult> result;
            if (receiver != null) {
                Tokens tokens = receiver.credentials().tokens();
                // The service's token wins, then the "default" token, and without either an empty
                // token is sent.
                String token = tokens.forService(service);
                if (token == null) token = tokens.forService("default");
                // A blank or wildcard host is reached on loopback.
                String reach = receiver.settings().host().isBlank()
                        || receiver.settings().host().equals("0.0.0.0") ? "127.0.0.1"
                        : receiver.settings().host();
                // The expectation is keyed by service, name and the sent-at text, which is the
                // millisecond time as a string.
                result = plugin.votes().expectTest(service, name, sentAt);
                suffix = " through the receiver on port " + receiver.port();
                try {
                    String reply = VoteClient.sendV2(reach, receiver.port(),
                            token == null ? "" : token,
                            new VoteClient.Vote(service, name, "127.0.0.1", sentAt), 5000);
                    // A non-null reply is the receiver's refusal; it is shown and no outcome is
                    // awaited.
                    if (reply != null) {
                        reply(sender, "<error>The receiver refused the test vote:</error> " + escape(reply));
                        return;
                    }
                } catch (IOException e) {
                    // Fall back to handing the vote to xVote directly.
                    reply(sender, "<error>Couldn't reach the receiver on port " + receiver.port()
                            + ":</error> " + escape(e.getMessage()) + " Sending the test straight to xVote instead.");
                    // When the receiver can't be reached, result is replaced by a direct accept
                    // marked as a TEST vote.
                    result = plugin.votes().accept(new IncomingVote(service, name, "127.0.0.1",
                            sentAt, VoteSource.TEST, epoch));
                    suffix = " (not through the receiver)";
                }
            } else {
                result = plugin.votes().accept(new IncomingVote(service, name, "127.0.0.1",
                        sentAt, VoteSource.TEST, epoch));
                suffix = " (the receiver is off)";
            }
            // Copied into an effectively final variable so the lambda below may capture it.
            String suffixFinal = suffix;
            // The outcome is awaited for at most 30 seconds; a timeout or any other error is
            // reported as FAILED.
            result.orTimeout(30, TimeUnit.SECONDS).whenComplete((outcome, error) ->
                    reply(sender, describe(error != null ? VoteResult.FAILED : outcome, name, service, suffixFinal)));
        });
    }

    /**
     * Builds the staff reply for each result; names and services are escaped before going into the
     * MiniMessage text, and COUNTED checks by name whether the player is online to say whether
     * payment is immediate or on next join.
     */
    private String describe(VoteResult result, String name, String service, String suffix) {
        String player = "<highlight>" + escape(name) + "</highlight>";
        String site = "<highlight>" + escape(service) + "</highlight>";
        return switch (result) {
            case COUNTED -> "<success>Test vote for " + escape(name) + " counted</success> from " + site + suffix + "."
                    + (plugin.votes().online().byName(name) != null
                    ? " It's being paid now."
                    : " It's paid when they're next online.");
            case WAITING -> "Test vote for " + player + " from " + site + " stored" + suffix
                    + ". Nobody by that name has joined, so it waits until they first do.";
            case DUPLICATE -> "<error>Test vote for " + escape(name) + " dropped as a repeat:</error> they "
                    + "voted on " + site + " within its cooldown. Try another site, or leave the site off.";
            case INVALID -> "<error>\"" + escape(name) + "\" can't be a Minecraft name.</error>";
            case CANCELLED -> "<error>Another plugin cancelled the test vote for " + escape(name) + ".</error>";
            case FAILED -> "<error>The test vote for " + escape(name) + " couldn't be stored.</error> The console says why.";
        };
    }

    /**
     * Rendering happens on the calling thread, which may be the async task or a future's thread;
     * only the send is scheduled onto the sender.
     */
    private void reply(CommandSender sender, String minimessage) {
        // Render here, then send on the sender's own thread.
        Component rendered = plugin.staffMessage(minimessage);
        plugin.tasks().sender(sender, () -> sender.sendMessage(rendered));
    }

    /** Escapes MiniMessage tags in a value; null becomes empty. */
    static String escape(String value) {
        // A null value, such as an exception without a message, is rendered as an empty string.
        return MiniMessage.miniMessage().escapeTags(value == null ? "" : value);
    }
}
