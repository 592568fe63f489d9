/*
 * Tags string literals that look like algorithm names as ALGORITHM sources, and reports a sink at
 * the declaration of a static variable whose name suggests it holds an algorithm, such as a
 * TRANSFORM constant set to "AES/CBC/PKCS5Padding". The sink side overrides matchSinks rather than
 * matchSink and returns a map keyed by the tree to report, here the named variable itself.
 */
package io.moderne.cryptography;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.openrewrite.Cursor;
import org.openrewrite.Tree;
import org.openrewrite.analysis.java.taint.SinkContext;
import org.openrewrite.analysis.java.taint.TaintFlowSpec;
import org.openrewrite.analysis.java.taint.TaintType;
import org.openrewrite.java.tree.Flag;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;

/**
 * Detects hardcoded algorithm strings flowing to static field declarations.
 * This catches cases like:
 * private static final String TRANSFORM = "AES/CBC/PKCS5Padding";
 */
public class HardcodedAlgorithmToFieldSpec implements TaintFlowSpec {
    /**
     * Same prefix test as in HardcodedAlgorithmSpec: any string starting with a listed name,
     * case-insensitively.
     */
    private static final Pattern ALGORITHM_PATTERN = Pattern.compile(
            "^(AES|DES|DESede|3DES|RSA|DSA|EC|ECDSA|MD5|SHA|SHA-?[0-9]+|RC[0-9]|ARCFOUR|Blowfish|HMAC|PBKDF2|Argon2|ChaCha20|Poly1305).*$",
            Pattern.CASE_INSENSITIVE);

    @Override
    public Set<? extends TaintType> matchSource(Cursor cursor) {
        if (cursor.getValue() instanceof J.Literal) {
            J.Literal literal = cursor.getValue();
            // Only non-null string literals are tested; numeric and null literals fall through to
            // the empty set.
            if (literal.getValue() != null && literal.getType() == JavaType.Primitive.String) {
                String value = literal.getValue().toString();

                // Check if it looks like an algorithm
                if (ALGORITHM_PATTERN.matcher(value).matches()) {
                    return Collections.singleton(CryptoFlowType.ALGORITHM);
                }
            }
        }

        return Collections.emptySet();
    }

    @Override
    public Map<Tree, Set<? extends TaintType>> matchSinks(
            Cursor cursor, SinkContext sinkContext, Set<? extends TaintType> flowingTypes) {

        if (cursor.getValue() instanceof J.VariableDeclarations.NamedVariable) {
            J.VariableDeclarations.NamedVariable var = cursor.getValue();
            // Static is read from the variable's type flags, and a missing variable type means the
            // declaration is never a sink.
            if (var.getVariableType() != null &&
                    var.getVariableType().hasFlags(Flag.Static)) {

                // Check if field name suggests algorithm usage
                String fieldName = var.getSimpleName();
                // These substring checks are case-sensitive, so a field named TRANSFORM matches
                // while transform does not.
                if (fieldName.contains("ALG") || fieldName.contains("ALGORITHM") ||
                        fieldName.contains("TRANSFORM") || fieldName.contains("CIPHER")) {

                    // The name test runs first, but a sink is reported only when ALGORITHM taint
                    // actually reaches the variable.
                    if (flowingTypes.contains(CryptoFlowType.ALGORITHM)) {
                        return Collections.singletonMap(var,
                                Collections.singleton(CryptoFlowType.ALGORITHM));
                    }
                }
            }
        }

        return Collections.emptyMap();
    }
}
