package co.callavan.xvote.core.text;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.Modifying;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * <em>N</em> things as one chat page, and the buttons under it.
 *
 * <p>
 * The footer is plain MiniMessage rather than code, so a page template can reword it or leave parts of it out.
 */
public final class ChatPages {

  /** The bar under a page. Empty at the ends, so page 1 never offers to go back. */
  public static final String FOOTER = "<gray>Page <page> of <pages></gray>"
      + "<has_previous> <click:run_command:'<previous>'><hover:show_text:'<previous>'><highlight>« Previous</highlight></hover></click></has_previous>"
      + "<has_next> <click:run_command:'<next>'><hover:show_text:'<next>'><highlight>Next »</highlight></hover></click></has_next>";

  /** Replaces everything inside the tag with nothing. */
  private static final Tag HIDDEN = (Modifying) (current, depth) -> Component.empty();
  /**
   * A styling tag that changes nothing, so the tag's content renders as written.
   */
  private static final Tag SHOWN = Tag.styling(style -> {
  });

  private ChatPages() {}

  /**
   * One page of a list.
   */
  public record Page<T>(List<T> items, int number, int pages, long total) {

    public boolean hasNext() {
      return this.number < this.pages;
    }

    public boolean hasPrevious() {
      return this.number > 1;
    }
  }

  /**
   * How many pages a list of this size fills. Never fewer than one, so an empty list still has a page to show.
   */
  public static int pages(final long total, final int perPage) {
    // Rounds up, e.g. 45 items at 10 per page is (45 + 9) / 10 = 5 pages; 0 items gives 1. perPage
    // must be above zero, or the division throws.
    return (int) Math.min(Integer.MAX_VALUE, Math.max(1L, (total + perPage - 1) / perPage));
  }

  /**
   * The index of the first item on a page; a page below one counts as the first.
   */
  public static long offset(final int page, final int perPage) {
    // The cast comes before the multiply so a large page number cannot overflow int, e.g. page 3
    // at 10 per page starts at 20.
    return (long) (Math.max(1, page) - 1) * perPage;
  }

  /**
   * A page of a list already in memory; a request for a page that does not exist gets the nearest one.
   */
  public static <T> Page<T> of(final List<T> all, final int page, final int perPage) {
    final int pages = pages(all.size(), perPage);
    // Clamped to 1..pages, e.g. page 9 of 5 shows page 5, and page 0 shows page 1.
    final int number = Math.max(1, Math.min(page, pages));
    final int from = (number - 1) * perPage;
    // An empty list still works: one page, from 0, an empty sublist.
    final List<T> items = all.subList(from, Math.min(all.size(), from + perPage));
    // Copied so later changes to the list do not change the page.
    return new Page<>(List.copyOf(items), number, pages, all.size());
  }

  /**
   * A page already fetched, knowing how many there are in all.
   */
  public static <T> Page<T> of(final List<T> items, final long total, final int page, final int perPage) {
    // Neither the page number nor the items are checked against the total here.
    return new Page<>(items, page, pages(total, perPage), total);
  }

  /**
   * What the footer needs to know that is not in the list: where the page is, and whether there is another beyond each end.
   */
  public static TagResolver footer(final Page<?> page, final String commands) {
    // Next and previous are clamped to the ends, so each command names a page that exists even
    // when its button is hidden.
    return TagResolver.resolver(
        Placeholders.text("page", page.number()),
        Placeholders.text("pages", page.pages()),
        ChatPages.command("next", commands, Math.min(page.pages(), page.number() + 1)),
        ChatPages.command("previous", commands, Math.max(1, page.number() - 1)),
        TagResolver.resolver("has_next", page.hasNext() ? ChatPages.SHOWN : ChatPages.HIDDEN),
        TagResolver.resolver("has_previous", page.hasPrevious() ? ChatPages.SHOWN : ChatPages.HIDDEN));
  }

  /**
   * A click placeholder for the page command, with {page} replaced by the page number.
   */
  private static TagResolver command(final String name, final String template, final int page) {
    // The page number goes in before escaping, and the command is escaped as a whole.
    return Placeholders.click(name, template.replace("{page}", Integer.toString(page)));
  }

  /**
   * Renders a page and, when there is more than one page, its footer.
   *
   * @param format turns one item into a rendered line
   * @param footer the footer message
   * @param commands the page command, with {page} in it
   */
  public static <T> List<Component> lines(final Page<T> page, final Function<? super T, Component> format,
      final Message footer, final String commands) {
    // Room for every item plus one footer line.
    final List<Component> lines = new ArrayList<>(page.items().size() + 1);
    for (final T item : page.items()) {
      lines.add(format.apply(item));
    }
    // A single page, or an empty footer message, adds no footer line.
    if (page.pages() > 1 && !footer.isEmpty()) {
      lines.add(footer.chat(ChatPages.footer(page, commands)));
    }
    return lines;
  }
}
