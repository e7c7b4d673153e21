package co.callavan.xvote.config;

import co.callavan.xvote.core.ErrorMessages;
import co.callavan.xvote.core.UpdateCheckerSettings;
import co.callavan.xvote.core.XenaConfig;
import co.callavan.xvote.core.config.Comment;
import co.callavan.xvote.core.config.ConfigSpec;
import co.callavan.xvote.core.config.Range;
import co.callavan.xvote.core.db.NetworkSettings;
import co.callavan.xvote.core.db.StorageSettings;
import co.callavan.xvote.core.text.Message;
import co.callavan.xvote.core.text.SoundEffect;
import co.callavan.xvote.core.text.Theme;

import java.time.DayOfWeek;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * xVote's configuration and its defaults.
 */
public record XVConfig(
        @Comment({
                "The look xVote's messages share. The default messages use these as tags, so changing",
                "a colour here restyles them all. Write a style as MiniMessage tags: <gray>,",
                "<#4D7BFD>, or <gold><bold>."
        }) Theme theme,

        @Comment("What players are told.")
        Messages messages,

        @Comment({
                "The Votifier receiver: where server lists send votes. It speaks Votifier v1 and v2,",
                "like NuVotifier, and uses the keys in rsa/ and the tokens in tokens.yml. Don't run",
                "NuVotifier as well: both would want the same port. Changes apply on /xvote reload."
        }) Receiver receiver,

        @Comment({
                "The sites players vote on, shown by /vote. Each is matched to votes by its service:",
                "the name the list sends, which /xvote status shows for the last votes. name is",
                "what players see. A vote sooner than cooldown-hours after the last one from the same",
                "site is a repeat and is dropped; set it to how often the site lets players vote.",
                "rewards are given for this site only, on top of every-vote's. Votes from a site",
                "that isn't listed still count, with counting.unlisted-cooldown-hours as cooldown."
        }) Map<String, Site> sites,

        @Comment({
                "Rewards, by name, to use in triggers, sites and the party. Each can give money",
                "(through Vault), items, console commands, a message, a broadcast and a sound, with",
                "a chance in percent. Items are written like /give: diamond 3, or",
                "diamond_sword[enchantments={sharpness:3}] 1. Items that don't fit wait for /vote",
                "claim. Commands, messages and broadcasts can use <player>, <uuid>, <site>, <total>",
                "and <streak>; in commands, <site> is a listed site's key (planetminecraft), and one",
                "that isn't listed keeps only letters, digits, . _ and -. custom lists reward types",
                "other plugins add, as",
                "\"<type> <argument>\"."
        }) Map<String, Reward> rewards,

        @Comment({
                "Which rewards each vote gives, besides its site's. every-vote: on every vote.",
                "first-vote-of-day: a player's first vote each day. every: on every Nth vote, by N.",
                "streak: on reaching that many days in a row. total: once, on reaching that many votes."
        })
        Triggers triggers,

        @Comment({
                "Every so many votes from anyone, a reward for everyone online (who: online), or for",
                "everyone online who voted since the last party (who: voted)."
        })
        Party party,

        @Comment("Telling players they can vote.")
        Reminders reminders,

        @Comment("How votes are counted.")
        Counting counting,

        @Comment({
                "Where votes are kept. sqlite needs nothing set up; mysql (or MariaDB) is for networks.",
                "A change here applies on restart: votes aren't copied across."
        }) StorageSettings storage,

        @Comment({
                "For networks: servers sharing one MySQL database, so a vote that arrives on one",
                "server pays the player on whichever server they're on. Applies on restart."
        }) NetworkSettings network,

        @Comment("Tells you when a new version is out.")
        UpdateCheckerSettings updateChecker
) implements XenaConfig {

    /** The clickable link with its hover text that starts each site line of {@code /vote}. */
    private static final String LINK = "<click:open_url:'<link>'><hover:show_text:'<gray>Open <link>'>";

    // XenaConfig asks for error messages at the top level. They are kept under messages, so they
    // are set beside the rest of what players are told.
    @Override
    public ErrorMessages errorMessages() {
        return messages.error();
    }

    /**
     * The built-in Votifier receiver, which server lists send votes to.
     *
     * @param enabled          whether to listen at all
     * @param host             the address to listen on; {@code 0.0.0.0} is every
     *                         address the machine has
     * @param port             the port lists send votes to
     * @param v1               also accept Votifier v1 votes
     * @param maxConnections   votes handled at once; more are turned away
     * @param perIpConnections connections one address may hold open at once;
     *                         0 is no limit
     * @param timeoutSeconds   how long a list has to send its vote before the
     *                         connection is closed
     * @param perIpPerMinute   connections one address may make a minute; 0 is
     *                         no limit
     */
    public record Receiver(
            @Comment("Off stops listening; votes from /vote test and other plugins still count.")
            boolean enabled,
            @Comment("The address to listen on. 0.0.0.0 is every address the machine has.")
            String host,
            @Comment({
                    "The port lists send votes to. It must be open to the internet, and isn't the",
                    "server's own port. On a host that gives you one port, see the docs."
            })
            @Range(min = 1, max = 65535)
            int port,
            @Comment("Accept Votifier v1 votes. Most lists still send v1; turn it off only if all yours send v2.")
            boolean v1,
            @Comment("Most votes handled at once. More are turned away until one finishes.")
            @Range(min = 1, max = 10000)
            int maxConnections,
            @Comment({
                    "Most connections open at once from one address, so a few can't take every slot.",
                    "0 is no limit. Behind a tunnel (playit.gg, TCPShield) every list arrives from the",
                    "tunnel's address: raise this and per-ip-per-minute, or set both to 0."
            })
            @Range(min = 0, max = 10000)
            int perIpConnections,
            @Comment("Seconds a list has to send its vote before the connection is closed.")
            @Range(min = 1, max = 60)
            int timeoutSeconds,
            @Comment("Most connections one address may make a minute. A list makes one per vote. 0 is no limit.")
            @Range(min = 0, max = 100000)
            int perIpPerMinute
    ) {
    }

    /**
     * One voting site.
     *
     * @param name          what players see for it
     * @param service       the name the list sends, which votes are matched by
     * @param link          its vote page
     * @param cooldownHours how soon after a vote from this site another one is
     *                      a repeat and is dropped
     * @param rewards       rewards given for this site only, by name from
     *                      {@code rewards}, on top of {@code every-vote}'s
     */
    public record Site(
            String name,
            String service,
            String link,
            @Range(min = 0, max = 720)
            int cooldownHours,
            List<String> rewards
    ) {
    }

    /**
     * What one reward gives. Rewards are defined once in {@code rewards:} and
     * referenced by name from a site's {@code rewards}, a trigger or the vote
     * party.
     *
     * @param chance    the percent chance (0-100) this reward is given
     * @param money     how much money to give, through Vault
     * @param items     items, written like {@code /give}: {@code diamond 3}
     * @param commands  console commands; {@code <player>}, {@code <uuid>},
     *                  {@code <site>}, {@code <total>} and {@code <streak>}
     *                  are filled in
     * @param message   a message to the voter
     * @param broadcast a broadcast to everyone
     * @param sound     a sound for the voter
     * @param custom    reward types other plugins add, as
     *                  {@code "<type> <argument>"}
     */
    public record Reward(
            @Range(min = 0, max = 100)
            double chance,
            @Range(min = 0)
            double money,
            List<String> items,
            List<String> commands,
            Message message,
            Message broadcast,
            SoundEffect sound,
            List<String> custom
    ) {
    }

    /**
     * The rewards at one milestone.
     *
     * @param rewards names from {@code rewards}, given as this milestone is
     *                reached
     */
    public record Milestone(
            List<String> rewards
    ) {
    }

    /**
     * Which rewards each vote gives, besides its site's. Names refer to
     * entries in {@code rewards:}.
     *
     * @param everyVote      rewards for every vote
     * @param firstVoteOfDay rewards for a player's first vote each day
     * @param every          rewards on every Nth vote, by N
     * @param streak         rewards on reaching that many days in a row
     * @param total          rewards once, on reaching that many votes
     */
    public record Triggers(
            List<String> everyVote,
            List<String> firstVoteOfDay,
            Map<String, Milestone> every,
            Map<String, Milestone> streak,
            Map<String, Milestone> total
    ) {
    }

    /**
     * A vote party: when enough votes arrive, players are rewarded.
     *
     * @param enabled       whether vote parties are on
     * @param votes         how many votes (from anyone) make a party
     * @param who           {@code online} (everyone online) or {@code voted}
     *                      (everyone online who voted since the last party)
     * @param rewards       rewards given to them, by name from {@code rewards}
     * @param started       broadcast when a party starts
     * @param progressEvery broadcast every N votes on the way, with
     *                      {@code <left>}; 0 is never
     * @param progress      what that broadcast says
     */
    public record Party(
            boolean enabled,
            @Comment("Votes from anyone a party needs.")
            @Range(min = 1, max = 1_000_000)
            int votes,
            @Comment("online or voted.")
            Who who,
            List<String> rewards,
            @Comment("Broadcast when a party starts.")
            Message started,
            @Comment("Broadcast every this many votes on the way, with <left>. 0 is never.")
            @Range(min = 0, max = 1_000_000)
            int progressEvery,
            Message progress
    ) {

        /**
         * Who a vote party rewards. ONLINE is everyone online, and VOTED is only those online who
         * voted since the last party. The config writes these as online and voted.
         */
        public enum Who {
            ONLINE,
            VOTED
        }
    }

    /**
     * Telling players they can vote.
     *
     * @param onJoin           whether to remind players who can vote when they
     *                         join
     * @param joinDelaySeconds seconds after joining
     * @param everyMinutes     minutes between reminding everyone online who can
     *                         vote; 0 is off, and then nothing repeats
     * @param message          what the reminder says; {@code <available>} is
     *                         the number of sites open
     */
    public record Reminders(
            @Comment("Remind players who can vote when they join.")
            boolean onJoin,
            @Comment("Seconds after joining.")
            @Range(min = 0, max = 600)
            int joinDelaySeconds,
            @Comment({
                    "Also remind everyone online who can vote, every this many minutes. 0 is off, and",
                    "then nothing repeats."
            }) @Range(min = 0, max = 1440)
            int everyMinutes,
            Message message
    ) {
    }

    /**
     * How votes are counted.
     *
     * @param timeZone              the zone where days, weeks and months start
     *                              at midnight: a zone id ({@code Europe/London},
     *                              {@code America/New_York}) or {@code server}
     *                              for the server's own zone
     * @param weekStarts            the day weeks start on
     * @param bedrockPrefix         the prefix Floodgate puts on a Bedrock
     *                              player's name (default {@code .}); a vote for
     *                              a name nobody has is tried with it
     * @param unknownNameDays       days to keep votes for names that have never
     *                              joined, in case that name joins in time to be
     *                              paid; 0 keeps them forever
     * @param unlistedCooldownHours the cooldown for sites not listed in
     *                              {@code sites:}; 0 drops only exact replays
     */
    public record Counting(
            @Comment({
                    "Days, weeks and months start at midnight here: an id like Europe/London or",
                    "America/New_York, or server for the server's own."
            })
            String timeZone,
            @Comment("The day weeks start on.")
            DayOfWeek weekStarts,
            @Comment({
                    "Floodgate's prefix for Bedrock players' names. A vote for a name nobody has is",
                    "tried with it, so Bedrock players who leave it off are still paid."
            })
            String bedrockPrefix,
            @Comment({
                    "Days to keep votes for names that have never joined. They're paid if that name",
                    "joins in time. 0 keeps them forever."
            })
            @Range(min = 0, max = 3650)
            int unknownNameDays,
            @Comment({
                    "The cooldown for sites that aren't in sites: a second vote from one sooner is a",
                    "repeat and is dropped, as a listed site's are. 0 drops only exact replays."
            })
            @Range(min = 0, max = 720)
            int unlistedCooldownHours
    ) {
    }

    /**
     * What players are told.
     *
     * @param list   {@code /vote}: the sites and the player's totals
     * @param top    {@code /vote top}
     * @param claim  reward items that didn't fit, and {@code /vote claim}
     */
    public record Messages(
            ErrorMessages error,
            @Comment({
                    "/vote: a header, a line per site, and a footer. <site> is the site's name,",
                    "<link> its link, <time> how long until it can be voted on again; <available> and",
                    "<sites> count them; <total> and <streak> are the player's."
            }) VoteList list,
            @Comment("/vote top. <rank>, <player>, <votes>; <period> is one of periods below.")
            Top top,
            @Comment("Reward items that didn't fit, and /vote claim. <count> is how many.")
            Claim claim
    ) {
    }

    /** {@code /vote}. <site>/<link> repeat per site; <time> is the cooldown left. */
    public record VoteList(
            Message header,
            Message available,
            Message cooldown,
            Message footer,
            @Comment("Under the footer when the vote party is on. <votes>, <needed>, <left>.")
            Message party,
            Message none
    ) {
    }

    /** {@code /vote top}. */
    public record Top(
            Message header,
            Message line,
            Message footer,
            Message empty,
            Periods periods
    ) {
    }

    /** The words a {@code /vote top} query's period is shown as. */
    public record Periods(
            String day,
            String week,
            String month,
            String all
    ) {
    }

    /** {@code /vote claim}. <count> is how many reward items didn't fit. */
    public record Claim(
            @Comment("A reward's items didn't all fit.")
            Message held,
            Message none,
            Message claimed,
            @Comment("Some still didn't fit.")
            Message stillFull
    ) {
    }

    // The values every setting falls back to. SPEC is built on them, and its header says a bad
    // value reverts to its default rather than stopping xVote. The reward names used here ("vote",
    // "streak", "party" in Triggers and Party) must match keys put in defaultRewards(), so rename
    // both together. The receiver defaults listen on every address at port 8192 with v1 on. They
    // allow 256 votes at once, 4 open connections and 60 connections a minute per address, and 10
    // seconds to send a vote. The vote party is off by default. If it is turned on, it fires at 50
    // votes and gives a progress broadcast every 10 votes. Reminders go out 5 seconds after
    // joining, with everyMinutes 0, so nothing repeats. Counting uses the server's zone, weeks
    // starting Monday, a "." Bedrock prefix, 30 days for unknown names and a 24-hour cooldown for
    // unlisted sites.
    public static final XVConfig DEFAULTS = new XVConfig(
            Theme.DEFAULTS,

            new Messages(
                    ErrorMessages.DEFAULTS,
                    new VoteList(
                            Message.of("<prefix>Vote for the server and get rewards. <highlight><available></highlight>"
                                    + " of <sites> sites are open:"),
                            Message.of(" " + LINK
                                    + "<success>●</success> <highlight><site></highlight>"
                                    + " <gray>click to vote</gray></hover></click>"),
                            Message.of(" " + LINK
                                    + "<gray>✓ <site>, again in <time></gray></hover></click>"),
                            Message.of("<gray>You have <highlight><total></highlight> votes and a"
                                    + " <highlight><streak></highlight>-day streak."),
                            Message.of("<gray>Vote party: <highlight><votes></highlight> of <needed>,"
                                    + " <left> to go."),
                            Message.of("<prefix>There's nowhere to vote yet.")
                    ),
                    new Top(
                            Message.of("<prefix>Top voters <period>:"),
                            Message.of(" <gray>#<rank></gray> <highlight><player></highlight>"
                                    + " <gray><votes> votes"),
                            Message.of("<gray>Page <page> of <pages></gray><has_previous> "
                                    + "<click:run_command:'<previous>'><hover:show_text:'<previous>'>"
                                    + "<highlight>« Previous</highlight></hover></click></has_previous>"
                                    + "<has_next> <click:run_command:'<next>'><hover:show_text:'<next>'>"
                                    + "<highlight>Next »</highlight></hover></click></has_next>"),
                            Message.of("<prefix>No votes <period> yet."),
                            new Periods("today", "this week", "this month", "of all time")
                    ),
                    new Claim(
                            Message.of("<prefix><highlight><count></highlight> reward items didn't fit."
                                    + " Make room, then <click:run_command:'/vote claim'><highlight>/vote claim"
                                    + "</highlight></click>."),
                            Message.of("<prefix>You have no reward items waiting."),
                            Message.of("<prefix><success>Here are your <count> reward items."),
                            Message.of("<prefix><error><count> items still don't fit.</error> Make room,"
                                    + " then /vote claim again.")
                    )
            ),

            new Receiver(true, "0.0.0.0", 8192, true, 256, 4, 10, 60),

            defaultSites(),

            defaultRewards(),

            new Triggers(
                    List.of("vote"),
                    List.of(),
                    Map.of(),
                    Map.of("7", new Milestone(List.of("streak"))),
                    Map.of()
            ),

            new Party(false, 50, Party.Who.ONLINE, List.of("party"),
                    Message.of("<prefix><highlight>Vote party!</highlight> <votes> votes, so everyone gets a reward."),
                    10,
                    Message.of("<prefix><highlight><left></highlight> more votes until the vote party."
                            + " <click:run_command:'/vote'><highlight>/vote</highlight></click>")),

            new Reminders(true, 5, 0,
                    Message.of("<prefix>You can vote on <highlight><available></highlight> sites for rewards."
                            + " <click:run_command:'/vote'><highlight>/vote</highlight></click>")),

            new Counting("server", DayOfWeek.MONDAY, ".", 30, 24),

            StorageSettings.defaults("xvote_"),

            NetworkSettings.DEFAULTS,

            UpdateCheckerSettings.DEFAULTS
    );

    // Built in a LinkedHashMap because Map.of has no set iteration order. Anything iterating the
    // defaults therefore sees Planet Minecraft before Minecraft-MP.
    private static Map<String, Site> defaultSites() {
        Map<String, Site> sites = new LinkedHashMap<>();
        // The key "planetminecraft" is what <site> becomes in a reward's commands. The service
        // string is what votes are matched by, so it must equal what the list sends or the vote
        // counts as from an unlisted site. The 24-hour cooldown is the same as
        // counting.unlisted-cooldown-hours.
        sites.put("planetminecraft", new Site("Planet Minecraft", "PlanetMinecraft.com",
                "https://www.planetminecraft.com/server/your-server/vote/", 24, List.of()));
        // No site-specific rewards, so a vote here gives only what triggers and the party give.
        sites.put("minecraft-mp", new Site("Minecraft-MP", "Minecraft-MP.com",
                "https://minecraft-mp.com/server/00000/vote/", 24, List.of()));
        return sites;
    }

    // Rewards are kept in insertion order, like the sites. Each key is the name triggers, sites
    // and the party refer to. Every default has chance 100 and money 0, so it is always given and
    // needs no Vault.
    private static Map<String, Reward> defaultRewards() {
        Map<String, Reward> rewards = new LinkedHashMap<>();
        // Given on every vote through every-vote. This is the only default with a broadcast, so
        // each vote is announced to everyone along with a click to run /vote.
        rewards.put("vote", new Reward(100, 0, List.of("diamond 1"), List.of(),
                Message.of("<prefix><success>Thanks for voting</success> on <highlight><site></highlight>!"
                        + " Here's a diamond."),
                Message.of("<prefix><highlight><player></highlight> voted on <site>."
                        + " <click:run_command:'/vote'><highlight>/vote</highlight></click> to vote too."),
                SoundEffect.parse("entity.player.levelup"), List.of()));
        // Given by the "7" streak milestone on reaching seven days in a row. The broadcast is
        // Message.empty() and the sound is SoundEffect.NONE, so only the voter is told.
        rewards.put("streak", new Reward(100, 0, List.of("diamond 5"), List.of(),
                Message.of("<prefix>A <highlight><streak>-day</highlight> voting streak! Here are 5 more diamonds."),
                Message.empty(), SoundEffect.NONE, List.of()));
        // Used by the party. The party goes to everyone online, and each player gets this message,
        // a golden apple and a firework sound, with nothing broadcast.
        rewards.put("party", new Reward(100, 0, List.of("golden_apple 1"), List.of(),
                Message.of("<prefix><success>Vote party!</success> Here's a golden apple."),
                Message.empty(), SoundEffect.parse("entity.firework_rocket.blast"), List.of()));
        return rewards;
    }

    // Keep this below DEFAULTS. Static fields are set up in the order they are written, so if SPEC
    // came first, builder would be handed a DEFAULTS that is still null. LINK has no such
    // constraint: it is a compile-time constant and is inlined. Site, Reward and Milestone appear
    // only as map values whose keys the user chooses, so DEFAULTS can't hold one for each entry.
    // Each type gets a template here instead, and its values match the defaults below: a 24-hour
    // cooldown and a 100% chance with nothing given.
    public static final ConfigSpec<XVConfig> SPEC = ConfigSpec.builder(XVConfig.class, DEFAULTS)
            .header(
                    "xVote: votes in, rewards out.",
                    "Docs: https://plugins.vendor.example/xvote/configuration/",
                    "",
                    "Apply changes with /xvote reload. A bad value falls back to its default with a",
                    "warning in the console; xVote never stops over config. All text is MiniMessage:",
                    "https://plugins.vendor.example/start/formatting/")
            .version(1)
            .template(Site.class, new Site("", "", "", 24, List.of()))
            .template(Reward.class, new Reward(100, 0, List.of(), List.of(), Message.empty(), Message.empty(),
                    SoundEffect.NONE, List.of()))
            .template(Milestone.class, new Milestone(List.of()))
            .build();
}
