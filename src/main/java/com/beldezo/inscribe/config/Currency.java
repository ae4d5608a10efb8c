/*
 * Payment kinds a price can use: experience points or money.
 */
package com.beldezo.inscribe.config;

public enum Currency {
    EXPERIENCE,
    MONEY
}
