/*
 * Charges a player experience and/or Vault money for an enchantment transfer and runs it, undoing
 * what it can on failure. execute returns null on success or a message key otherwise. Money is
 * withdrawn as a pending charge, committed after apply runs and refunded through settle on any
 * later abort. Experience is paid by converting level and bar progress to total points,
 * subtracting the cost and mapping back with level and next.
 */
package com.beldezo.inscribe.enchant;

import com.beldezo.inscribe.config.RuntimeConfig;
import com.beldezo.inscribe.libs.volmlib.integration.VaultEconomy;
import com.beldezo.inscribe.libs.volmlib.util.scheduling.FoliaScheduler;

import java.util.function.BooleanSupplier;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

final class TransferPayment {
    private final JavaPlugin plugin;
    private final VaultEconomy economy;

    TransferPayment(JavaPlugin plugin) {
        this.plugin = plugin;
        this.economy = new VaultEconomy(plugin);
    }

    String execute(Player player, RuntimeConfig config, EnchantmentPlan.Cost cost,
                   BooleanSupplier valid, Runnable apply, Runnable rollback) {
        // Costs above Integer.MAX_VALUE are refused outright; smaller ones must be covered by the
        // player's current points.
        if (cost.experience() > Integer.MAX_VALUE
                || (cost.experience() > 0 && points(player.getLevel(), player.getExp()) < cost.experience())) {
            return "transfer.unaffordable";
        }
        // Money needs an available economy and, on Folia, the allowEconomyOnFolia setting.
        if (cost.money() > 0D && ((FoliaScheduler.isFolia(plugin) && !config.allowEconomyOnFolia()) || !economy.isAvailable())) {
            return "transfer.economy";
        }
        VaultEconomy.Charge charge = null;
        // These are provisional values; restore reads them only once mutated is set, and by then
        // they have been retaken below.
        int originalLevel = player.getLevel();
        float originalExperience = player.getExp();
        int originalTotal = player.getTotalExperience();
        boolean mutated = false;
        try {
            if (!valid.getAsBoolean()) {
                return "transfer.changed";
            }
            if (cost.money() > 0D) {
                VaultEconomy.ChargeResult result = economy.withdraw(player, cost.money(),
                        "Inscribe " + player.getUniqueId());
                if (!result.successful()) {
                    return result.status() == VaultEconomy.ChargeStatus.INSUFFICIENT_FUNDS
                            ? "transfer.unaffordable" : "transfer.reconciliation";
                }
                charge = result.charge();
            }
            // Validity and affordability are checked again after the withdrawal; aborts from here
            // refund the charge.
            if (!valid.getAsBoolean()) {
                return settle(player, charge, "transfer.changed");
            }
            if (cost.experience() > 0 && points(player.getLevel(), player.getExp()) < cost.experience()) {
                return settle(player, charge, "transfer.changed");
            }
            // Snapshot taken right before any change so a failure can restore it
            originalLevel = player.getLevel();
            originalExperience = player.getExp();
            originalTotal = player.getTotalExperience();
            mutated = true;
            if (cost.experience() > 0) {
                // Example: level 5 at progress 0.5 is 64 points. Paying 10 leaves 54, which is
                // level 4 (base 40) with 14 of next(4)=15 points, so progress is about 0.933.
                // Progress stays below 1 so the bar never reads full.
                long total = points(originalLevel, originalExperience) - cost.experience();
                int level = level(total);
                long base = points(level, 0F);
                player.setLevel(level);
                float progress = (float) ((double) (total - base) / next(level));
                player.setExp(Math.min(Math.nextDown(1F), progress));
                player.setTotalExperience((int) Math.max(0L, Math.min(Integer.MAX_VALUE, originalTotal - cost.experience())));
            }
            apply.run();
            // Committing only after apply keeps the charge refundable if apply throws.
            if (charge != null) {
                charge.commit();
            }
            return null;
        } catch (RuntimeException failure) {
            // Experience is restored only if it was changed. A rollback failure is attached to the
            // original exception, and any charge is still refunded.
            if (mutated) {
                try {
                    rollback.run();
                    player.setLevel(originalLevel);
                    player.setExp(originalExperience);
                    player.setTotalExperience(originalTotal);
                } catch (RuntimeException rollbackFailure) {
                    failure.addSuppressed(rollbackFailure);
                }
            }
            plugin.getLogger().log(Level.SEVERE,
                    "Enchantment transfer failed for " + player.getUniqueId(), failure);
            return settle(player, charge, "transfer.failed");
        }
    }

    // Total experience points for a level plus progress toward the next; saturates at Long.MAX_VALUE
    static long points(int level, float progress) {
        // Negative levels or progress outside 0..1 throw IllegalArgumentException.
        if (level < 0 || !Float.isFinite(progress) || progress < 0F || progress > 1F) {
            throw new IllegalArgumentException(
                    "Player experience is outside the supported range");
        }
        long whole;
        long cappedLevel = level;
        try {
            // Level 5 gives 25+30=55, and level 20 gives (2000-1620+720)/2=550. Progress 0.5 at
            // level 5 adds round(0.5*17)=9, for a total of 64. Overflow in the top band or in the
            // addition returns Long.MAX_VALUE.
            if (level <= 16) {
                whole = cappedLevel * cappedLevel + 6 * cappedLevel;
            } else if (level <= 31) {
                whole = (5 * cappedLevel * cappedLevel - 81 * cappedLevel + 720) / 2;
            } else {
                whole = (Math.multiplyExact(9 * cappedLevel, cappedLevel)
                        - 325 * cappedLevel + 4440) / 2;
            }
            return Math.addExact(whole, Math.round((double) progress * next(level)));
        } catch (ArithmeticException failure) {
            return Long.MAX_VALUE;
        }
    }

    // Highest level whose base experience does not exceed the given points
    static int level(long points) {
        int low = 0;
        int high = Integer.MAX_VALUE;
        while (low < high) {
            // The upper midpoint is computed in long, so low + high cannot overflow and the search
            // advances when low takes the candidate. 54 points gives 4, since base 40 fits and
            // level 5's 55 does not.
            int candidate = (int) (((long) low + high + 1L) >>> 1);
            if (points(candidate, 0F) <= points) {
                low = candidate;
            } else {
                high = candidate - 1;
            }
        }
        return low;
    }

    // Experience needed to go from the given level to the next
    private static long next(int level) {
        long cappedLevel = level;
        // For example, next(4)=15, next(20)=62 and next(40)=202.
        return level <= 15 ? 2 * cappedLevel + 7
                : level <= 30 ? 5 * cappedLevel - 38 : 9 * cappedLevel - 158L;
    }

    /**
     * Returns the given status after refunding any charge; a failed refund is logged and turns the
     * result into transfer.reconciliation.
     */
    private String settle(Player player, VaultEconomy.Charge charge, String status) {
        if (charge != null && !charge.refund()) {
            plugin.getLogger().severe("Inscribe refund requires reconciliation for "
                    + player.getUniqueId());
            return "transfer.reconciliation";
        }
        return status;
    }
}
