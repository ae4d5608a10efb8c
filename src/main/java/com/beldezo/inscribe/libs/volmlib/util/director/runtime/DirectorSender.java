/*
 * Minimal view of whoever issued a command: a display name, a player check, and a way to reply
 * with text.
 */
package com.beldezo.inscribe.libs.volmlib.util.director.runtime;

public interface DirectorSender {

    String getName();

    boolean isPlayer();

    void sendMessage(String message);
}
