package co.callavan.xvote.reward;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

/**
 * Reward items come from strings like {@code diamond 3}: an item name, then how many. The name is
 * read through the server's {@code ItemFactory}.
 */
public final class Items {
    private Items() {
    }

    /**
     * @throws IllegalArgumentException when it isn't an item, so the caller can name the option.
     */
    public static ItemStack parse(String text) {
        // Only a trailing word of 1 to 4 digits counts as the amount, so "diamond 3" gives diamond
        // and 3, while a bare "diamond" keeps amount 1.
        String name = text.strip();
        int amount = 1;
        int space = name.lastIndexOf(' ');
        if (space > 0 && name.substring(space + 1).matches("\\d{1,4}")) {
            amount = Integer.parseInt(name.substring(space + 1));
            name = name.substring(0, space).strip();
        }
        // Catches an empty name and an amount of 0, such as "diamond 0".
        if (name.isEmpty() || amount < 1) {
            throw new IllegalArgumentException("isn't an item, such as diamond 3");
        }
        ItemStack item;
        try {
            item = Bukkit.getItemFactory().createItemStack(name);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("isn't an item, such as diamond 3 (" + e.getMessage() + ")");
        }
        // An item can parse yet be air; air is refused here so the error names the option.
        if (item.getType().isAir()) {
            throw new IllegalArgumentException("is air");
        }
        // The amount is capped at 6400; Payout splits it into stacks when it's given.
        item.setAmount(Math.min(amount, 64 * 100));
        return item;
    }
}
