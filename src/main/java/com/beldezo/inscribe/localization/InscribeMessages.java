/*
 * Assembles the plugin's message catalog, starting a builder with en_US, from several sources in
 * turn. The config editor's entries come first, then the library's key sets for debugging, command
 * routing, language and config handling, then the plugin's own transfer, menu, command and status
 * texts. catalog() keeps no state. One entry reads the presentation theme, so the version line's
 * colours follow InscribePresentation.theme().
 */
package com.beldezo.inscribe.localization;

import com.beldezo.inscribe.command.ConfigEditorLayout;
import com.beldezo.inscribe.libs.volmlib.util.config.BukkitConfigMessages;
import com.beldezo.inscribe.libs.volmlib.util.diagnostics.BukkitDebugMessages;
import com.beldezo.inscribe.libs.volmlib.util.director.DirectorMessages;
import com.beldezo.inscribe.libs.volmlib.util.localization.BukkitLanguageMessages;
import com.beldezo.inscribe.libs.volmlib.util.localization.MessageCatalog;
import com.beldezo.inscribe.libs.volmlib.util.localization.MessageKey;
import com.beldezo.inscribe.libs.volmlib.util.localization.TextKey;
import com.beldezo.inscribe.presentation.InscribePresentation;

public final class InscribeMessages {
    private InscribeMessages() {
    }

    /**
     * Builds a new catalog on every call, so callers that need one shared catalog must keep the
     * result themselves.
     */
    public static MessageCatalog catalog() {
        MessageCatalog.Builder builder = MessageCatalog.builder("en_US");
        // The config editor adds its entries straight to the builder, ahead of the library key
        // sets, rather than returning keys to loop over.
        ConfigEditorLayout.addMessages(builder);
        // Each of the four library modules exposes a collection of MessageKey objects, and every
        // one is added as given.
        for (MessageKey key : BukkitDebugMessages.keys()) builder.add(key);
        for (MessageKey key : DirectorMessages.keys()) builder.add(key);
        for (MessageKey key : BukkitLanguageMessages.keys()) builder.add(key);
        for (MessageKey key : BukkitConfigMessages.keys()) builder.add(key);
        // Transfer keys cover the outcomes a transfer can report, from refusals such as creative
        // mode or a missing permission through to success; callers look texts up by these keys.
        builder.add(TextKey.of("transfer.disabled", "Enchantment transfers are disabled."));
        builder.add(TextKey.of("transfer.creative", "Switch to survival mode to transfer enchantments."));
        builder.add(TextKey.of("transfer.denied", "You do not have permission to do that."));
        builder.add(TextKey.of("transfer.empty", "This item has no transferable enchantments."));
        builder.add(TextKey.of("transfer.space", "Make room in your inventory for the book."));
        builder.add(TextKey.of("transfer.changed", "Your items or settings changed. Start the transfer again."));
        builder.add(TextKey.of("transfer.unaffordable", "You cannot pay this transfer's cost."));
        builder.add(TextKey.of("transfer.economy", "Money payments are unavailable."));
        builder.add(TextKey.of("transfer.failed", "The transfer failed. Contact an administrator."));
        builder.add(TextKey.of("transfer.success", "Enchantments transferred."));
        builder.add(TextKey.of("transfer.applied", "Enchantments applied."));
        builder.add(TextKey.of("transfer.incompatible", "This book has no compatible upgrades for that item."));
        builder.add(TextKey.of("menu.title", "Inscribe"));
        builder.add(TextKey.of("menu.keep", "Keep"));
        builder.add(TextKey.of("menu.transfer", "Transfer"));
        // Braced names such as {cost} are placeholders filled in when the text is rendered, so the
        // name must match what the caller supplies; menu.cost and menu.total both take {cost}.
        builder.add(TextKey.of("menu.cost", "Cost: {cost}"));
        // Four cost texts cover both currencies together, experience alone, money alone and no
        // cost at all.
        builder.add(TextKey.of("menu.price", "{experience} XP + {money} money"));
        builder.add(TextKey.of("menu.experience", "{experience} XP"));
        builder.add(TextKey.of("menu.money", "{money} money"));
        builder.add(TextKey.of("menu.free", "Free"));
        builder.add(TextKey.of("menu.confirm", "Confirm transfer"));
        builder.add(TextKey.of("menu.apply", "Apply"));
        builder.add(TextKey.of("menu.skip", "Skip"));
        builder.add(TextKey.of("menu.current", "Current level: {level}"));
        builder.add(TextKey.of("menu.confirm_apply", "Apply enchantments"));
        builder.add(TextKey.of("menu.cancel", "Cancel"));
        builder.add(TextKey.of("menu.previous", "Previous page"));
        builder.add(TextKey.of("menu.next", "Next page"));
        builder.add(TextKey.of("menu.total", "Total: {cost}"));
        builder.add(TextKey.of("transfer.select", "Select at least one enchantment."));
        builder.add(TextKey.of("transfer.reconciliation", "Payment failed unexpectedly. Ask an administrator to check the economy before retrying."));
        builder.add(TextKey.of("command.player", "Open this command in game."));
        builder.add(TextKey.of("command.failed", "The command failed. See the server console."));
        // The version line is MiniMessage gradient markup built from the theme's primaryLeft and
        // primaryRight colours, so changing the theme recolours it; {version} stays a placeholder
        // inside the tags.
        builder.add(TextKey.of("command.version", "<gradient:" + InscribePresentation.theme().primaryLeft() + ":" + InscribePresentation.theme().primaryRight() + ">Inscribe v{version}</gradient>"));
        // Feedback and status texts use legacy ampersand colour codes such as &a, &7 and &r rather
        // than the tag markup used for the version line.
        builder.add(TextKey.of("command.feedback.files_applied", "&aApplied&7 configuration and language file changes."));
        builder.add(TextKey.of("command.feedback.files_rejected", "&cRejected file changes; the last known good settings remain active."));
        builder.add(TextKey.of("status.header", "Inscribe status"));
        builder.add(TextKey.of("status.configuration", "&7Configuration {enabled} &8|&r &7language &f{language}&r &8|&r &7hot reload {hot_reload}"));
        builder.add(TextKey.of("status.pricing", "&7Currency &f{currency}&r &8|&r &7extraction fee &f{extraction}&r &8|&r &7application fee &f{application}&r"));
        builder.add(TextKey.of("status.transfers", "&7Open menus &f{menus}&r &8|&r &7merge levels {merge} &8|&r &7repair cost {repair}"));
        builder.add(TextKey.of("status.services", "&7Metrics {metrics} &8|&r &7update notices {updates}"));
        // The Java version in the compatibility line is fixed text, while the Bukkit range and the
        // scheduler arrive through placeholders.
        builder.add(TextKey.of("status.compatibility", "&7Compatibility &fJava 25 / Bukkit {range}&r &8|&r &f{scheduler}&r"));
        // The enabled and disabled texts carry their own colour and a trailing &r reset, so they
        // can sit inside a status line without colouring the text after them.
        builder.add(TextKey.of("status.state.enabled", "&aenabled&r"));
        builder.add(TextKey.of("status.state.disabled", "&cdisabled&r"));
        builder.add(TextKey.of("command.description.root", "Inscribe help and administration"));
        builder.add(TextKey.of("command.description.config", "Edit Inscribe settings"));
        builder.add(TextKey.of("command.description.language", "Select or edit languages"));
        builder.add(TextKey.of("command.description.status", "Show settings, open menus, and compatibility"));
        builder.add(TextKey.of("command.description.debug", "Diagnostic tools"));
        builder.add(TextKey.of("command.description.version", "Show the installed version"));
        builder.add(TextKey.of("command.description.debug_dump", "Save a diagnostic report"));
        builder.add(TextKey.of("command.parameter.upload", "Upload only when explicitly enabled."));
        return builder.build();
    }
}
