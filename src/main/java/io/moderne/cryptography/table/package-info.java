/**
 * Treats types in this package as non-null unless annotated otherwise.
 */
@NullMarked
package io.moderne.cryptography.table;

import org.jspecify.annotations.NullMarked;
