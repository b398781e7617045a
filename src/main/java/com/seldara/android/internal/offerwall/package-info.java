/**
 * Marks the offer wall package as restricted to use within this library.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
package com.seldara.android.internal.offerwall;

import androidx.annotation.RestrictTo;
