package com.google.android.gms.internal.base;

import expansion.ObbExpansion;

/**
 * Adds nothing to ObbExpansion.
 */
public final class zak extends ObbExpansion {

}
