/*
 * Treats every SSLContext.getInstance call as a source of SSL_CONTEXT and reports when a value
 * reaches the argument of SSLContext.setDefault, which replaces the default SSL context used by
 * the JVM.
 */
package io.moderne.cryptography;

import java.util.Collections;
import java.util.Set;

import org.openrewrite.Cursor;
import org.openrewrite.analysis.java.taint.SinkContext;
import org.openrewrite.analysis.java.taint.TaintFlowSpec;
import org.openrewrite.analysis.java.taint.TaintType;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.tree.J;

/**
 * Taint flow specification for SSLContext.setDefault() flows.
 */
public class SSLContextSetDefaultSpec implements TaintFlowSpec {

    /**
     * The .. pattern matches any argument list, so both getInstance(protocol) and
     * getInstance(protocol, provider) are sources.
     */
    private static final MethodMatcher SSL_CONTEXT_GET_INSTANCE = new MethodMatcher(
            "javax.net.ssl.SSLContext getInstance(..)");

    private static final MethodMatcher SSL_CONTEXT_SET_DEFAULT = new MethodMatcher(
            "javax.net.ssl.SSLContext setDefault(javax.net.ssl.SSLContext)");

    @Override
    public Set<? extends TaintType> matchSource(Cursor cursor) {
        if (cursor.getValue() instanceof J.MethodInvocation) {
            J.MethodInvocation method = cursor.getValue();
            if (SSL_CONTEXT_GET_INSTANCE.matches(method)) {
                return Collections.singleton(CryptoFlowType.SSL_CONTEXT);
            }
        }
        return Collections.emptySet();
    }

    @Override
    public Set<? extends TaintType> matchSink(Cursor cursor, SinkContext context,
                                              Set<? extends TaintType> flowingTypes) {
        if (cursor.getValue() instanceof J.MethodInvocation) {
            J.MethodInvocation method = cursor.getValue();
            // There is no flowingTypes check here. Any flow reaching setDefault's single argument
            // is reported as SSL_CONTEXT, whatever types are flowing.
            if (SSL_CONTEXT_SET_DEFAULT.matches(method) && context.isArgumentIndex(0)) {
                return Collections.singleton(CryptoFlowType.SSL_CONTEXT);
            }
        }
        return Collections.emptySet();
    }
}
