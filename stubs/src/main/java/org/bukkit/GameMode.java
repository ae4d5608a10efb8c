// Stands in for org.bukkit.GameMode.
package org.bukkit;

public enum GameMode { CREATIVE, SURVIVAL }
