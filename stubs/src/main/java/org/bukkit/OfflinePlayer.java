// Stands in for org.bukkit.OfflinePlayer (what Vault's economy takes).
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    boolean isOnline();
}
