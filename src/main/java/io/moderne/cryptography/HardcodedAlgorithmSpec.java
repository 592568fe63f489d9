/*
 * Marks string values that look like cryptographic algorithm names as ALGORITHM taint sources, and
 * reports them when they reach the algorithm argument of a SecretKeySpec constructor. matchSource
 * accepts three kinds of expression: a string literal whose text starts with a known algorithm
 * name, and a qualified or unqualified reference to a static String field whose simple name
 * contains ALG. matchSink fires only when ALGORITHM is among the flowing types, so a value must
 * first be picked up by matchSource before any sink is reported.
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
import org.openrewrite.java.tree.Flag;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;

/**
 * Detects hardcoded encryption/algorithm specifications in Java source code.
 * This spec matches both local variables and fields containing algorithm
 * names.
 */
public class HardcodedAlgorithmSpec implements TaintFlowSpec {
    /**
     * Only the start of the text is tested, because the trailing .* accepts anything after the
     * name; "aes/GCM/NoPadding" matches through AES in any case.
     */
    private static final Pattern ALGORITHM_PATTERN = Pattern.compile(
            "^(AES|DES|DESede|3DES|RSA|DSA|EC|ECDSA|MD5|SHA|SHA-?[0-9]+|RC[0-9]|ARCFOUR|Blowfish|HMAC|PBKDF2|Argon2|ChaCha20|Poly1305).*$",
            Pattern.CASE_INSENSITIVE);

    private static final MethodMatcher SECRET_KEY_SPEC = new MethodMatcher(
            "javax.crypto.spec.SecretKeySpec <constructor>(byte[], java.lang.String)");

    @Override
    public Set<? extends TaintType> matchSource(Cursor cursor) {
        if (cursor.getValue() instanceof J.Literal) {
            J.Literal literal = cursor.getValue();
            // Comparing the type with String limits this to string literals, and the null check
            // skips the null literal, whose value would otherwise fail toString.
            if (literal.getValue() != null && literal.getType() == JavaType.Primitive.String) {
                String value = literal.getValue().toString();

                // A matching literal becomes a source whether or not its enclosing variable is
                // static.
                if (ALGORITHM_PATTERN.matcher(value).matches()) {
                    Object parent = cursor.getParent() != null ? cursor.getParent().getValue() : null;
                    if (parent instanceof J.VariableDeclarations.NamedVariable) {
                        J.VariableDeclarations.NamedVariable var = (J.VariableDeclarations.NamedVariable) parent;
                        if (var.getVariableType() != null &&
                                var.getVariableType().hasFlags(Flag.Static)) {
                            return Collections.singleton(CryptoFlowType.ALGORITHM);
                        }
                    }
                    return Collections.singleton(CryptoFlowType.ALGORITHM);
                }
            }
        } else if (cursor.getValue() instanceof J.FieldAccess) {
            J.FieldAccess fieldAccess = cursor.getValue();
            JavaType.Variable fieldType = fieldAccess.getName().getFieldType();
            // The field must resolve to a static field of exactly java.lang.String; an unresolved
            // field type (null) is never a source.
            if (fieldType != null && fieldType.hasFlags(Flag.Static)) {
                if (fieldType.getType() instanceof JavaType.Class &&
                        "java.lang.String".equals(((JavaType.Class) fieldType.getType()).getFullyQualifiedName())) {

                    String fieldName = fieldAccess.getName().getSimpleName();
                    // The name test is case-sensitive, so CIPHER_ALG matches but cipherAlg does
                    // not.
                    if (fieldName.contains("ALG") || fieldName.contains("ALGORITHM")) {
                        return Collections.singleton(CryptoFlowType.ALGORITHM);
                    }
                }
            }
        } else if (cursor.getValue() instanceof J.Identifier) {
            // Handles a bare reference such as CIPHER_ALG inside its own class, where no qualifier
            // makes it a field access; the checks mirror the field-access branch above.
            J.Identifier id = cursor.getValue();
            JavaType.Variable fieldType = id.getFieldType();
            if (fieldType != null && fieldType.hasFlags(Flag.Static)) {
                if (fieldType.getType() instanceof JavaType.Class &&
                        "java.lang.String".equals(((JavaType.Class) fieldType.getType()).getFullyQualifiedName())) {

                    String fieldName = id.getSimpleName();
                    if (fieldName.contains("ALG") || fieldName.contains("ALGORITHM")) {
                        return Collections.singleton(CryptoFlowType.ALGORITHM);
                    }
                }
            }
        }

        return Collections.emptySet();
    }

    @Override
    public Set<? extends TaintType> matchSink(
            Cursor cursor, SinkContext sinkContext, Set<? extends TaintType> flowingTypes) {

        if (flowingTypes.contains(CryptoFlowType.ALGORITHM)) {
            // Argument index 1 is the algorithm string of SecretKeySpec(byte[], String); the key
            // bytes at index 0 are not a sink here.
            if (sinkContext.isArgumentIndex(1) &&
                    cursor.getValue() instanceof J.NewClass) {
                J.NewClass newClass = cursor.getValue();
                if (SECRET_KEY_SPEC.matches(newClass)) {
                    return Collections.singleton(CryptoFlowType.ALGORITHM);
                }
            }
        }

        return Collections.emptySet();
    }
}
