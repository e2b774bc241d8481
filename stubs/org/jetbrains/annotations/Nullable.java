// Stand-in for the maker's annotations library, which is not fetched: a marker with no checks.
package org.jetbrains.annotations;

public @interface Nullable {}
