/*
 * Stand-in for yasea's filter names (com.seu.magicfilter.utils.MagicFilterType), which no registry
 * serves: NONE and the filters that the stream options offer.
 */
package com.seu.magicfilter.utils;

public enum MagicFilterType {
    NONE, SKETCH, AMARO, BRANNAN, INKWELL, KEVIN, PIXAR, SUTRO, EARLYBIRD, FREUD, SUNRISE, SUNSET,
    WHITECAT, BLACKCAT, SKINWHITEN, BEAUTY, HEALTHY, ROMANCE, SAKURA, WARM, ANTIQUE, NOSTALGIA,
    CALM, LATTE, TENDER, COOL
}
