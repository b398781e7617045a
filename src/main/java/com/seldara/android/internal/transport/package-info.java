/**
 * Marks this transport package as restricted to use from within the same library.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
package com.seldara.android.internal.transport;

import androidx.annotation.RestrictTo;
