/*
 * Subclass of ObbExpansion that declares no members of its own.
 */
package com.google.android.gms.internal.base;

import com.nordemex.racerclassics.ObbExpansion;

public final class zak extends ObbExpansion {

}
