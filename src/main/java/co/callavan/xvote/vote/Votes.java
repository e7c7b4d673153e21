package co.callavan.xvote.vote;

import co.callavan.xvote.api.VoteResult;
import co.callavan.xvote.api.VoteSource;
import co.callavan.xvote.api.event.VoteReceivedEvent;
import co.callavan.xvote.config.XVConfig;
import co.callavan.xvote.core.db.ChangeFeed;
import co.callavan.xvote.reward.Rewards;
import co.callavan.xvote.storage.Ledger;
import co.callavan.xvote.storage.Store;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * Takes incoming votes, stores them, and pays the players they are for.
 *
 * <p>A vote is first offered to other plugins through {@link VoteReceivedEvent},
 * then its name is cleaned and resolved to a player, and it is stored in one
 * storage call that also checks for repeats, counts it and moves the party
 * counter. A vote for a player who is online here is claimed under a claim id
 * and paid; claims that are not paid are given back so they can be paid later.</p>
 *
 * <p>When other servers share the storage, their votes, player changes and
 * party news arrive through the {@link ChangeFeed}.</p>
 */
public final class Votes {

    /** Slack taken off a site's cooldown when looking for a repeated vote. */
    static final long GRACE_MS = 300_000;

    /** The shortest time a player's site votes are looked back over. */
    static final long SITE_WINDOW_MS = 172_800_000;

    private final Store store;
    private final Ledger ledger;
    private final Voters voters;
    private final Online online;
    private final Supplier<Rewards> rewards;
    private final Supplier<XVConfig> config;
    private final Effects effects;

    /**
     * Looks up a player the server has seen before by exact name; may be null.
     */
    private final Function<String, Resolved> known;
    private final Logger logger;

    /**
     * @param rewards    the live rewards, read once per vote
     * @param config     the live config, read once per vote
     * @param effects    the server calls a vote results in
     * @param known      optional \u2014 reads a player the server has seen;
     *                   null skips the lookup
     * @param logger     where votes are logged
     */
    public Votes(Store store, Ledger ledger, Voters voters, Online online,
                 Supplier<Rewards> rewards, Supplier<XVConfig> config, Effects effects,
                 Function<String, Resolved> known, Logger logger) {
        this.store = store;
        this.ledger = ledger;
        this.voters = voters;
        this.online = online;
        this.rewards = rewards;
        this.config = config;
        this.effects = effects;
        this.known = known;
        this.logger = logger;
    }

    /** A player the server knows: uuid plus their exact name. */
    public record Resolved(UUID id, String name) {
    }

    /**
     * What a vote does on the server: paying, the party, and running work
     * off the server thread.
     */
    public interface Effects {

        /**
         * Pay one player. The facts are fetched when the payment happens; if
         * it can't happen, {@code refused} is run so the votes are given back.
         *
         * @param player     who to pay
         * @param facts      the votes still to pay
         * @param refused    run when the payment doesn't happen
         */
        void pay(UUID player, Supplier<List<Facts>> facts, Runnable refused);

        /**
         * A party has started.
         * @param since  when the counting for this party began
         */
        void party(long since);

        /**
         * Announce how many votes are left until the next party.
         * @param left   votes left
         */
        void progress(long left);

        /** @return true when on server thread */
        boolean onServerThread();

        /** @param task task to run off the server thread */
        void async(Runnable task);
    }

    private final String origin = newOrigin();
    /**
     * Starts at 0, so the first claim uses count 1.
     */
    private final AtomicLong claims = new AtomicLong();

    private static String newOrigin() {
        byte[] bytes = new byte[6];
        new SecureRandom().nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /** A new claim id: this instance's random origin plus a running count. */
    String newClaim() {
        // Example: the 35th claim ends "-z" and the 36th "-10". The 12-hex-digit random origin
        // keeps claims from different instances apart.
        return origin + "-" + Long.toString(claims.incrementAndGet(), 36);
    }
    private final Map<String, CompletableFuture<VoteResult>> tests = new ConcurrentHashMap<>();
    /**
     * Vote id to the claim it is held under.
     */
    private final Map<Long, String> unpaid = new ConcurrentHashMap<>();
    private volatile boolean stopping;
    private volatile ChangeFeed feed = ChangeFeed.off();
    /**
     * A since of 0 means no counting has begun, the same value record() checks for.
     */
    private volatile Ledger.PartyState party = new Ledger.PartyState(0, 0);

    public Voters voters() {
        return voters;
    }

    public Online online() {
        return online;
    }

    public Ledger.PartyState party() {
        return party;
    }

    /**
     * Load the voters and the party state from storage into memory.
     * @param now         current time in milliseconds
     */
    public void load(long now) throws SQLException {
        Periods periods = voters.periods();
        long siteWindow = siteWindow();
        voters.putAll(store.now(c -> ledger.loadAll(c, periods, now, siteWindow)));
        party = store.now(c -> ledger.party(c, false));
    }

    /**
     * Listen for other servers' votes, player changes and party news.
     * @param feed   the shared change feed
     */
    public void network(ChangeFeed feed) {
        this.feed = feed;
        feed.subscribe("vote", change -> heard(parseLong(change.payload())));
        feed.subscribe("player", change -> refresh(UUID.fromString(change.payload())));
        feed.subscribe("party", change -> partyNews(change.payload()));
        feed.onResync(this::resync);
    }

    /**
     * After news from other servers was missed: reload everything and treat
     * every online player as freshly joined.
     */
    CompletableFuture<Void> resync() {
        try {
            // A failed reload is only logged. Online players are still re-joined below.
            load(System.currentTimeMillis());
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Couldn't read votes again after missing other servers' news", e);
        }
        // Each online player gets a full join: matching, renaming, claiming and paying.
        return CompletableFuture.allOf(online.all().entrySet().stream()
                .map(entry -> joined(entry.getKey(), entry.getValue())).toArray(CompletableFuture[]::new));
    }

    /**
     * How far back a player's site votes are looked at: at least
     * {@link #SITE_WINDOW_MS}, or the longest cooldown of any site.
     */
    private long siteWindow() {
        // Example: a longest cooldown of 72 hours beats the 48-hour minimum, so 72 hours is used.
        return Math.max(SITE_WINDOW_MS, rewards.get().longestCooldown());
    }

    /**
     * Expect a test vote with these details; when it arrives it is handled as
     * a test and its result completes the returned future. Forgotten after
     * thirty seconds.
     * @param site     site
     * @param username username
     * @param ts       timestamp
     * @return the test vote's result
     */
    public CompletableFuture<VoteResult> expectTest(String site, String username, String ts) {
        CompletableFuture<VoteResult> f = new CompletableFuture<>();
        tests.put(testKey(site, username, ts), f);
        // orTimeout fails the future after 30 s. The two-argument remove drops the entry only
        // while it still maps to this future, so a newer expectation under the same key survives.
        f.orTimeout(30, TimeUnit.SECONDS).whenComplete((r, error) -> tests.remove(testKey(site, username, ts), f));
        return f;
    }

    private static String testKey(String site, String username, String ts) {
        // Newlines separate the fields so that differently split values can't produce the same
        // key.
        return site + "\n" + username + "\n" + ts;
    }

    /**
     * Count a vote. Called on the server thread, the work is moved off it
     * first.
     * @param vote   vote
     * @return what became of the vote
     */
    public CompletableFuture<VoteResult> accept(IncomingVote vote) {
        // Work started on the server thread is handed to effects.async. The repeated call then
        // runs off the server thread and passes its outcome on.
        if (effects.onServerThread()) {
            CompletableFuture<VoteResult> result = new CompletableFuture<>();
            effects.async(() -> accept(vote).whenComplete((r, error) -> {
                if (error != null) {
                    result.completeExceptionally(error);
                } else {
                    result.complete(r);
                }
            }));
            return result;
        }
        // A test entry is removed on first match, so only one vote is treated as that test. The
        // vote is relabelled with the TEST source.
        CompletableFuture<VoteResult> test = tests.remove(testKey(vote.site(), vote.username(), vote.timestamp()));
        CompletableFuture<VoteResult> result = handle(test == null ? vote
                : new IncomingVote(vote.site(), vote.username(), vote.address(), vote.timestamp(),
                        VoteSource.TEST, vote.receivedAt()));
        if (test != null) {
            // The waiting test gets FAILED instead of an exception. If it already timed out,
            // complete does nothing.
            result.whenComplete((r, error) -> test.complete(error == null ? r : VoteResult.FAILED));
        }
        return result;
    }

    private CompletableFuture<VoteResult> handle(IncomingVote vote) {
        // The event is built and fired only when a listener is registered.
        if (VoteReceivedEvent.getHandlerList().getRegisteredListeners().length > 0) {
            VoteReceivedEvent event = new VoteReceivedEvent(vote.site(), vote.username(), vote.address(),
                    vote.timestamp(), vote.source());
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                log(vote, vote.username(), "dropped by another plugin");
                return CompletableFuture.completedFuture(VoteResult.CANCELLED);
            }
        }
        String prefix = config.get().counting().bedrockPrefix();
        String clean = Names.clean(vote.username(), prefix);
        // A name that can't be cleaned is not stored at all.
        if (clean == null) {
            log(vote, vote.username(), "dropped: \"" + vote.username() + "\" can't be a Minecraft name");
            return CompletableFuture.completedFuture(VoteResult.INVALID);
        }
        // May be null. The vote is then stored under the cleaned name.
        Resolved resolved = resolve(clean, prefix);

        return store.submit(c -> record(c, vote, resolved, clean))
                .handle((stored, error) -> {
                    if (error != null) {
                        logger.log(Level.WARNING, "Couldn't store a vote from " + vote.site() + " for " + clean, error);
                        return VoteResult.FAILED;
                    }
                    return after(vote, stored);
                });
    }

    /**
     * The player a cleaned name means, trying each lookup name in turn:
     * online players, then remembered voters, then players the server has
     * seen. Null when none is found.
     * @param clean  cleaned name
     * @param prefix bedrock prefix
     * @return the player, or null
     */
    Resolved resolve(String clean, String prefix) {
        for (String candidate : Names.lookups(clean, prefix)) {
            UUID online = this.online.byName(candidate);
            // A uuid that has no online name is treated as not online, and the remembered voters
            // are tried next.
            String onlineName = online == null ? null : this.online.name(online);
            if (onlineName != null) {
                return new Resolved(online, onlineName);
            }

            UUID remembered = voters.byName(candidate);
            if (remembered != null) {
                return new Resolved(remembered, voters.get(remembered).name());
            }

            Resolved fallback = known == null ? null : known.apply(candidate);
            if (fallback != null) {
                return fallback;
            }
        }
        return null;
    }

    /**
     * What storing a vote decided.
     * @param result    result
     * @param facts     the counted vote, null if the player is unknown
     * @param claim     claim id when the vote is paid now, else null
     * @param voter     the player's updated figures, or null
     * @param party     the party state after this vote, or null
     * @param partyFrom when a party started with this vote, else -1
     * @param left      votes left to announce, else -1
     */
    private record Stored(VoteResult result, Facts facts, String claim, Voter voter, Ledger.PartyState party,
                          long partyFrom, long left) {
    }

    private Stored record(Connection c, IncomingVote vote, Resolved resolved, String clean) throws SQLException {
        Rewards r = rewards.get();
        // A test vote for a site the rewards don't list gets cooldown 0, so it is never a repeat.
        long cooldown = (vote.source() == VoteSource.TEST && r.site(vote.site()) == null)
                ? 0 : r.cooldown(vote.site());

        // Example: a 24-hour cooldown of 86_400_000 ms looks back 86_100_000 ms, five minutes
        // less, so a site that resends slightly early is still caught. A cooldown of five minutes
        // or less looks back 0 ms, as does a cooldown of 0.
        long withinMs = cooldown > 0 ? Math.max(0, cooldown - GRACE_MS) : 0;
        UUID known = resolved == null ? null : resolved.id();
        String name = resolved == null ? clean : resolved.name();
        if (ledger.isRepeat(c, known, Ledger.key(name), vote, withinMs)) {
            return new Stored(VoteResult.DUPLICATE, null, null, null, null, -1, -1);
        }

        // Claimed at insert when the player is online here, so it is paid right away.
        String claim = known != null && online.has(known) ? newClaim() : null;
        long id = ledger.insert(c, vote, known, name, claim);

        Facts facts = known == null ? null
                : ledger.count(c, id, known, name, vote.site(), vote.receivedAt(), voters.periods());

        // Published through the same connection as the insert, so other servers read the vote by
        // this id.
        feed.publish(c, "vote", Long.toString(id));

        // The party counter is read and written in the same storage call.
        XVConfig.Party partyConfig = config.get().party();
        Ledger.PartyState before = ledger.party(c, true);
        Ledger.PartyState after = before;
        long partyFrom = -1;
        long left = -1;
        if (partyConfig.enabled()) {
            // A since of 0 means no counting has begun, so this vote's time starts it.
            long partyStart = before.since() == 0 ? vote.receivedAt() : before.since();
            long votes = before.votes() + 1;
            // On reaching the target, the counter resets to 0 and since is set just past this
            // vote. For any receivedAt of 0 or more, since is then never 0 and the next count
            // starts after this vote.
            if (votes >= partyConfig.votes()) {
                partyFrom = partyStart;
                after = new Ledger.PartyState(0, vote.receivedAt() + 1);
                feed.publish(c, "party", "start:" + partyStart);
            } else {
                after = new Ledger.PartyState(votes, partyStart);
                long remain = partyConfig.votes() - votes;
                // Example: with a target of 50 and progressEvery 10, "left" is announced at 40,
                // 30, 20 and 10 remaining. A progressEvery of 0 or less announces nothing and
                // avoids a modulo by zero.
                if (partyConfig.progressEvery() > 0 && remain % partyConfig.progressEvery() == 0) {
                    left = remain;
                    feed.publish(c, "party", "left:" + remain);
                }
            }
            // The party state is written only when parties are enabled. Otherwise the state
            // returned is the one read.
            ledger.party(c, after);
        }

        Voter saved = known == null ? null
                : ledger.voter(c, known, voters.periods(), vote.receivedAt(), siteWindow());
        // WAITING when no player matched the name. The vote stays stored under the cleaned name
        // until a join matches it.
        return new Stored(known == null ? VoteResult.WAITING : VoteResult.COUNTED, facts, claim, saved, after, partyFrom, left);
    }

    private VoteResult after(IncomingVote vote, Stored done) {
        if (done.party() != null) {
            party = done.party();
        }
        if (done.voter() != null) {
            voters.put(done.voter());
        }

        // A known player's stored name is logged; otherwise the name as it arrived.
        String name = done.facts() != null ? done.facts().name() : vote.username();
        switch (done.result()) {
            case DUPLICATE:
                log(vote, name, "dropped: a repeat within the site's cooldown");
                break;
            case WAITING:
                log(vote, name, "held until " + name + " first joins");
                break;
            case COUNTED:
            default:
                log(vote, name, done.claim() != null ? "paid" : "counted; paid when " + name + " is next online");
                break;
        }

        if (done.claim() != null) {
            // A claim is set only for a known player, so facts is never null here.
            pay(done.facts().player(), List.of(done.facts()), done.claim());
        }
        // Only one is announced per vote; a party start takes precedence over progress.
        if (done.partyFrom() >= 0) {
            effects.party(done.partyFrom());
        } else if (done.left() >= 0) {
            effects.progress(done.left());
        }
        return done.result();
    }

    /**
     * What a vote came to, in one line; the address is not logged.
     */
    private void log(IncomingVote vote, String name, String result) {
        logger.info("Vote for " + name + " from " + vote.site() + " (" + source(vote.source()) + "): " + result + ".");
    }

    private static String source(VoteSource source) {
        return switch (source) {
            case VOTIFIER_V1 -> "v1";
            case VOTIFIER_V2 -> "v2";
            case TEST -> "test";
            case API -> "plugin";
        };
    }

    /**
     * Pay a player for claimed votes. Each vote is held as unpaid under its
     * claim until the payment takes it; if the payment is refused, the votes
     * still held are given back in storage.
     * @param player player
     * @param facts  the votes to pay
     * @param claim  claim id
     */
    private void pay(UUID player, List<Facts> facts, String claim) {
        for (Facts f : facts) {
            // Held before the stopping check, so during shutdown these votes stay in unpaid and
            // shutdown gives them back.
            unpaid.put(f.id(), claim);
        }
        if (stopping) {
            return;
        }
        effects.pay(player, () -> {
            List<Facts> claimed = new ArrayList<>(facts.size());
            for (Facts f : facts) {
                // Both this supplier and the refusal use the two-argument remove, so each vote is
                // either paid or given back, never both. A vote now held under a newer claim is
                // left alone.
                if (unpaid.remove(f.id(), claim)) {
                    claimed.add(f);
                }
            }
            return claimed;
        }, () -> {
            List<Long> given = new ArrayList<>(facts.size());
            for (Facts f : facts) {
                if (unpaid.remove(f.id(), claim)) {
                    given.add(f.id());
                }
            }
            giveBack(given, claim);
        });
    }

    private void giveBack(List<Long> ids, String claim) {
        // An empty list makes no storage call.
        if (ids.isEmpty()) {
            return;
        }
        store.submit(c -> {
            for (long id : ids) {
                ledger.unclaim(c, id, claim);
            }
            return null;
        });
    }

    /**
     * Stop paying and give back every claim that wasn't paid yet, so those
     * votes are paid when their player is next online.
     */
    public void shutdown() {
        stopping = true;
        // Wait briefly for storage work already queued.
        try {
            // A no-op queued behind earlier storage work. Failures and a 5 s timeout are ignored
            // and shutdown carries on.
            store.submit(c -> null).get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException ignored) {
        }
        Map<String, List<Long>> byClaim = new HashMap<>();
        // The keys are copied first. A null from remove means a payment took that vote in the
        // meantime, so it is skipped.
        for (long id : List.copyOf(unpaid.keySet())) {
            String claim = unpaid.remove(id);
            if (claim != null) {
                // Grouped by claim because each vote is unclaimed under the claim it was taken
                // with.
                byClaim.computeIfAbsent(claim, c -> new ArrayList<>()).add(id);
            }
        }
        int total = byClaim.values().stream().mapToInt(List::size).sum();
        if (total > 0) {
            byClaim.forEach((claim, ids) -> giveBack(ids, claim));
            logger.info("Gave back " + total + " votes that weren't paid yet; they're paid when their player is next online.");
        }
    }

    /** Votes claimed for payment and not yet paid or given back. */
    int unpaid() {
        return unpaid.size();
    }

    /** What a join needs from the storage — one round trip. */
    private record Joined(Voter voter, List<Facts> unpaid, String claim, int matched) {
    }

    /**
     * A player joined: register them as online, give them the votes held for
     * their name, store their current name, claim their unpaid votes and pay
     * them.
     * @param player player
     * @param name   name
     * @return completes when the join is handled
     */
    public CompletableFuture<Void> joined(UUID player, String name) {
        // The player is registered as online before the storage call, so votes stored meanwhile
        // are claimed for immediate payment.
        online.add(player, name);
        voters.joinedAs(player, name);

        Set<String> keys = Names.matchKeys(name, config.get().counting().bedrockPrefix());
        long now = System.currentTimeMillis();
        return store.submit(c -> {
            // Counts the stored votes held under this player's name keys that are now theirs.
            int matched = ledger.match(c, player, name, keys, voters.periods());
            if (matched > 0) {
                // Other servers refresh this player's figures.
                feed.publish(c, "player", player.toString());
            }
            ledger.rename(c, player, name);
            // Each join uses a fresh claim, so its votes can't be confused with those of an
            // earlier claim.
            String claim = newClaim();
            List<Facts> unpaid = ledger.claimUnpaid(c, player, claim, now);
            Voter voter = ledger.voter(c, player, voters.periods(), now, siteWindow());
            return new Joined(voter, unpaid, claim, matched);
        }).handle((done, error) -> {
            if (error != null) {
                logger.log(Level.WARNING, "Couldn't check " + name + "'s waiting votes", error);
                // Failures are only logged. The returned future still completes normally, which
                // keeps resync's allOf from failing.
                return null;
            }
            if (done.voter() != null) {
                voters.put(done.voter());
            }
            if (done.matched() > 0) {
                logger.info(name + " joined: " + done.matched() + " votes held for their name are now theirs.");
            }
            if (!done.unpaid().isEmpty()) {
                // One line, whatever the count.
                logger.info("Paying " + name + " for " + done.unpaid().size() + " votes from while they were away.");
                pay(player, done.unpaid(), done.claim());
            }
            return null;
        });
    }

    public void quit(UUID player, String name) {
        online.remove(player, name);
    }

    /**
     * What another server's vote changes here: who it was for, their figures,
     * their unpaid votes if they are online here, and the party state.
     */
    private record Heard(UUID player, Voter voter, List<Facts> unpaid, String claim, Ledger.PartyState party) {
    }

    CompletableFuture<Void> heard(long id) {
        String prefix = config.get().counting().bedrockPrefix();
        long now = System.currentTimeMillis();
        return store.submit(c -> {
            Ledger.Row row = ledger.read(c, id);
            Ledger.PartyState party = ledger.party(c, false);
            // Even when the vote can't be read, the party state read from storage still replaces
            // the one here.
            if (row == null) {
                return new Heard(null, null, List.of(), null, party);
            }
            UUID filed = row.player();
            if (filed == null) {
                // Stored without a player: see whether the name is online here.
                String clean = Names.clean(row.name(), prefix);
                UUID online = clean == null ? null : this.online.byName(clean);
                // When no match is found, the name is retried with the bedrock prefix added in
                // front, unless the prefix is empty or the name already has it.
                if (online == null && clean != null && !prefix.isEmpty() && !clean.startsWith(prefix)) {
                    online = this.online.byName(prefix + clean);
                }
                String onlineName = online == null ? null : this.online.name(online);
                if (onlineName == null) {
                    return new Heard(null, null, List.of(), null, party);
                }
                int matched = ledger.match(c, online, onlineName, Names.matchKeys(onlineName, prefix), voters.periods());
                if (matched > 0) {
                    feed.publish(c, "player", online.toString());
                }
                filed = online;
            }
            String claim = null;
            List<Facts> unpaid = List.of();
            // Unpaid votes are claimed only for a player online here. Otherwise only their figures
            // are refreshed.
            if (this.online.has(filed)) {
                claim = newClaim();
                unpaid = ledger.claimUnpaid(c, filed, claim, now);
            }
            return new Heard(filed, ledger.voter(c, filed, voters.periods(), now, siteWindow()), unpaid, claim, party);
        }).handle((done, error) -> {
            if (error != null) {
                logger.log(Level.WARNING, "Couldn't read a vote another server stored", error);
                return null;
            }
            // The party state is replaced with storage's, so both local votes and news from other
            // servers are overwritten.
            party = done.party();
            if (done.voter() != null) {
                voters.put(done.voter());
            }
            if (!done.unpaid().isEmpty()) {
                pay(done.player(), done.unpaid(), done.claim());
            }
            return null;
        });
    }

    /**
     * Another server changed this player's votes: re-read their figures from
     * storage into {@link #voters}.
     * @param player player
     */
    void refresh(UUID player) {
        long now = System.currentTimeMillis();
        store.submit(c -> ledger.voter(c, player, voters.periods(), now, siteWindow()))
                .whenComplete((voter, error) -> {
                    // A failed or empty read leaves the figures already held.
                    if (voter != null) {
                        voters.put(voter);
                    }
                });
    }

    /**
     * Party news from another server: a party started, or the number of votes
     * left until the next one.
     * @param payload {@code start:<since>} or {@code left:<votes left>}
     */
    private void partyNews(String payload) {
        if (payload.startsWith("start:")) {
            // The counter resets here and since is taken from this server's clock, not from the
            // payload.
            party = new Ledger.PartyState(0, System.currentTimeMillis());
            effects.party(parseLong(payload.substring(6)));
        } else if (payload.startsWith("left:")) {
            // The payload carries votes left. The counter becomes the target minus that number,
            // floored at 0. Example: target 50, left 20 gives a counter of 30. An unreadable
            // number arrives as -1.
            long left = parseLong(payload.substring(5));
            party = new Ledger.PartyState(Math.max(0, config.get().party().votes() - left), party.since());
            effects.progress(left);
        }
    }

    private static long parseLong(String text) {
        try {
            // Surrounding whitespace is ignored. Any text that is not a number gives -1.
            return Long.parseLong(text.strip());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Start a party now: reset the counter in storage, tell the other servers,
     * and start it here.
     */
    public CompletableFuture<Void> startParty() {
        long now = System.currentTimeMillis();
        return store.submit(c -> {
            Ledger.PartyState before = ledger.party(c, true);
            // The reported start is when the current count began, or now if none had.
            long partyStart = before.since() == 0 ? now : before.since();
            Ledger.PartyState after = new Ledger.PartyState(0, now);
            ledger.party(c, after);
            feed.publish(c, "party", "start:" + partyStart);
            return new long[] { partyStart };
        }).thenAccept(begin -> {
            party = new Ledger.PartyState(0, now);
            effects.party(begin[0]);
        });
    }

    /**
     * Forget held votes for names that didn't join within the configured
     * number of days; does nothing when that setting is zero or less.
     * @param now current time in milliseconds
     */
    public void forgetUnknown(long now) {
        int days = config.get().counting().unknownNameDays();
        if (days <= 0) {
            return;
        }
        // The long literal keeps the product from overflowing an int. Example: 30 days is
        // 2_592_000_000 ms, above the int maximum.
        store.submit(c -> ledger.forgetUnknown(c, now - days * 86_400_000L))
                .whenComplete((deleted, error) -> {
                    // deleted is null when the storage call failed. Nothing is logged then.
                    if (deleted != null && deleted > 0) {
                        logger.info("Forgot " + deleted + " votes for names that didn't join within " + days + " days.");
                    }
                });
    }
}
