package co.callavan.xvote.reward;

import co.callavan.xvote.config.XVConfig;
import co.callavan.xvote.core.text.Message;
import co.callavan.xvote.core.text.SoundEffect;
import co.callavan.xvote.vote.Facts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.inventory.ItemStack;

/**
 * The operator's sites and rewards, parsed out of the configuration: which site a vote came from,
 * and which rewards the vote earned.
 *
 * <p>Rewards is immutable once built.
 */
public final class Rewards {
    /**
     * @param key      the operator's name for the site.
     * @param name     the site's display name.
     * @param service  what the site's vote service calls itself.
     * @param link     the site's link.
     * @param rewards  rewards owed for a vote on this site and no other.
     */
    public record Site(String key, String name, String service, String link, long cooldownMs, List<String> rewards) {
    }

    /**
     * One reward, as the operator wrote it.
     *
     * @param chance   0 to 100, rolled once for the whole reward.
     * @param items    the items that parsed; a bad {@code items} line is skipped.
     * @param commands console commands, all run when the reward is given.
     */
    public record Reward(
            String name,
            double chance,
            double money,
            List<ItemStack> items,
            List<String> commands,
            Message message,
            Message broadcast,
            SoundEffect sound,
            List<String> custom
    ) {
    }

    private final List<Site> sites;
    private final Map<String, Site> byService;
    private final Map<String, Site> byKey;
    private final Map<String, Reward> rewards;
    private final List<String> everyVote;
    private final List<String> firstOfDay;
    private final Map<Integer, List<String>> every;
    private final Map<Integer, List<String>> streak;
    private final Map<Integer, List<String>> total;
    private final List<String> party;
    private final long longestCooldown;
    private final long unlistedCooldown;

    private Rewards(
            List<Site> sites,
            Map<String, Reward> rewards,
            XVConfig.Triggers triggers,
            List<String> party,
            long unlistedCooldown,
            Consumer<String> notice
    ) {
        this.sites = List.copyOf(sites);
        Map<String, Site> byService = new LinkedHashMap<>();
        Map<String, Site> byKey = new LinkedHashMap<>();
        long longest = 0;
        for (Site site : sites) {
            // Services match ignoring case. When two sites share one, the first listed keeps it.
            if (byService.putIfAbsent(site.service().toLowerCase(Locale.ROOT), site) != null) {
                notice.accept(
                        "sites."
                                + site.key()
                                + " has the same service as another site, so it's never matched."
                );
            }
            // Keys that differ only by case collide, and the later site wins.
            byKey.put(site.key().toLowerCase(Locale.ROOT), site);
            longest = Math.max(longest, site.cooldownMs());
        }
        this.byService = byService;
        this.byKey = byKey;
        this.unlistedCooldown = unlistedCooldown;
        // The unlisted cooldown counts too, so this is never below it.
        this.longestCooldown = Math.max(longest, unlistedCooldown);
        // Must be set before the known() calls below, since known() checks names against this map.
        this.rewards = rewards;
        this.everyVote = known(triggers.everyVote(), "triggers.every-vote", notice);
        this.firstOfDay = known(triggers.firstVoteOfDay(), "triggers.first-vote-of-day", notice);
        this.every = numbered(triggers.every(), "triggers.every", notice);
        this.streak = numbered(triggers.streak(), "triggers.streak", notice);
        this.total = numbered(triggers.total(), "triggers.total", notice);
        this.party = known(party, "party.rewards", notice);
        // Only to notice bad names. Each site keeps its raw list, which earned() filters on each
        // vote.
        for (Site site : sites) {
            known(site.rewards(), "sites." + site.key() + ".rewards", notice);
        }
    }

    /**
     * Read the configuration's rewards. {@code notice} is handed everything worth telling the
     * operator; none of it stops the rest from being read.
     *
     * @param buildItem builds an item from one of the configuration's {@code items} strings.
     */
    public static Rewards of(XVConfig config, Function<String, ItemStack> buildItem, Consumer<String> notice) {
        List<Site> sites = new ArrayList<>();
        config.sites().forEach((key, site) -> {
            // A blank service or name falls back to the site's key.
            String service = site.service().isBlank() ? key : site.service().strip();
            sites.add(new Site(
                            key,
                            site.name().isBlank() ? key : site.name(),
                            service,
                            site.link().strip(),
                            site.cooldownHours() * 3_600_000L,
                            site.rewards()
                    )
            );
        });
        Map<String, Reward> rewards = new LinkedHashMap<>();
        config.rewards().forEach((name, reward) -> {
            List<ItemStack> items = new ArrayList<>();
            for (int i = 0; i < reward.items().size(); i++) {
                String line = reward.items().get(i);
                try {
                    items.add(buildItem.apply(line));
                } catch (IllegalArgumentException e) {
                    // A bad line is reported and the reward is kept without that item.
                    notice.accept("rewards." + name + ".items[" + i + "] (\"" + line + "\") " + e.getMessage() + ", so it's skipped.");
                }
            }
            // An unknown sound is only reported; the reward keeps it.
            if (!reward.sound().isKnown()) {
                notice.accept(
                        "rewards."
                                + name
                                + ".sound (\""
                                + reward.sound()
                                + "\") isn't a sound this server knows; it plays only with a resource pack that adds it."
                );
            }
            rewards.put(
                    name,
                    new Reward(
                            name,
                            reward.chance(),
                            reward.money(),
                            List.copyOf(items),
                            reward.commands(),
                            reward.message(),
                            reward.broadcast(),
                            reward.sound(),
                            reward.custom()
                    )
            );
        });
        return new Rewards(
                sites,
                rewards,
                config.triggers(),
                config.party().rewards(),
                config.counting().unlistedCooldownHours() * 3_600_000L,
                notice
        );
    }

    private List<String> known(List<String> names, String where, Consumer<String> notice) {
        List<String> kept = new ArrayList<>();
        for (String name : names) {
            if (rewards.containsKey(name)) {
                kept.add(name);
                continue;
            }
            notice.accept(where + " names \"" + name + "\", which isn't in rewards, so it's skipped.");
        }
        return List.copyOf(kept);
    }

    private Map<Integer, List<String>> numbered(
            Map<String, XVConfig.Milestone> milestones,
            String where,
            Consumer<String> notice
    ) {
        // A TreeMap keeps milestones in ascending order, so every-n rewards are added smallest n
        // first.
        TreeMap<Integer, List<String>> out = new TreeMap<>();
        milestones.forEach((key, milestone) -> {
            int at = 0;
            try {
                // Surrounding spaces are allowed. Keys like "5" and "05" both land on 5, and the
                // later one replaces the earlier.
                at = Integer.parseInt(key.strip());
            } catch (NumberFormatException ignored) {
                // Left at 0, so it's skipped below.
            }
            if (at < 1) {
                notice.accept(where + "." + key + " should be a whole number above 0, so it's skipped.");
                return;
            }
            out.put(at, known(milestone.rewards(), where + "." + key, notice));
        });
        return Collections.unmodifiableMap(out);
    }

    public List<Site> sites() {
        return sites;
    }

    public Site site(String service) {
        return byService.get(service.toLowerCase(Locale.ROOT));
    }

    /**
     * The site with this configuration key, ignoring case, or {@code null}.
     */
    public Site siteByKey(String key) {
        return byKey.get(key.toLowerCase(Locale.ROOT));
    }

    /**
     * What a service is called in chat. One that matches no site is named by the service itself.
     */
    public String siteName(String service) {
        Site site = site(service);
        return site == null ? service : site.name();
    }

    /**
     * The token a reward command splices in for {@code <site>}: the matching site's key, or the
     * service when no site matches, made safe for a console command.
     */
    public String commandSite(String service) {
        Site site = site(service);
        return safe(site != null ? site.key() : service);
    }

    static String safe(String raw) {
        // Anything but letters, digits, '.', '_' and '-' becomes '_'.
        String clean = raw.replaceAll("[^A-Za-z0-9._-]", "_");
        // An empty input still gives a token: "" becomes "_", and "My Site!" becomes "My_Site_".
        return clean.isEmpty() ? "_" : clean;
    }

    /**
     * How long a player who just voted must wait for the same site again. An unlisted service gets
     * {@code counting.unlisted-cooldown-hours}.
     */
    public long cooldown(String service) {
        Site site = site(service);
        return site == null ? unlistedCooldown : site.cooldownMs();
    }

    /**
     * The longest cooldown of any site, the unlisted cooldown included.
     */
    public long longestCooldown() {
        return longestCooldown;
    }

    /**
     * The reward with this name, or {@code null} when there's none.
     */
    public Reward reward(String name) {
        return rewards.get(name);
    }

    /**
     * The rewards a vote party gives.
     */
    public List<String> party() {
        return party;
    }

    /**
     * Every reward one vote earns: every-vote rewards, the site's own, first-of-day, every-n,
     * streak and total milestones, in that order. A reward named by several triggers is listed
     * once for each.
     */
    public List<String> earned(Facts facts) {
        List<String> earned = new ArrayList<>(everyVote);
        Site site = site(facts.site());
        if (site != null) {
            // A no-op notice, since the constructor already reported these bad names.
            earned.addAll(known(site.rewards(), "", notice -> {
            }));
        }
        if (facts.firstToday()) {
            earned.addAll(firstOfDay);
        }
        every.forEach((n, rewards) -> {
            // A vote numbered 10 matches every milestone of 1, 2, 5 and 10.
            if (facts.number() % n == 0) {
                earned.addAll(rewards);
            }
        });
        // Streak rewards only come with the day's first vote.
        if (facts.firstToday()) {
            List<String> onDay = streak.get(facts.streak());
            if (onDay != null) {
                earned.addAll(onDay);
            }
        }
        // Total milestones match only the exact vote number.
        List<String> onTotal = total.get(facts.number());
        if (onTotal != null) {
            earned.addAll(onTotal);
        }
        return earned;
    }
}
