/*
 * Checks ComponentText conversions by building texts with markup, normalizeMarkup and literal,
 * then comparing their legacy section-sign, MiniMessage and plain renderings with fixed strings.
 */
package com.beldezo.inscribe.libs.volmlib.util.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

final class ComponentTextTest {
    @Test
    void everyHexFormGivesItsColour() {
        // Hash, x, per-digit, bracket and angle forms, in either case, must each give the same
        // lowercase §x run; the form is the failure message.
        for (String form : List.of("&#E8B65B", "&#e8b65b", "&xE8B65B", "&x&E&8&B&6&5&B", "[E8B65B]", "<#E8B65B>")) {
            assertEquals("§x§e§8§b§6§5§bHi", ComponentText.markup(form + "Hi").legacy(), form);
        }
    }

    @Test
    void legacyCodesEndEarlierStylesButKeepMiniMessage() {
        assertEquals("§6§lGold §7gray", ComponentText.markup("&6&lGold &7gray").legacy());
        // As MiniMessage, the later &7 closes both bold and gold before gray opens.
        assertEquals("<gold><bold>Gold </bold></gold><gray>gray", ComponentText.normalizeMarkup("&6&lGold &7gray"));
        assertEquals("§ka§lb§mc§nd§oe§rf", ComponentText.markup("&ka&lb&mc&nd&oe&rf").legacy());
        assertEquals("§cA", ComponentText.markup("&CA").legacy());
        // A legacy colour inside an existing tag opens red without closing the outer bold.
        assertEquals("<bold><red>Warn</bold> ok", ComponentText.normalizeMarkup("<bold>&cWarn</bold> ok"));
        assertEquals("Warn ok", ComponentText.markup("<bold>&cWarn</bold> ok").plain());
        // Unknown letters, non-hex digits and a too-short &x run stay as typed.
        assertEquals("&g [GGGGGG] &x12345", ComponentText.normalizeMarkup("&g [GGGGGG] &x12345"));
    }

    @Test
    void appendedTextKeepsItsOwnColourAndLiteralsStayLiteral() {
        ComponentText text = ComponentText.literal("a").colorIfAbsent("#E8B65B").append(ComponentText.literal("b"));
        // The §r before b shows that b does not take a's colour.
        assertEquals("§x§e§8§b§6§5§ba§rb", text.legacy());
        assertEquals("<#e8b65b>a</#e8b65b>b", text.miniMessage());
        assertEquals("&cX <b>", ComponentText.literal("&cX <b>").legacy());
    }
}
