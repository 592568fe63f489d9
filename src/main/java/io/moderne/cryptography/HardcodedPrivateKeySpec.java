/*
 * Flags string literals that contain private key text as PRIVATE_KEY sources, and reports them
 * when they reach the byte array of a PKCS8EncodedKeySpec constructor or the key spec passed to
 * KeyFactory.generatePrivate. A sink is reported only for PRIVATE_KEY taint that matchSource
 * created upstream.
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
 * Detects hardcoded cryptographic keys.
 */
public class HardcodedPrivateKeySpec implements TaintFlowSpec {
    /**
     * CASE_INSENSITIVE together with the bare PRIVATE KEY alternative means any text containing
     * "private key" in any case matches, and DOTALL lets .* span the lines of a PEM block.
     */
    private static final Pattern PRIVATE_KEY_PATTERN = Pattern.compile(
            ".*(BEGIN.*PRIVATE KEY|PRIVATE KEY|RSA PRIVATE KEY|EC PRIVATE KEY|DSA PRIVATE KEY).*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final MethodMatcher GENERATE_PRIVATE = new MethodMatcher(
            "java.security.KeyFactory generatePrivate(java.security.spec.KeySpec)");

    private static final MethodMatcher PKCS8_SPEC = new MethodMatcher(
            "java.security.spec.PKCS8EncodedKeySpec <constructor>(byte[])");

    @Override
    public Set<? extends TaintType> matchSource(Cursor cursor) {
        if (cursor.getValue() instanceof J.Literal) {
            J.Literal literal = cursor.getValue();
            // Only non-null string literals are examined; other expressions return the empty set.
            if (literal.getValue() != null && literal.getType() == JavaType.Primitive.String) {
                String value = literal.getValue().toString();

                if (PRIVATE_KEY_PATTERN.matcher(value).matches()) {
                    return Collections.singleton(CryptoFlowType.PRIVATE_KEY);
                }
            }
        }

        return Collections.emptySet();
    }

    @Override
    public Set<? extends TaintType> matchSink(
            Cursor cursor, SinkContext context, Set<? extends TaintType> flowingTypes) {

        if (!flowingTypes.contains(CryptoFlowType.PRIVATE_KEY)) {
            return Collections.emptySet();
        }

        if (cursor.getValue() instanceof J.NewClass) {
            J.NewClass newClass = cursor.getValue();
            // Index 0 is the encoded key bytes for PKCS8EncodedKeySpec.
            if (PKCS8_SPEC.matches(newClass) &&
                    context.isArgumentIndex(0)) {
                return Collections.singleton(CryptoFlowType.PRIVATE_KEY);
            }
        } else if (cursor.getValue() instanceof J.MethodInvocation) {
            J.MethodInvocation method = cursor.getValue();
            // Index 0 is the KeySpec, so taint carried through a PKCS8EncodedKeySpec into
            // generatePrivate is also reported.
            if (GENERATE_PRIVATE.matches(method) &&
                    context.isArgumentIndex(0)) {
                return Collections.singleton(CryptoFlowType.PRIVATE_KEY);
            }
        }

        return Collections.emptySet();
    }
}
