/*
 * Builds the staff subcommands status, key, token, import and party, each behind the plugin's
 * admin permission, and binds them to private handlers on one shared instance. Handlers that touch
 * files or the database do that work in async tasks or store submissions, then report back through
 * reply, which renders MiniMessage text with the plugin's staff styling and schedules the send
 * through the plugin's task helper for that sender. Import has two paths: taking over NuVotifier's
 * keys, tokens and port, or adding all-time vote totals from two other plugins, refusing a repeat
 * unless asked again.
 */
package co.callavan.xvote.command;

import co.callavan.xvote.XVote;
import co.callavan.xvote.config.XVConfig;
import co.callavan.xvote.core.command.CommandSpec;
import co.callavan.xvote.core.command.Completions;
import co.callavan.xvote.core.command.Invocation;
import co.callavan.xvote.core.text.Durations;
import co.callavan.xvote.receiver.Keys;
import co.callavan.xvote.receiver.NuVotifierImport;
import co.callavan.xvote.receiver.Protocol;
import co.callavan.xvote.receiver.Receiver;
import co.callavan.xvote.receiver.Secrets;
import co.callavan.xvote.receiver.Tokens;
import co.callavan.xvote.storage.Imports;
import co.callavan.xvote.storage.Ledger;
import co.callavan.xvote.vote.Periods;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code /xvote status, key, token, import, party}: the staff commands. */
public final class AdminCommands {

    /**
     * The only state. Each handler reads config, storage, the receiver and the ledger through it
     * on every call rather than caching them.
     */
    private final XVote plugin;

    /**
     * Only specs creates an instance, one per call, shared by the five handlers it binds.
     */
    private AdminCommands(XVote plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns the five subcommand specs, all using the admin permission string read once here. The
     * import and party completers only offer options for the first argument, matching an empty
     * prefix when nothing is typed yet; from the second argument on they return an empty list.
     */
    public static List<CommandSpec> specs(XVote plugin) {
        var c = new AdminCommands(plugin);
        String perm = plugin.adminPermission();
        return List.of(
                CommandSpec.named("status").permission(perm).usage("/xvote status").executes(c::status),
                CommandSpec.named("key").permission(perm).usage("/xvote key").executes(c::key),
                CommandSpec.named("token").permission(perm).usage("/xvote token [service]").executes(c::token),
                CommandSpec.named("import")
                        .permission(perm)
                        .usage("/xvote import <nuvotifier|votingplugin|superbvote>")
                        .completes((sender, args) -> args.length <= 1
                                ? Completions.matching(args.length == 0 ? "" : args[0],
                                List.of("nuvotifier", "votingplugin", "superbvote"))
                                : List.of())
                        .executes(c::importFrom),
                CommandSpec.named("party").permission(perm).usage("/xvote party [start]")
                        .completes((sender, args) -> args.length <= 1
                                ? Completions.matching(args.length == 0 ? "" : args[0], List.of("start"))
                                : List.of())
                        .executes(c::party));
    }

    /**
     * Formats the text up front and hands only the send to the task helper for this sender, so it
     * is called from the command thread as well as from async tasks and store callbacks.
     */
    private void reply(CommandSender sender, String miniMessage) {
        Component message = plugin.staffMessage(miniMessage);
        plugin.tasks().sender(sender, () -> sender.sendMessage(message));
    }

    private void status(Invocation i) {
        CommandSender sender = i.sender();
        Receiver receiver = plugin.receiver().receiver();
        XVConfig.Receiver configured = plugin.config().receiver();
        // Four cases, checked in order: a receiver that exists but stopped listening, one that is
        // listening (also saying whether v1 is accepted besides v2), none while the config enables
        // it, and none because it's disabled. The stopped test must come first, since both of the
        // first two branches have a non-null receiver.
        String listener = receiver != null && !receiver.listening()
                ? "<error>stopped</error> on port " + receiver.port() + ": the console says why; /xvote reload starts it again"
                : receiver != null
                ? "<success>listening</success> on port " + "<highlight>" + receiver.port()
                + "</highlight>, Votifier " + (receiver.settings().v1() ? "v1 and v2" : "v2 only")
                : configured.enabled() ? "<error>not listening</error>: the console says why" : "off";
        // Tokens are only counted when a receiver with credentials exists; otherwise the count is
        // zero.
        int tokenCount = receiver != null && receiver.credentials() != null
                ? receiver.credentials().tokens().all().size() : 0;
        XVConfig.Party party = plugin.config().party();
        String partyText = party.enabled()
                ? plugin.votes().party().votes() + " of " + party.votes() + " votes" : "off";
        // The part that needs no database. It is sent alone with the error if the read below
        // fails, so staff still see the receiver and party state. The token count appears only
        // with a receiver, singular for exactly one.
        String totals = "<highlight>xVote status</highlight>\n<highlight>Receiver</highlight>: " + listener
                + (receiver != null ? " (" + tokenCount + (tokenCount == 1 ? " token" : " tokens") + ")" : "")
                + "\n<highlight>Database</highlight>: " + VoteCommand.escape(plugin.store().description())
                + (plugin.feed().on() ? ", network mode on" : "")
                + "\n<highlight>Voters</highlight>: " + plugin.voters().size()
                + "\n<highlight>Vote party</highlight>: " + partyText;
        // Both queries run in one store submission on the same connection and come back packed in
        // an Object array, index 0 the waiting counts and index 1 the five most recent votes; the
        // casts below depend on that order.
        plugin.store().submit(connection -> new Object[]{
                plugin.ledger().waiting(connection), plugin.ledger().recent(connection, 5)
        }).whenComplete((results, error) -> {
            if (error != null) {
                reply(sender, totals + "\n<error>Couldn't read the database:</error> "
                        + VoteCommand.escape(error.getMessage()));
                return;
            }
            // The two counts are printed as, first, votes held until their player is online and,
            // second, votes for names that haven't joined.
            long[] waiting = (long[]) results[0];
            List<Ledger.Recent> recent = (List<Ledger.Recent>) results[1];
            StringBuilder out = new StringBuilder(totals)
                    .append("\n<highlight>Waiting</highlight>: ").append(waiting[0])
                    .append(" votes until their player is online, ").append(waiting[1])
                    .append(" for names that haven't joined");
            if (!recent.isEmpty()) {
                out.append("\n<highlight>Last votes</highlight> (the site is the service name to put in sites):");
                // One timestamp for the whole list, so every age is measured from the same moment:
                // a vote at now minus 90000 ms is shown as Durations.format of 90 seconds,
                // followed by ago.
                long now = System.currentTimeMillis();
                for (Ledger.Recent r : recent) {
                    // The source text is lowercased with underscores turned to spaces, so
                    // VOTIFIER_V2 prints as votifier v2. Paid is checked before matched: matched
                    // but unpaid shows waiting, neither shows name unknown.
                    out.append("\n <gray>")
                            .append(Durations.format(Duration.ofMillis(now - r.at())))
                            .append(" ago</gray> ").append(VoteCommand.escape(r.name()))
                            .append(" from ").append("<highlight>")
                            .append(VoteCommand.escape(r.site())).append("</highlight> ")
                            .append("<gray>(").append(r.source().toLowerCase(Locale.ROOT).replace('_', ' '))
                            .append(r.paid() ? ", paid" : r.matched() ? ", waiting" : ", name unknown")
                            .append(")</gray>");
                }
            }
            reply(sender, out.toString());
        });
    }

    /**
     * Shows the Votifier v1 public key, or points to the console when there are no credentials or
     * no key pair. A player gets a click-to-copy button; the console gets the raw text on its own
     * line.
     */
    private void key(Invocation i) {
        CommandSender sender = i.sender();
        Receiver.Credentials credentials = plugin.receiver().credentials();
        if (credentials == null || credentials.keys() == null) {
            reply(sender, "<error>There's no key yet.</error> The console says why.");
            return;
        }
        String public64 = Keys.publicText(credentials.keys());
        if (sender instanceof Player) {
            reply(sender, "The public key for lists that use Votifier v1: <click:copy_to_clipboard:'" + public64
                    + "'><hover:show_text:'Click to copy'><highlight>[Click to copy]</highlight></hover></click>"
                    + " <gray>It's also in plugins/xVote/rsa/public.key.");
        } else {
            reply(sender, "The public key for lists that use Votifier v1 (also in plugins/xVote/rsa/public.key):\n"
                    + public64);
        }
    }

    private void token(Invocation i) {
        CommandSender sender = i.sender();
        Receiver.Credentials credentials = plugin.receiver().credentials();
        if (credentials == null) {
            reply(sender, "<error>The tokens couldn't be read.</error> The console says why.");
            return;
        }
        // All arguments are joined with single spaces so a service name may contain spaces. With
        // no arguments words stays null and the whole token list is shown instead.
        String words = i.arg(0);
        for (int n = 1; i.arg(n) != null; n++) words += " " + i.arg(n);
        String service = words;
        Tokens tokens = credentials.tokens();
        if (service == null) {
            StringBuilder out = new StringBuilder("Votifier v2 tokens, by the service name lists send. Keep them secret:");
            for (var entry : tokens.all().entrySet()) {
                out.append("\n <highlight>").append(VoteCommand.escape(entry.getKey()))
                        .append("</highlight>: ").append(copyable(sender, entry.getValue()));
            }
            out.append("\n<gray>/xvote token <service> makes one for a list that wants its own.");
            reply(sender, out.toString());
            return;
        }
        // A stored token is shown for any name found, before the format check below, so only names
        // that would create a new token are validated.
        String existing = tokens.forService(service);
        if (existing != null) {
            reply(sender, "The token for " + "<highlight>" + VoteCommand.escape(service)
                    + "</highlight>: " + copyable(sender, existing));
            return;
        }
        // A new name is 1 to 64 characters of letters, digits, space, dot, underscore, colon or
        // hyphen; for example my list.net passes and a name with a quote or angle bracket fails.
        if (!service.matches("[A-Za-z0-9 ._:-]{1,64}")) {
            reply(sender, "<error>A service name is up to 64 letters, digits, spaces and . _ : -</error>");
            return;
        }
        // The token is made on the command thread before the async task starts, and this same
        // value is the one saved and the one shown.
        String token = Protocol.newToken();
        plugin.tasks().async(() -> {
            // Built on the tokens saved last, under saveTokens' own lock, so a token made just
            // before isn't lost.
            var host = plugin.receiver();
            try {
                synchronized (host) {
                    var current = host.credentials();
                    // If credentials are gone by now, the token set captured when the command ran
                    // is used as the base instead; the set with this service added is what
                    // saveTokens writes.
                    host.saveTokens((current == null ? tokens : current.tokens()).with(service, token));
                }
                // Sent only once saveTokens returned without an IOException, and outside the lock.
                reply(sender, "<success>Made a token</success> for " + "<highlight>"
                        + VoteCommand.escape(service) + "</highlight>: " + copyable(sender, token)
                        + " <gray>Saved in tokens.yml.");
            } catch (IOException e) {
                reply(sender, "<error>Couldn't save tokens.yml:</error> " + VoteCommand.escape(e.getMessage()));
            }
        });
    }

    /** Console copies by hand; players get the chat copy button. */
    private static String copyable(CommandSender sender, String text) {
        if (!(sender instanceof Player)) {
            return text;
        }
        return "<click:copy_to_clipboard:'" + text + "'><hover:show_text:'Click to copy'>"
                + "<highlight>" + text + "</highlight></hover></click>";
    }

    /**
     * The source name is matched ignoring case; a missing or unknown one throws the Invocation's
     * usage error. Both totals sources share one path and get the lowercased name, which is also
     * what the ledger uses to look up and record the import.
     */
    private void importFrom(Invocation i) {
        String from = i.arg(0);
        if (from == null) {
            throw i.usage();
        }
        switch (from.toLowerCase(Locale.ROOT)) {
            case "nuvotifier" -> nuVotifier(i);
            case "votingplugin", "superbvote" -> totals(i, from.toLowerCase(Locale.ROOT));
            default -> throw i.usage();
        }
    }

    /**
     * Imports all-time totals from another plugin's data. Day, week and month totals start from now.
     */
    private void totals(Invocation i, String from) {
        CommandSender sender = i.sender();
        // A second argument of again, in any case, lets a source already imported be added once
        // more.
        boolean again = "again".equalsIgnoreCase(i.arg(1));
        // The other plugins' data is looked for in the parent of xVote's data folder, the folder
        // that holds every plugin's data.
        java.nio.file.Path pluginsDir = plugin.getDataFolder().toPath().getParent();
        plugin.tasks().async(() -> {
            Imports.Found found;
            try {
                found = from.equals("superbvote")
                        ? Imports.superbVote(pluginsDir) : Imports.votingPlugin(pluginsDir);
            } catch (java.io.IOException e) {
                reply(sender, "<error>Couldn't import from " + from + ":</error> "
                        + VoteCommand.escape(e.getMessage()));
                return;
            }
            // Each found record is copied with its id, total and last vote kept; only a blank name
            // may change.
            List<Imports.Imported> imports = new ArrayList<>(found.players().size());
            for (Imports.Imported p : found.players()) {
                // Blank names are filled from the server's offline player cache, if it knows them.
                String name = p.name();
                if (name.isBlank()) {
                    name = Bukkit.getOfflinePlayer(p.id()).getName();
                    name = name == null ? "" : name;
                }
                imports.add(new Imports.Imported(p.id(), name, p.total(), p.lastVote()));
            }
            // One time serves as the import stamp, the base for the period totals and the
            // reference for the ago text below, so all three agree.
            long now = System.currentTimeMillis();
            Periods periods = plugin.periods();
            plugin.store().submit(connection -> {
                // A positive result means this source was imported before, at that time in
                // milliseconds.
                long previous = plugin.ledger().imported(connection, from);
                if (previous > 0 && !again) {
                    return -previous; // negative: refused, carrying the earlier import's time
                }
                // The count of players added is widened to long so both branches share one type;
                // zero or more means the totals were stored.
                return (long) plugin.ledger().addImported(connection, from, imports, periods, now);
            }).whenComplete((count, error) -> {
                // Reload the totals once the import was stored.
                if (error == null && count >= 0) {
                    // A failed reload is only logged; the reply below still reports the import as
                    // done.
                    try {
                        plugin.votes().load(now);
                    } catch (java.sql.SQLException re) {
                        plugin.getLogger().log(java.util.logging.Level.WARNING,
                                "Couldn't read the imported totals back", re);
                    }
                }
                if (error != null) {
                    reply(sender, "<error>Couldn't store the imported totals:</error> "
                            + VoteCommand.escape(error.getMessage()));
                } else if (count < 0) {
                    // The refusal carried minus the earlier import's time, so now plus count is
                    // its age: imported at 1000000 ms with now at 4600000 ms gives count -1000000
                    // and 3600000 ms, shown as one hour ago.
                    reply(sender, "<error>" + found.source() + "'s totals were imported before</error>"
                            + " (" + Durations.format(Duration.ofMillis(now + count)) + " ago)."
                            + " <highlight>/xvote import " + from + " again</highlight>"
                            + " adds them a second time.");
                } else {
                    reply(sender, "<success>Imported</success> the all-time totals of "
                            + "<highlight>" + count + "</highlight>"
                            + " players from " + VoteCommand.escape(found.from())
                            + ". Day, week and month totals start now."
                            + (plugin.feed().on()
                            ? " Other servers on the network show them after a restart." : ""));
                }
            });
        });
    }

    /** Takes over NuVotifier's keys, tokens and port. */
    private void nuVotifier(Invocation i) {
        CommandSender sender = i.sender();
        java.nio.file.Path dataFolder = plugin.getDataFolder().toPath();
        plugin.tasks().async(() -> {
            // No folder found means null, and the import stops before anything is moved.
            java.nio.file.Path votifier = NuVotifierImport.find(dataFolder.getParent());
            if (votifier == null) {
                reply(sender, "<error>There's no NuVotifier folder</error>"
                        + " (plugins/Votifier) with keys or a config to take over.");
                return;
            }
            try {
                NuVotifierImport.Found found = NuVotifierImport.read(votifier);
                // One stamp names both backups, so everything moved aside by the same import
                // shares a suffix.
                String stamp = Long.toString(System.currentTimeMillis());
                // A backup is made only for a part NuVotifier has: its keys move xVote's rsa
                // folder aside, its tokens move tokens.yml.
                if (found.keys() != null) {
                    backUp(dataFolder.resolve("rsa"), dataFolder.resolve("rsa.before-import-" + stamp));
                }
                if (found.tokens() != null) {
                    backUp(dataFolder.resolve("tokens.yml"),
                            dataFolder.resolve("tokens.yml.before-import-" + stamp));
                }
                // Order matters: xVote's current files are moved aside first, then NuVotifier's
                // are written, then its port is adopted, and only then is a reload queued on the
                // global task so the new setup is read.
                NuVotifierImport.write(found, dataFolder);
                plugin.useNuVotifierPort(found);
                plugin.tasks().global(() -> sender.sendMessage(plugin.reload()));
                reply(sender, "<success>Took over NuVotifier's setup</success>"
                        + " from plugins/" + votifier.getFileName() + ": "
                        + (found.keys() != null ? "its keys" : "no keys") + ", "
                        + (found.tokens() != null ? found.tokens().all().size() + " tokens" : "no tokens")
                        + (found.port() > 0 ? ", port " + found.port() : "")
                        + ". xVote's own " + (found.keys() != null && found.tokens() != null ? "were" : "was")
                        + " kept as .before-import files."
                        + " Remove NuVotifier before the next restart.");
            } catch (java.io.IOException e) {
                reply(sender, "<error>Couldn't take over NuVotifier's setup:</error> "
                        + VoteCommand.escape(e.getMessage()));
            }
        });
    }

    /**
     * Moves the file or folder to the backup path, replacing a backup of the same name, and passes
     * it to Secrets.ownerOnly: for a folder only its private.key, for a file the file itself. A
     * path that doesn't exist is left alone with nothing done.
     */
    private static void backUp(java.nio.file.Path file, java.nio.file.Path backup)
            throws java.io.IOException {
        if (java.nio.file.Files.exists(file)) {
            java.nio.file.Files.move(file, backup,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            if (java.nio.file.Files.isDirectory(backup)) {
                Secrets.ownerOnly(backup.resolve("private.key"));
            } else {
                Secrets.ownerOnly(backup);
            }
        }
    }

    /**
     * With no argument it shows the party count against the configured target, or says the party
     * is off. Start, in any case, is the only subcommand; anything else throws the usage error.
     */
    private void party(Invocation i) {
        CommandSender sender = i.sender();
        XVConfig.Party config = plugin.config().party();
        String sub = i.arg(0);
        if (sub == null) {
            reply(sender, config.enabled()
                    ? "Vote party: " + "<highlight>" + plugin.votes().party().votes()
                    + "</highlight>" + " of " + config.votes() + " votes."
                    : "The vote party is off. Turn on party.enabled to use it.");
            return;
        }
        if (!sub.equalsIgnoreCase("start")) {
            throw i.usage();
        }
        // The reply waits for the start future, giving its exception's message if it completed
        // with an error.
        plugin.votes().startParty().whenComplete((ignored, failed) -> reply(sender, failed == null
                ? "<success>Vote party started.</success>"
                : "<error>Couldn't start the party:</error> " + VoteCommand.escape(failed.getMessage())));
    }

}
