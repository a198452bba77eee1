package com.solsatra.android.GAND.GloftStsq.ML.installer.utils;

/**
 * The device's carrier, as Device records it.
 */
public class Carrier {
}
