/*
 * Flags integer literals equal to common cryptographic key sizes as KEY_SIZE sources. They are
 * reported where they reach a key size parameter: argument 0 of KeyGenerator.init or
 * KeyPairGenerator.initialize, argument 0 of an RSAKeyGenParameterSpec constructor, or argument 3
 * of the four-argument PBEKeySpec constructor. Sources are recognised by exact value only, so 2048
 * in kpg.initialize(2048) is a source while 2000 is not.
 */
package io.moderne.cryptography;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.openrewrite.Cursor;
import org.openrewrite.analysis.java.taint.SinkContext;
import org.openrewrite.analysis.java.taint.TaintFlowSpec;
import org.openrewrite.analysis.java.taint.TaintType;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;

/**
 * Detects hardcoded key sizes in cryptographic operations.
 */
public class HardcodedKeyLengthSpec implements TaintFlowSpec {
    /**
     * Holds the exact values tested in matchSource, compared by Integer equality; it is filled
     * once in the static block below.
     */
    private static final Set<Integer> COMMON_KEY_SIZES = new HashSet<>();

    static {
        COMMON_KEY_SIZES.add(56); // DES
        COMMON_KEY_SIZES.add(112); // DESede
        COMMON_KEY_SIZES.add(128); // AES-128
        COMMON_KEY_SIZES.add(168); // DESede
        COMMON_KEY_SIZES.add(192); // AES-192
        COMMON_KEY_SIZES.add(256); // AES-256
        COMMON_KEY_SIZES.add(384); // EC
        COMMON_KEY_SIZES.add(512); // HMAC-SHA512
        COMMON_KEY_SIZES.add(521); // EC
        COMMON_KEY_SIZES.add(1024); // RSA (weak)
        COMMON_KEY_SIZES.add(2048); // RSA (minimum)
        COMMON_KEY_SIZES.add(3072); // RSA (good)
        COMMON_KEY_SIZES.add(4096); // RSA (strong)
        COMMON_KEY_SIZES.add(8192); // RSA (very strong)
    }

    /**
     * Checked in order against method invocations, and the first matcher that matches ends the
     * search.
     */
    private static final MethodMatcher[] KEY_SIZE_SINKS = {
            new MethodMatcher("javax.crypto.KeyGenerator init(int)"),
            new MethodMatcher("javax.crypto.KeyGenerator init(int, java.security.SecureRandom)"),
            new MethodMatcher("java.security.KeyPairGenerator initialize(int)"),
            new MethodMatcher("java.security.KeyPairGenerator initialize(int, java.security.SecureRandom)"),
            new MethodMatcher("java.security.spec.RSAKeyGenParameterSpec <constructor>(int, java.math.BigInteger)"),
            new MethodMatcher("javax.crypto.spec.PBEKeySpec <constructor>(char[], byte[], int, int)"),
            new MethodMatcher("java.security.spec.ECGenParameterSpec <constructor>(String)")
    };

    @Override
    public Set<? extends TaintType> matchSource(Cursor cursor) {
        if (cursor.getValue() instanceof J.Literal) {
            J.Literal literal = cursor.getValue();
            // Only literals whose value is an Integer are considered; other literal values fail
            // this instanceof test and are not sources.
            if (literal.getValue() instanceof Integer) {
                Integer value = (Integer) literal.getValue();
                if (COMMON_KEY_SIZES.contains(value)) {
                    return Collections.singleton(CryptoFlowType.KEY_SIZE);
                }
            }
        }

        return Collections.emptySet();
    }

    @Override
    public Set<? extends TaintType> matchSink(
            Cursor cursor, SinkContext context, Set<? extends TaintType> flowingTypes) {

        if (!flowingTypes.contains(CryptoFlowType.KEY_SIZE)) {
            return Collections.emptySet();
        }

        if (cursor.getValue() instanceof J.MethodInvocation) {
            J.MethodInvocation method = cursor.getValue();
            // The loop runs only when the taint sits at argument 0, which is the key size for each
            // init and initialize overload listed.
            if (context.isArgumentIndex(0)) {
                for (MethodMatcher matcher : KEY_SIZE_SINKS) {
                    if (matcher.matches(method)) {
                        return Collections.singleton(CryptoFlowType.KEY_SIZE);
                    }
                }
            }

        } else if (cursor.getValue() instanceof J.NewClass) {
            J.NewClass newClass = cursor.getValue();
            // Constructors are identified here by declaring type name instead of by the matchers,
            // and a constructor with no resolved type is never a sink.
            JavaType.Method constructorType = newClass.getConstructorType();
            if (constructorType != null) {
                String className = constructorType.getDeclaringType().getFullyQualifiedName();
                if ("java.security.spec.RSAKeyGenParameterSpec".equals(className)) {
                    // Argument 0 of RSAKeyGenParameterSpec is the modulus size in bits.
                    if (context.isArgumentIndex(0)) {
                        return Collections.singleton(CryptoFlowType.KEY_SIZE);
                    }
                } else if ("javax.crypto.spec.PBEKeySpec".equals(className)) {
                    // Requiring four parameters restricts this to PBEKeySpec(char[], byte[], int,
                    // int), whose index 3 is the key length; the shorter overloads have no such
                    // argument.
                    if (context.isArgumentIndex(3) &&
                            constructorType.getParameterTypes().size() == 4) {
                        return Collections.singleton(CryptoFlowType.KEY_SIZE);
                    }
                }
            }
        }

        return Collections.emptySet();
    }
}
