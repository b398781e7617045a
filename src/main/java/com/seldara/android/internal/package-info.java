/**
 * Limits use of this package's code to the same library, checked by lint.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
package com.seldara.android.internal;

import androidx.annotation.RestrictTo;
