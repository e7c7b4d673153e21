package co.callavan.xvote;

import co.callavan.xvote.api.XVoteApi;
import co.callavan.xvote.api.event.VotePartyEvent;
import co.callavan.xvote.command.AdminCommands;
import co.callavan.xvote.command.VoteCommand;
import co.callavan.xvote.config.XVConfig;
import co.callavan.xvote.core.Setup;
import co.callavan.xvote.core.XenaPlugin;
import co.callavan.xvote.core.config.ConfigSpec;
import co.callavan.xvote.core.db.ChangeFeed;
import co.callavan.xvote.core.db.DatabaseException;
import co.callavan.xvote.core.hook.VaultEconomy;
import co.callavan.xvote.core.player.Profiles;
import co.callavan.xvote.core.text.Message;
import co.callavan.xvote.core.text.Placeholders;
import co.callavan.xvote.hook.VotePlaceholders;
import co.callavan.xvote.play.IntervalReminders;
import co.callavan.xvote.play.Players;
import co.callavan.xvote.receiver.NuVotifierImport;
import co.callavan.xvote.receiver.Receiver;
import co.callavan.xvote.receiver.ReceiverHost;
import co.callavan.xvote.reward.Items;
import co.callavan.xvote.reward.Payout;
import co.callavan.xvote.reward.RewardTypes;
import co.callavan.xvote.reward.Rewards;
import co.callavan.xvote.storage.Ledger;
import co.callavan.xvote.storage.Store;
import co.callavan.xvote.vote.Facts;
import co.callavan.xvote.vote.Online;
import co.callavan.xvote.vote.Periods;
import co.callavan.xvote.vote.Voters;
import co.callavan.xvote.vote.Votes;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.ServicePriority;

/** The xVote plugin: receives and counts votes, pays rewards and runs vote parties. */
public class XVote extends XenaPlugin<XVConfig> {

  public static final String USE = "xvote.use";
  public static final String TEST = "xvote.test";

  /** Template for prefixed staff-facing lines. */
  private static final Message STAFF = Message.of("<prefix><text>");

  // Set on the first setup, so the store is only opened once.
  private boolean started;

  private Store store;
  private Ledger ledger;
  private Voters voters;
  private Votes votes;
  // Never null; stays off unless the database opened.
  private ChangeFeed feed = ChangeFeed.off();
  private ReceiverHost receiver;
  private ApiService api;

  /** The player registry, built by its module on setup. */
  private volatile Players players;

  /** Rebuilt from the config on every setup. */
  private volatile Rewards rewards;

  /** The day and week boundaries; replaced when the counting settings change. */
  private volatile Periods periods;

  private Payout payout;

  /** Reward types registered by other plugins; kept across reloads. */
  private final RewardTypes rewardTypes = new RewardTypes();

  private final VaultEconomy economy = new VaultEconomy();

  private Profiles profiles;

  @Override
  protected ConfigSpec<XVConfig> configSpec() {
    return XVConfig.SPEC;
  }

  @Override
  protected int bStatsId() {
    return 35422;
  }

  @Override
  protected void setup(Setup scope, XVConfig config) {
    rewards =
        Rewards.of(
            config,
            Items::parse,
            problem -> getLogger().warning("config.yml: " + problem));
    Periods fresh =
        new Periods(
            Periods.zone(
                config.counting().timeZone(), problem -> getLogger().warning("config.yml: " + problem)),
            config.counting().weekStarts());

    // Only the first setup opens storage. Periods must be set before start(), since the Voters
    // built there take them.
    if (!started) {
      started = true;
      periods = fresh;
      start(config);
    }

    // Without storage, nothing below runs: no receiver, modules or commands. Later reloads don't
    // retry, since started stays true.
    if (store == null) {
      return; // Storage failed to open at startup.
    }
    // Periods are swapped only when the zone or week start changed, and the voters get the new
    // ones too.
    if (!fresh.sameAs(periods)) {
      periods = fresh;
      voters.periods(fresh);
    }

    payout.reloaded();

    votes.forgetUnknown(System.currentTimeMillis());

    // The settings are null when the receiver is disabled. They are applied off the server thread.
    var settings =
        config.receiver().enabled()
            ? new Receiver.Settings(
                config.receiver().host().strip(),
                config.receiver().port(),
                config.receiver().v1(),
                config.receiver().maxConnections(),
                config.receiver().perIpConnections(),
                config.receiver().timeoutSeconds(),
                config.receiver().perIpPerMinute())
            : null;
    tasks().async(() -> receiver.apply(settings));

    scope.module("players", () -> players = new Players(this));

    int every = config.reminders().everyMinutes();
    // Reminders run only for a positive interval. The interval is part of the module name.
    if (every > 0) {
      scope.module("reminders:" + every, () -> new IntervalReminders(this, every));
    }

    if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
      scope.module("placeholders", PlaceholderModule::new);
    }

    scope.command(VoteCommand.spec(this));
    AdminCommands.specs(this).forEach(scope::subcommand);
  }

  /**
   * Opens the store and everything that depends on it, then starts the receiver and publishes
   * the API. On a database failure the store is left null and nothing else is started.
   */
  private void start(XVConfig config) {
    Path data = getDataFolder().toPath();

    try {
      store = Store.open(config.storage(), data, getLogger());
      ledger = new Ledger(store.database());
      // Takes the periods set by setup just before start() was called.
      voters = new Voters(periods);
      profiles = new Profiles(tasks());
      payout =
          new Payout(
              () -> rewards,
              rewardTypes,
              economy,
              tasks(),
              getLogger(),
              (player, leftover) -> hold(player, leftover));
      votes =
          new Votes(
              store,
              ledger,
              voters,
              new Online(),
              () -> rewards,
              this::config,
              new ServerEffects(),
              // Names resolve only from cached profiles.
              name ->
                  profiles
                      .cached(name)
                      .map(profile -> new Votes.Resolved(profile.id(), profile.name()))
                      .orElse(null),
              getLogger());
      // Votes are loaded before the change feed opens and before the receiver exists.
      votes.load(System.currentTimeMillis());
      feed = ChangeFeed.open(store.database(), config.network(), getLogger());
    } catch (DatabaseException | SQLException failed) {
      getLogger().severe(failed.getMessage());
      getLogger().severe("xVote can't count votes without its database. Fix storage in config.yml and restart.");
      // A later step may fail after the store opened, so it is stopped, with a short wait. A null
      // store makes running() false.
      if (store != null) {
        store.stop(1, TimeUnit.SECONDS);
      }
      store = null;
      return;
    }

    // The feed is handed to votes before it starts.
    votes.network(feed);
    feed.start(tasks());

    getLogger()
        .info(
            "Loaded "
                + voters.size()
                + " voters from "
                + store.description()
                + (feed.on() ? ", sharing votes with the network." : "."));

    // Runs before the receiver host is built on the same data folder, so any keys and tokens taken
    // over are already there.
    takeOverNuVotifier(data);

    receiver = new ReceiverHost(data, votes::accept, getLogger());

    api = new ApiService(this);
    // The API is published last, and only when storage opened.
    Bukkit.getServicesManager().register(XVoteApi.class, api, this, ServicePriority.Normal);
  }

  /**
   * Warns when NuVotifier is installed alongside, and, if xVote has no keys or tokens of its
   * own yet, takes over NuVotifier's keys, tokens and receiver settings.
   */
  private void takeOverNuVotifier(Path data) {
    if (Bukkit.getPluginManager().getPlugin("Votifier") != null) {
      getLogger()
          .warning(
              "NuVotifier is installed too. Remove it: xVote has its own receiver, and both can't"
                  + " listen on one port. Its keys and tokens can be taken over with /xvote import nuvotifier.");
    }

    // Keys or tokens already here: the take-over was done before.
    if (Files.exists(data.resolve("rsa")) || Files.exists(data.resolve("tokens.yml"))) {
      return;
    }

    // NuVotifier is looked for next to this plugin's data folder, in its parent.
    Path nuvotifier = NuVotifierImport.find(data.getParent());
    if (nuvotifier == null) {
      return;
    }

    try {
      var found = NuVotifierImport.read(nuvotifier);

      NuVotifierImport.write(found, data);
      getLogger()
          .info(
              "Took over NuVotifier's "
                  + (found.keys() != null ? "keys" : "")
                  + (found.keys() != null && found.tokens() != null ? " and " : "")
                  + (found.tokens() != null ? "tokens" : "")
                  + " from plugins/"
                  + nuvotifier.getFileName()
                  + ", so your lists keep working.");

      // The port is taken over only after the keys and tokens were written. An IOException skips
      // it. setup builds the receiver from the config it was handed, so a reload applies the port.
      useNuVotifierPort(found);
      tasks().global(this::reload);
    } catch (IOException failed) {
      getLogger()
          .warning(
              "Couldn't take over NuVotifier's setup from plugins/"
                  + nuvotifier.getFileName()
                  + ": "
                  + failed.getMessage());
    }
  }

  /**
   * Writes NuVotifier's port, host and v1 setting into {@code receiver.*} of the config file,
   * changing only the values that differ.
   */
  public void useNuVotifierPort(NuVotifierImport.Found found) {
    // A blank host or one with an unresolved placeholder is not copied.
    var host = found.host().isBlank() || found.host().contains("%") ? null : found.host();

    editConfig(
        edit -> {
          boolean wrote = false;

          // A port of 0 or below isn't copied.
          if (found.port() > 0 && edit.getInt("receiver.port") != found.port()) {
            edit.set("receiver.port", found.port());
            wrote = true;
          }

          if (host != null && !host.equals(edit.getString("receiver.host"))) {
            edit.set("receiver.host", host);
            wrote = true;
          }

          // A missing receiver.v1 counts as true.
          if (edit.getBoolean("receiver.v1", true) != found.v1()) {
            edit.set("receiver.v1", found.v1());
            wrote = true;
          }

          // False when every value already matched.
          return wrote;
        },
        failed -> {
          // A null failure means the edit went through.
          if (failed != null) {
            getLogger()
                .warning(
                    "Couldn't set receiver.port to NuVotifier's "
                        + found.port()
                        + ": "
                        + failed);
          }
        });
  }

  @Override
  protected void shutdown() {
    // The API goes first, so no new votes come in through it during shutdown.
    if (api != null) {
      Bukkit.getServicesManager().unregister(XVoteApi.class, api);
    }
    if (receiver != null) {
      receiver.close();
    }

    feed.close();

    // Drained before the store stops.
    if (votes != null && store != null) {
      votes.shutdown();
    }

    if (store != null) {
      store.stop(10, TimeUnit.SECONDS);
    }
  }

  /** The prefixed staff facing line. */
  public Component staffMessage(String text) {
    return STAFF.chat(Placeholders.component("text", Message.of(text).render()));
  }

  /** Whether the store opened, so votes are being counted. */
  public boolean running() {
    return store != null;
  }

  public Store store() {
    return store;
  }

  public Ledger ledger() {
    return ledger;
  }

  public Voters voters() {
    return voters;
  }

  public Votes votes() {
    return votes;
  }

  public Rewards rewards() {
    return rewards;
  }

  public Periods periods() {
    return periods;
  }

  public ReceiverHost receiver() {
    return receiver;
  }

  public RewardTypes rewardTypes() {
    return rewardTypes;
  }

  public ChangeFeed feed() {
    return feed;
  }

  public Payout payout() {
    return payout;
  }

  /** The sites whose cooldown for this player has passed at {@code now}. */
  public List<Rewards.Site> available(UUID player, long now) {
    var voter = voters.get(player);
    var out = new ArrayList<Rewards.Site>();
    for (var site : rewards.sites()) {
      // With no voter record, every site counts as available. Otherwise a site is available once
      // its last vote plus its cooldown reaches now: a vote at 1000 with a cooldown of 86400000 is
      // available from 86401000.
      if (voter == null || voter.lastOn(site.service()) + site.cooldownMs() <= now) {
        out.add(site);
      }
    }
    return out;
  }

  /** Tells an online player how many sites they can vote on right now, if any. */
  public void remind(Player who) {
    // Nothing is sent to an offline player or when no sites are set up.
    if (!who.isOnline() || rewards.sites().isEmpty()) {
      return;
    }
    int available = available(who.getUniqueId(), System.currentTimeMillis()).size();
    if (available > 0) {
      config().reminders().message().send(who, Placeholders.text("available", available));
    }
  }

  /**
   * Keeps reward items that didn't fit in the player's inventory in the database and tells the
   * player once they are stored.
   */
  private void hold(Player who, List<ItemStack> leftover) {
    // Items are serialised here, before the store task runs. The amount sums the stacks, so 64 and
    // 10 give 74.
    var bytes = new ArrayList<byte[]>(leftover.size());
    int amount = 0;
    for (var item : leftover) {
      bytes.add(item.serializeAsBytes());
      amount += item.getAmount();
    }

    var player = who.getUniqueId();
    // amount changes in the loop, so the lambda needs this unchanging copy.
    int count = amount;
    store
        .submit(
            connection -> {
              ledger.hold(connection, player, bytes, System.currentTimeMillis());
              return null;
            })
        .whenComplete(
            (ignored, failed) -> {
              if (failed != null) {
                getLogger().log(Level.WARNING, "Couldn't keep " + who.getName() + "'s reward items that didn't fit", failed);
                return;
              }
              // The player is told only after the items are stored.
              Payout.tell(
                  tasks(),
                  who,
                  config().messages().claim().held(),
                  Placeholders.text("count", count));
            });
  }

  /** Gives held reward items to the player; whatever still doesn't fit is held again. */
  public void handOut(Player who, List<byte[]> items) {
    var leftover = new ArrayList<ItemStack>();
    int given = 0;

    for (var raw : items) {
      ItemStack item;
      try {
        item = ItemStack.deserializeBytes(raw);
      } catch (RuntimeException failed) {
        // An unreadable item is logged and dropped so the rest can still be handed out.
        getLogger()
            .log(Level.WARNING, "A held reward item of " + who.getName() + "'s couldn't be read, so it's dropped", failed);
        continue;
      }

      // Read before addItem, which may lower the stack's own amount as it fills slots.
      int amount = item.getAmount();
      // addItem returns what didn't fit; only that is still owed.
      var leftovers = who.getInventory().addItem(item).values();
      leftover.addAll(leftovers);
      // Only what fit counts. A stack of 64 with 10 left over adds 54.
      given += amount - leftovers.stream().mapToInt(ItemStack::getAmount).sum();
    }

    var messages = config().messages().claim();
    if (given > 0) {
      messages.claimed().send(who, Placeholders.text("count", given));
    }

    if (!leftover.isEmpty()) {
      var bytes = new ArrayList<byte[]>(leftover.size());
      int amount = 0;
      for (var stack : leftover) {
        bytes.add(stack.serializeAsBytes());
        amount += stack.getAmount();
      }
      var player = who.getUniqueId();
      // Leftovers are held again. The message is sent without waiting for the write; a failed
      // write is logged.
      store.submit(
          connection -> {
            ledger.hold(connection, player, bytes, System.currentTimeMillis());
            return null;
          })
          .whenComplete(
              (ignored, failed) -> {
                if (failed != null) {
                  getLogger().log(Level.WARNING, "Couldn't hold " + who.getName() + "'s claimed items that didn't fit", failed);
                }
              });
      messages.stillFull().send(who, Placeholders.text("count", amount));
    }
  }

  /**
   * The server side of vote handling: pays rewards on the voter's own thread, runs vote parties
   * and broadcasts party progress.
   */
  private final class ServerEffects implements Votes.Effects {

    @Override
    public void pay(UUID player, Supplier<List<Facts>> rewards, Runnable later) {
      // The volatile field is read once, so the null check and the lookup use the same registry.
      var players = XVote.this.players;
      var online = players == null ? null : players.get(player);

      // Not online here: the fallback handles it.
      if (online == null) {
        later.run();
        return;
      }

      // The entity scheduler returns null when it refuses the task. later is also its retired
      // callback, run if the player is removed before the task runs.
      boolean queued =
          online.getScheduler().run(
                  XVote.this,
                  task -> rewards.get().forEach(facts -> payout.vote(online, facts)),
                  later)
              != null;

      // The entity scheduler refused the task, so the fallback runs instead.
      if (!queued) {
        later.run();
      }
    }

    @Override
    public void party(long forgetAfter) {
      tasks()
          .global(
              () -> {
                var party = config().party();
                var winners = new ArrayList<Player>();
                for (var online : Bukkit.getOnlinePlayers()) {
                  var voter = voters.get(online.getUniqueId());
                  // With ONLINE, everyone online wins. Otherwise only voters whose last vote is at
                  // or after forgetAfter win.
                  if (party.who() == XVConfig.Party.Who.ONLINE
                      || (voter != null && voter.lastVote() >= forgetAfter)) {
                    winners.add(online);
                  }
                }

                // The event is only fired when someone listens; cancelling it stops the party.
                if (VotePartyEvent.getHandlerList().getRegisteredListeners().length > 0) {
                  var event = new VotePartyEvent(winners);
                  Bukkit.getPluginManager().callEvent(event);
                  if (event.isCancelled()) {
                    return;
                  }
                }

                getLogger().info("Vote party! Rewarding " + winners.size() + " players.");

                if (!party.started().isEmpty()) {
                  Payout.broadcast(
                      party.started().chat(Placeholders.text("votes", party.votes())));
                }

                // One rewards snapshot for the whole party, so a reload midway doesn't mix reward
                // sets.
                var rewards = XVote.this.rewards;
                long now = System.currentTimeMillis();
                // A copy of the list, since the list itself was handed to the event.
                for (var winner : List.copyOf(winners)) {
                  var voter = voters.get(winner.getUniqueId());
                  // A player without a voter record is paid with a total and streak of 0.
                  var context =
                      new Payout.Context(
                          "party",
                          "party",
                          voter == null ? 0 : voter.total(),
                          voter == null ? 0 : voter.streakNow(periods, now));

                  // Each winner is paid on their own entity thread.
                  tasks()
                      .entity(
                          winner,
                          () -> payout.give(winner, rewards, rewards.party(), context));
                }
              });
    }

    @Override
    public void progress(long remaining) {
      var message = config().party().progress();
      // An empty progress message turns the broadcast off.
      if (!message.isEmpty()) {
        Payout.broadcast(message.chat(Placeholders.text("left", remaining)));
      }
    }

    @Override
    public boolean onServerThread() {
      return Bukkit.isPrimaryThread();
    }

    @Override
    public void async(Runnable task) {
      tasks().async(task);
    }
  }

  /** Registers the PlaceholderAPI expansion while enabled. */
  private final class PlaceholderModule implements co.callavan.xvote.core.Module {

    private VotePlaceholders expansion;

    @Override
    public void enable() {
      expansion = new VotePlaceholders(XVote.this);
      expansion.register();
    }

    @Override
    public void disable() {
      expansion.unregister();
    }
  }

  Players players() {
    // Throws if the players module hasn't been built yet.
    return Objects.requireNonNull(players);
  }
}
