/*
 * The three forms a message value can take: text, lines or plural.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

public enum MessageShape {TEXT, LINES, PLURAL}
