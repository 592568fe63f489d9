@NullMarked
package io.moderne.cryptography;

import org.jspecify.annotations.NullMarked;
