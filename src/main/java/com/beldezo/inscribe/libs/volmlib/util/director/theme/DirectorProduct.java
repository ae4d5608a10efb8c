/*
 * Fixed set of nineteen named constants with no fields or methods beyond those every enum has.
 */
package com.beldezo.inscribe.libs.volmlib.util.director.theme;

public enum DirectorProduct {

    DREAD,
    IRIS,
    REACT,
    ADAPT,
    BILE,
    HIDDENORE,
    WORMHOLES,
    GLOSS,
    SHAPEDPORTALS,
    COFFER,
    BYTECOMPANIONS,
    VIGIL,
    ENFOLD,
    UNDERTOW,
    CINDER,
    KEYSTONE,
    ECHELON,
    SKYPRIME,
    BRIMSTONE
}
