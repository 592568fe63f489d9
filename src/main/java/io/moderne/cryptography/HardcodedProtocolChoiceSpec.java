/*
 * Flags hardcoded TLS/SSL protocol names, whether in a string literal or anywhere in a String
 * array initializer, as PROTOCOL sources. They are reported where they reach
 * SSLContext.getInstance, a protocol setter on SSLSocket, SSLParameters, SSLServerSocket or
 * SSLEngine, or SSLSocket.setSSLParameters. The array check is written inline here rather than
 * delegated to a base class.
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
import org.openrewrite.java.tree.TypeUtils;

/**
 * Detects hardcoded TLS/SSL protocol choices.
 */
public class HardcodedProtocolChoiceSpec implements TaintFlowSpec {
    /**
     * Anchored at both ends, so the whole string must be one listed name: "TLSv1.2" and "tlsv1.2"
     * match, while "TLSv1.2 " with a trailing space or "TLSv1.4" do not.
     */
    private static final Pattern PROTOCOL_PATTERN = Pattern.compile(
            "^(SSL|SSLv2|SSLv3|TLS|TLSv1|TLSv1\\.0|TLSv1\\.1|TLSv1\\.2|TLSv1\\.3|DTLSv1\\.0|DTLSv1\\.2)$",
            Pattern.CASE_INSENSITIVE);

    private static final MethodMatcher[] PROTOCOL_SINKS = {
            new MethodMatcher("javax.net.ssl.SSLContext getInstance(String)"),
            new MethodMatcher("javax.net.ssl.SSLContext getInstance(String, String)"),
            new MethodMatcher("javax.net.ssl.SSLContext getInstance(String, java.security.Provider)"),
            new MethodMatcher("javax.net.ssl.SSLSocket setEnabledProtocols(String[])"),
            new MethodMatcher("javax.net.ssl.SSLParameters setProtocols(String[])"),
            new MethodMatcher("javax.net.ssl.SSLServerSocket setEnabledProtocols(String[])"),
            new MethodMatcher("javax.net.ssl.SSLEngine setEnabledProtocols(String[])")
    };

    private static final MethodMatcher SET_SSL_PARAMETERS = new MethodMatcher(
            "javax.net.ssl.SSLSocket setSSLParameters(javax.net.ssl.SSLParameters)");

    @Override
    public Set<? extends TaintType> matchSource(Cursor cursor) {
        if (cursor.getValue() instanceof J.Literal) {
            J.Literal literal = cursor.getValue();
            if (literal.getValue() != null && literal.getType() == JavaType.Primitive.String) {
                String value = literal.getValue().toString();

                if (PROTOCOL_PATTERN.matcher(value).matches()) {
                    return Collections.singleton(CryptoFlowType.PROTOCOL);
                }
            }
        } else if (cursor.getValue() instanceof J.NewArray) {
            J.NewArray newArray = cursor.getValue();
            if (newArray.getType() instanceof JavaType.Array) {
                JavaType.Array arrayType = (JavaType.Array) newArray.getType();
                // Only String arrays with an explicit initializer are checked; new String[2] has
                // none and is never a source.
                if (TypeUtils.isString(arrayType.getElemType()) &&
                        newArray.getInitializer() != null) {
                    // One matching literal taints the whole array: for {"TLSv1.2", "foo"} the
                    // first element already returns PROTOCOL, and elements that are not literals
                    // are skipped.
                    for (J element : newArray.getInitializer()) {
                        if (element instanceof J.Literal) {
                            J.Literal lit = (J.Literal) element;
                            if (lit.getValue() != null &&
                                    PROTOCOL_PATTERN.matcher(lit.getValue().toString()).matches()) {
                                return Collections.singleton(CryptoFlowType.PROTOCOL);
                            }
                        }
                    }
                }
            }
        }

        return Collections.emptySet();
    }

    @Override
    public Set<? extends TaintType> matchSink(
            Cursor cursor, SinkContext context, Set<? extends TaintType> flowingTypes) {

        if (!flowingTypes.contains(CryptoFlowType.PROTOCOL)) {
            return Collections.emptySet();
        }

        if (cursor.getValue() instanceof J.MethodInvocation) {
            J.MethodInvocation method = cursor.getValue();
            // Every listed sink takes the protocol value at parameter index 0: the name for
            // getInstance and the String array for the setters.
            if (context.isParameterIndex(0)) {
                for (MethodMatcher matcher : PROTOCOL_SINKS) {
                    if (matcher.matches(method)) {
                        return Collections.singleton(CryptoFlowType.PROTOCOL);
                    }
                }
            }
            // Reached only when no matcher in PROTOCOL_SINKS applied.
            if (SET_SSL_PARAMETERS.matches(method) && context.isParameterIndex(0)) {
                return Collections.singleton(CryptoFlowType.PROTOCOL);
            }
        }

        return Collections.emptySet();
    }
}
