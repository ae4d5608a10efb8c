package com.beldezo.inscribe.libs.volmlib.integration;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Charges players through Vault's economy provider; a charge stays open until it is committed or
 * refunded.
 */
public final class VaultEconomy {
    private final JavaPlugin plugin;

    public VaultEconomy(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isAvailable() {
        Economy economy = economy();
        return economy != null && economy.isEnabled();
    }

    public ChargeResult withdraw(Player player, double amount, String reason) {
        Economy economy = economy();
        if (economy == null || !economy.isEnabled()) {
            return new ChargeResult(ChargeStatus.UNAVAILABLE, null);
        }
        // A provider that throws or returns null counts as a failed payment.
        try {
            if (!economy.has(player, amount)) {
                return new ChargeResult(ChargeStatus.INSUFFICIENT_FUNDS, null);
            }
            if (!economy.withdrawPlayer(player, amount).transactionSuccess()) {
                return new ChargeResult(ChargeStatus.FAILED, null);
            }
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING, "Economy withdrawal failed: " + reason, exception);
            return new ChargeResult(ChargeStatus.FAILED, null);
        }
        return new ChargeResult(ChargeStatus.CHARGED, new Charge(economy, player, amount, reason));
    }

    // Looked up on every use, so a provider registered or replaced after enable is found.
    private Economy economy() {
        try {
            RegisteredServiceProvider<Economy> registration =
                    plugin.getServer().getServicesManager().getRegistration(Economy.class);
            return registration == null ? null : registration.getProvider();
        } catch (LinkageError missingVault) {
            return null;
        }
    }

    public enum ChargeStatus {
        CHARGED,
        INSUFFICIENT_FUNDS,
        UNAVAILABLE,
        FAILED
    }

    public record ChargeResult(ChargeStatus status, Charge charge) {
        public boolean successful() {
            return status == ChargeStatus.CHARGED;
        }
    }

    public final class Charge {
        private final Economy economy;
        private final Player player;
        private final double amount;
        private final String reason;
        // Settles once: after commit, refund does nothing and reports success.
        private final AtomicBoolean settled = new AtomicBoolean();

        private Charge(Economy economy, Player player, double amount, String reason) {
            this.economy = economy;
            this.player = player;
            this.amount = amount;
            this.reason = reason;
        }

        public void commit() {
            settled.set(true);
        }

        public boolean refund() {
            if (!settled.compareAndSet(false, true)) {
                return true;
            }
            try {
                return economy.depositPlayer(player, amount).transactionSuccess();
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.SEVERE, "Economy refund failed: " + reason, exception);
                return false;
            }
        }
    }
}
