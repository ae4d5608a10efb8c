/*
 * Marks a message argument as trusted or untrusted input.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

public enum MessageArgumentKind {UNTRUSTED, TRUSTED}
