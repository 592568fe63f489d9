/*
 * Tracks string literals that look like cryptographic algorithm names and reports when one reaches
 * the algorithm argument of a SecretKeySpec constructor. matchSource tags a literal as ALGORITHM
 * only when it is written directly, possibly inside parentheses, as an argument of a constructor
 * or method call. matchSink needs that tag among the flowing types.
 */
package io.moderne.cryptography;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

import org.openrewrite.Cursor;
import org.openrewrite.analysis.java.taint.SinkContext;
import org.openrewrite.analysis.java.taint.TaintFlowSpec;
import org.openrewrite.analysis.java.taint.TaintType;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;

/**
 * Taint flow specification for inline algorithm string literals in cryptography APIs.
 */
public class InlineAlgorithmSpec implements TaintFlowSpec {
    /**
     * Only the start is pinned to a name: "AES/GCM/NoPadding" matches through the AES prefix and
     * the trailing .*. SHA-?[0-9]+ covers both "SHA256" and "SHA-256".
     */
    private static final Pattern ALGORITHM_PATTERN = Pattern.compile(
            "^(AES|DES|DESede|3DES|RSA|DSA|EC|ECDSA|MD5|SHA|SHA-?[0-9]+|RC[0-9]|ARCFOUR|Blowfish|HMAC|PBKDF2|Argon2|ChaCha20|Poly1305).*$",
            Pattern.CASE_INSENSITIVE);

    private static final MethodMatcher SECRET_KEY_SPEC =
            new MethodMatcher("javax.crypto.spec.SecretKeySpec <constructor>(byte[], java.lang.String)");

    @Override
    public Set<? extends TaintType> matchSource(Cursor cursor) {
        if (cursor.getValue() instanceof J.Literal) {
            J.Literal literal = cursor.getValue();
            if (literal.getValue() != null && literal.getType() == JavaType.Primitive.String) {
                String value = literal.getValue().toString();
                if (ALGORITHM_PATTERN.matcher(value).matches()) {
                    // Skip padding and wrapping parentheses, so ("AES") passed as an argument
                    // counts the same as "AES".
                    Cursor parent = cursor.getParentTreeCursor();
                    while (parent != null && parent.getValue() instanceof J.Parentheses) {
                        parent = parent.getParentTreeCursor();
                    }
                    // A literal assigned to a variable has a declaration as its parent and is not
                    // a source here. For example, String a = "AES"; is skipped, while new
                    // SecretKeySpec(key, "AES") is tagged.
                    if (parent != null && (parent.getValue() instanceof J.NewClass ||
                            parent.getValue() instanceof J.MethodInvocation)) {
                        return Collections.singleton(CryptoFlowType.ALGORITHM);
                    }
                }
            }
        }
        return Collections.emptySet();
    }

    @Override
    public Set<? extends TaintType> matchSink(Cursor cursor, SinkContext sinkContext,
                                              Set<? extends TaintType> flowingTypes) {
        if (!flowingTypes.contains(CryptoFlowType.ALGORITHM)) {
            return Collections.emptySet();
        }

        // SecretKeySpec(byte[], String) takes the algorithm at zero-based index 1, so flows into
        // the key bytes at index 0 are ignored.
        if (sinkContext.isArgumentIndex(1) && cursor.getValue() instanceof J.NewClass) {
            J.NewClass newClass = cursor.getValue();
            if (SECRET_KEY_SPEC.matches(newClass)) {
                return Collections.singleton(CryptoFlowType.ALGORITHM);
            }
        }

        return Collections.emptySet();
    }
}
