/*
 * Marks string literals that name a known security provider as CRYPTO_PROVIDER sources, and
 * reports a sink when such a value reaches the provider argument of a getInstance call on one of
 * the listed security factory classes. matchSource tags the literal. matchSink reports only when
 * that tag is among the flowing types, so a finding needs both the literal source and the
 * provider-argument sink.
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
 * Taint flow specification for hardcoded provider names in cryptography APIs.
 */
public class HardcodedProviderNameSpec implements TaintFlowSpec {

    /**
     * The whole string must match one name. Because of CASE_INSENSITIVE, "bc" and "sunjce" match,
     * but "BCProvider" or "SunJCE " with a trailing space do not.
     */
    private static final Pattern PROVIDER_PATTERN = Pattern.compile(
        "^(BC|BCJSSE|BCFIPS|BouncyCastle|" +
        "SunJCE|SunJSSE|SunRsaSign|SunEC|SunPKCS11|SunMSCAPI|" +
        "Apple|IBMJCE|IBMJCECCA|IBMJCEFIPS|" +
        "AndroidOpenSSL|AndroidKeyStore|Conscrypt|OpenSSLProvider)$",
        Pattern.CASE_INSENSITIVE);

    /**
     * Each matcher fixes the first parameter to String and leaves the second as a single wildcard,
     * so both the name and the Provider-object overloads of getInstance match. One-argument
     * getInstance(String) calls do not match.
     */
    private static final MethodMatcher[] GET_INSTANCE_WITH_PROVIDER = {
        new MethodMatcher("java.security.KeyPairGenerator getInstance(String, *)"),
        new MethodMatcher("javax.net.ssl.SSLContext getInstance(String, *)"),
        new MethodMatcher("java.security.KeyFactory getInstance(String, *)"),
        new MethodMatcher("javax.crypto.Cipher getInstance(String, *)"),
        new MethodMatcher("java.security.MessageDigest getInstance(String, *)"),
        new MethodMatcher("java.security.Signature getInstance(String, *)"),
        new MethodMatcher("javax.crypto.KeyGenerator getInstance(String, *)"),
        new MethodMatcher("javax.crypto.SecretKeyFactory getInstance(String, *)"),
        new MethodMatcher("javax.crypto.AlgorithmParameterGenerator getInstance(String, *)"),
        new MethodMatcher("java.security.AlgorithmParameters getInstance(String, *)"),
        new MethodMatcher("java.security.cert.CertificateFactory getInstance(String, *)"),
        new MethodMatcher("javax.crypto.Mac getInstance(String, *)"),
        new MethodMatcher("javax.crypto.KeyAgreement getInstance(String, *)"),
        new MethodMatcher("java.security.SecureRandom getInstance(String, *)")
    };

    @Override
    public Set<? extends TaintType> matchSource(Cursor cursor) {
        // Only literal nodes can be sources. Null literals and non-String literals such as numbers
        // fail the checks below and yield an empty set.
        if (cursor.getValue() instanceof J.Literal) {
            J.Literal literal = cursor.getValue();
            if (literal.getValue() != null && literal.getType() == JavaType.Primitive.String) {
                String value = literal.getValue().toString();
                if (PROVIDER_PATTERN.matcher(value).matches()) {
                    return Collections.singleton(CryptoFlowType.CRYPTO_PROVIDER);
                }
            }
        }
        return Collections.emptySet();
    }

    @Override
    public Set<? extends TaintType> matchSink(Cursor cursor, SinkContext context,
                                              Set<? extends TaintType> flowingTypes) {
        // Return early unless provider-name taint reaches this node, so the matcher loop runs only
        // for relevant flows.
        if (!flowingTypes.contains(CryptoFlowType.CRYPTO_PROVIDER)) {
            return Collections.emptySet();
        }

        if (cursor.getValue() instanceof J.MethodInvocation) {
            J.MethodInvocation method = cursor.getValue();

            // Index 1 is the zero-based second argument, the provider slot, so a provider-name
            // literal passed as the algorithm at index 0 is not reported.
            if (context.isArgumentIndex(1)) {
                for (MethodMatcher matcher : GET_INSTANCE_WITH_PROVIDER) {
                    if (matcher.matches(method)) {
                        // The search stops at the first matching factory class, and the result is
                        // the same whichever class matched.
                        return Collections.singleton(CryptoFlowType.CRYPTO_PROVIDER);
                    }
                }
            }
        }

        return Collections.emptySet();
    }
}
