/*
 * Flags hardcoded TLS/SSL cipher suite names, given either as a single string literal or as a new
 * array, as CIPHER_SUITE sources. They are reported when they reach a cipher suite setter on
 * SSLSocket, SSLServerSocket, SSLParameters or SSLEngine, or SSLSocket.setSSLParameters. Pattern
 * matching is delegated to the base class's checkLiteral and checkStringArray with the same two
 * patterns. quickReject gives a cheap prefilter on length, underscore and TLS/SSL prefix.
 */
package io.moderne.cryptography;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Cursor;
import org.openrewrite.analysis.java.taint.SinkContext;
import org.openrewrite.analysis.java.taint.TaintType;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.tree.J;

/**
 * Detects hardcoded TLS/SSL cipher suite choices.
 * Uses the optimized base for efficient quick rejection.
 */
public class HardcodedCiphersuiteChoiceSpec extends OptimizedPatternSpec {
    /**
     * Requires a TLS or SSL prefix and a WITH separator: "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"
     * matches, with ECDHE_RSA_ before WITH and _AES_128_GCM_SHA256 after it.
     */
    private static final Pattern CIPHER_SUITE_PATTERN = Pattern.compile(
            "^(TLS|SSL)_[A-Z0-9_]+(WITH|WITH_)[A-Z0-9_]+$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Unanchored looser form: a key exchange or signature token followed somewhere later by an
     * underscore and a bulk cipher name.
     */
    private static final Pattern COMMON_CIPHER_PATTERN = Pattern.compile(
            ".*(ECDHE|DHE|RSA|ECDSA|PSK|DH|ECDH).*_(AES|DES|3DES|RC4|CHACHA20|CAMELLIA|ARIA|NULL).*",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern[] CIPHER_PATTERNS = {
            CIPHER_SUITE_PATTERN,
            COMMON_CIPHER_PATTERN
    };

    private static final MethodMatcher[] CIPHER_SUITE_SINKS = {
            new MethodMatcher("javax.net.ssl.SSLSocket setEnabledCipherSuites(String[])"),
            new MethodMatcher("javax.net.ssl.SSLServerSocket setEnabledCipherSuites(String[])"),
            new MethodMatcher("javax.net.ssl.SSLParameters setCipherSuites(String[])"),
            new MethodMatcher("javax.net.ssl.SSLEngine setEnabledCipherSuites(String[])")
    };

    private static final MethodMatcher SET_SSL_PARAMETERS = new MethodMatcher(
            "javax.net.ssl.SSLSocket setSSLParameters(javax.net.ssl.SSLParameters)");

    @Override
    protected boolean quickReject(@Nullable String value) {
        // Names shorter than 10 characters are rejected outright.
        if (value == null || value.length() < 10) {
            return true;
        }

        String upper = value.toUpperCase();

        // The underscore test uses the original text, while the prefix test uses the upper-cased
        // copy, so "tls_..." also passes.
        return !value.contains("_") ||
                (!upper.startsWith("TLS") && !upper.startsWith("SSL"));
    }

    @Override
    public Set<? extends TaintType> matchSource(Cursor cursor) {
        if (cursor.getValue() instanceof J.Literal) {
            J.Literal literal = cursor.getValue();

            return checkLiteral(literal, CIPHER_PATTERNS, CryptoFlowType.CIPHER_SUITE);
        } else if (cursor.getValue() instanceof J.NewArray) {
            J.NewArray newArray = cursor.getValue();
            return checkStringArray(newArray, CIPHER_PATTERNS, CryptoFlowType.CIPHER_SUITE);
        }

        return Collections.emptySet();
    }

    @Override
    public Set<? extends TaintType> matchSink(
            Cursor cursor, SinkContext context, Set<? extends TaintType> flowingTypes) {

        if (!flowingTypes.contains(CryptoFlowType.CIPHER_SUITE)) {
            return Collections.emptySet();
        }

        if (cursor.getValue() instanceof J.MethodInvocation) {
            J.MethodInvocation method = cursor.getValue();
            // Each listed setter, like setSSLParameters below, takes its value at parameter index
            // 0.
            if (context.isParameterIndex(0)) {
                for (MethodMatcher matcher : CIPHER_SUITE_SINKS) {
                    if (matcher.matches(method)) {
                        return Collections.singleton(CryptoFlowType.CIPHER_SUITE);
                    }
                }
            }
            // Reached only when none of the setter matchers applied.
            if (SET_SSL_PARAMETERS.matches(method) && context.isParameterIndex(0)) {
                return Collections.singleton(CryptoFlowType.CIPHER_SUITE);
            }
        }

        return Collections.emptySet();
    }
}
