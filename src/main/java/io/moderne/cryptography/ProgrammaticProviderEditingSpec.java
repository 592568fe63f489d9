/*
 * Tracks two kinds of values used to edit the security provider list. Provider objects created
 * with new are tagged PROVIDER, and string literals mentioning a known provider name are tagged
 * PROVIDER_NAME. matchSink pairs each tag with its own Security method. Provider objects count
 * when they reach addProvider or insertProviderAt, and names count when they reach removeProvider,
 * in each case only through the first argument.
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
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Taint flow specification for programmatic provider editing.
 */
public class ProgrammaticProviderEditingSpec implements TaintFlowSpec {

    private static final MethodMatcher ADD_PROVIDER = new MethodMatcher(
            "java.security.Security addProvider(java.security.Provider)");

    private static final MethodMatcher INSERT_PROVIDER_AT = new MethodMatcher(
            "java.security.Security insertProviderAt(java.security.Provider, int)");

    private static final MethodMatcher REMOVE_PROVIDER = new MethodMatcher(
            "java.security.Security removeProvider(String)");

    @Override
    public Set<? extends TaintType> matchSource(Cursor cursor) {
        Object value = cursor.getValue();

        // isAssignableTo accepts any subclass of java.security.Provider. A construction whose type
        // did not resolve is skipped by the null check.
        if (value instanceof J.NewClass) {
            J.NewClass newClass = (J.NewClass) value;
            if (newClass.getType() != null &&
                TypeUtils.isAssignableTo("java.security.Provider", newClass.getType())) {
                return Collections.singleton(CryptoFlowType.PROVIDER);
            }
        } else if (value instanceof J.Literal) {
            J.Literal literal = (J.Literal) value;
            if (literal.getValue() != null && literal.getType() == JavaType.Primitive.String) {
                String strValue = literal.getValue().toString();
                // This is a case-insensitive substring test rather than a whole-string match, so
                // "MyBCProvider" and "sunjce-custom" both become PROVIDER_NAME sources.
                if (strValue.matches("(?i).*(SunJCE|SunRsaSign|SunEC|BC|BouncyCastle|SunJSSE|SunPKCS11|SunMSCAPI).*")) {
                    return Collections.singleton(CryptoFlowType.PROVIDER_NAME);
                }
            }
        }

        return Collections.emptySet();
    }

    @Override
    public Set<? extends TaintType> matchSink(Cursor cursor, SinkContext context,
                                              Set<? extends TaintType> flowingTypes) {
        if (cursor.getValue() instanceof J.MethodInvocation) {
            J.MethodInvocation method = cursor.getValue();

            // Each sink checks only its own tag, so a PROVIDER_NAME string flowing into
            // addProvider returns an empty set.
            if (ADD_PROVIDER.matches(method) && context.isArgumentIndex(0)) {
                if (flowingTypes.contains(CryptoFlowType.PROVIDER)) {
                    return Collections.singleton(CryptoFlowType.PROVIDER);
                }
            }

            // Argument 0 is the Provider itself, so a flow into the int position at index 1 is not
            // a sink.
            if (INSERT_PROVIDER_AT.matches(method) && context.isArgumentIndex(0)) {
                if (flowingTypes.contains(CryptoFlowType.PROVIDER)) {
                    return Collections.singleton(CryptoFlowType.PROVIDER);
                }
            }

            // removeProvider takes a name, so only PROVIDER_NAME counts here, and a Provider
            // object never matches this sink.
            if (REMOVE_PROVIDER.matches(method) && context.isArgumentIndex(0)) {
                if (flowingTypes.contains(CryptoFlowType.PROVIDER_NAME)) {
                    return Collections.singleton(CryptoFlowType.PROVIDER_NAME);
                }
            }
        }

        return Collections.emptySet();
    }
}
