/*
 * Tags SSL/TLS configuration values with SSL_CONFIGURATION taint and reports where they are
 * applied. matchSource tests the visited tree against four shapes in order: a String array literal
 * containing a protocol- or suite-like literal, a new SSLParameters construction, an identifier
 * whose variable type is SSLParameters, and a method call returning SSLParameters or String[].
 * matchSink reports setProtocols or setCipherSuites called on a tainted SSLParameters object, and
 * the first argument of any of the nine socket, server socket and engine setters. Each match
 * yields a one-element set, and anything else yields an empty set.
 */
package io.moderne.cryptography;

import java.util.Collections;
import java.util.Set;

import org.openrewrite.Cursor;
import org.openrewrite.analysis.java.taint.SinkContext;
import org.openrewrite.analysis.java.taint.TaintFlowSpec;
import org.openrewrite.analysis.java.taint.TaintType;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;

public class DirectSSLConfigurationEditingSpec implements TaintFlowSpec {

    // SSL/TLS setters that directly apply protocols, cipher suites or parameters
    private static final MethodMatcher[] SSL_CONFIG_METHODS = {
        new MethodMatcher("javax.net.ssl.SSLSocket setEnabledProtocols(String[])"),
        new MethodMatcher("javax.net.ssl.SSLSocket setEnabledCipherSuites(String[])"),
        new MethodMatcher("javax.net.ssl.SSLSocket setSSLParameters(javax.net.ssl.SSLParameters)"),
        new MethodMatcher("javax.net.ssl.SSLServerSocket setEnabledProtocols(String[])"),
        new MethodMatcher("javax.net.ssl.SSLServerSocket setEnabledCipherSuites(String[])"),
        new MethodMatcher("javax.net.ssl.SSLServerSocket setSSLParameters(javax.net.ssl.SSLParameters)"),
        new MethodMatcher("javax.net.ssl.SSLEngine setEnabledProtocols(String[])"),
        new MethodMatcher("javax.net.ssl.SSLEngine setEnabledCipherSuites(String[])"),
        new MethodMatcher("javax.net.ssl.SSLEngine setSSLParameters(javax.net.ssl.SSLParameters)")
    };

    @Override
    public Set<? extends TaintType> matchSource(Cursor cursor) {
        Object value = cursor.getValue();

        // Look for String[] arrays with hardcoded protocols
        if (value instanceof J.NewArray) {
            J.NewArray newArray = (J.NewArray) value;
            JavaType type = newArray.getType();

            if (type instanceof JavaType.Array) {
                JavaType.Array arrayType = (JavaType.Array) type;
                JavaType elemType = arrayType.getElemType();

                // OpenRewrite may type String either as JavaType.Primitive.String or as a
                // java.lang.String class type, so both forms are accepted.
                if ((elemType instanceof JavaType.Class
                        && "java.lang.String".equals(((JavaType.Class) elemType).getFullyQualifiedName()))
                    || elemType == JavaType.Primitive.String) {

                    // Check if contains protocol strings
                    if (newArray.getInitializer() != null) {
                        // Reached only when the array has an initializer, so a sized array such as
                        // new String[2] is never a source. The loop returns on the first matching
                        // element and skips non-literal elements such as variables, so {"TLSv1.2",
                        // p} matches but {p} does not.
                        for (Expression expr : newArray.getInitializer()) {
                            if (expr instanceof J.Literal) {
                                J.Literal lit = (J.Literal) expr;
                                if (lit.getValue() != null) {
                                    String val = lit.getValue().toString();
                                    // The substring test is case-sensitive: it matches protocol
                                    // names like "TLSv1.3" and suite names like
                                    // "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", but not "tlsv1.2".
                                    // Any other string that happens to contain TLS or SSL also
                                    // matches.
                                    if (val.contains("TLS") || val.contains("SSL") ||
                                        val.contains("_RSA_") || val.contains("_ECDHE_") ||
                                        val.contains("_AES_") || val.contains("_GCM_")) {
                                        return Collections.singleton(CryptoFlowType.SSL_CONFIGURATION);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Look for new SSLParameters() instances
        else if (value instanceof J.NewClass) {
            J.NewClass newClass = (J.NewClass) value;
            JavaType type = newClass.getType();

            // Only an exact SSLParameters type matches, so constructing a subclass is not tagged.
            if (type instanceof JavaType.Class &&
                "javax.net.ssl.SSLParameters".equals(((JavaType.Class) type).getFullyQualifiedName())) {
                return Collections.singleton(CryptoFlowType.SSL_CONFIGURATION);
            }
        }
        // Look for SSLParameters variable references
        else if (value instanceof J.Identifier) {
            J.Identifier id = (J.Identifier) value;
            // getFieldType can be null, for instance when the identifier is not a resolved
            // variable, and such identifiers are never sources.
            JavaType.Variable varType = id.getFieldType();

            if (varType != null && varType.getType() instanceof JavaType.Class) {
                JavaType.Class classType = (JavaType.Class) varType.getType();
                if ("javax.net.ssl.SSLParameters".equals(classType.getFullyQualifiedName())) {
                    return Collections.singleton(CryptoFlowType.SSL_CONFIGURATION);
                }
            }
        }
        // Look for method calls that return SSLParameters
        else if (value instanceof J.MethodInvocation) {
            J.MethodInvocation method = (J.MethodInvocation) value;
            JavaType.Method methodType = method.getMethodType();

            // A call without a resolved method type cannot be classified and falls through to the
            // empty result.
            if (methodType != null) {
                if (methodType.getReturnType() instanceof JavaType.Class) {
                    JavaType.Class returnType = (JavaType.Class) methodType.getReturnType();
                    if ("javax.net.ssl.SSLParameters".equals(returnType.getFullyQualifiedName())) {
                        return Collections.singleton(CryptoFlowType.SSL_CONFIGURATION);
                    }
                }
                // Also check if it returns a String[] (likely protocols)
                else if (methodType.getReturnType() instanceof JavaType.Array) {
                    // Any call that returns String[] is tagged, whatever the array holds, for
                    // example socket.getSupportedProtocols().
                    JavaType.Array arrayType = (JavaType.Array) methodType.getReturnType();
                    JavaType elemType = arrayType.getElemType();
                    if ((elemType instanceof JavaType.Class &&
                         "java.lang.String".equals(((JavaType.Class) elemType).getFullyQualifiedName()))
                        || elemType == JavaType.Primitive.String) {
                        return Collections.singleton(CryptoFlowType.SSL_CONFIGURATION);
                    }
                }
            }
        }

        return Collections.emptySet();
    }

    /**
     * Matchers for the SSLParameters setters; matchSink checks these before the socket and engine
     * setters.
     */
    private static final MethodMatcher SSL_PARAMS_SET_PROTOCOLS =
        new MethodMatcher("javax.net.ssl.SSLParameters setProtocols(String[])");
    private static final MethodMatcher SSL_PARAMS_SET_CIPHER_SUITES =
        new MethodMatcher("javax.net.ssl.SSLParameters setCipherSuites(String[])");

    @Override
    public Set<? extends TaintType> matchSink(Cursor cursor, SinkContext context, Set<? extends TaintType> flowingTypes) {
        if (cursor.getValue() instanceof J.MethodInvocation) {
            J.MethodInvocation method = cursor.getValue();

            // Check for SSLParameters setProtocols/setCipherSuites
            if ((SSL_PARAMS_SET_PROTOCOLS.matches(method) || SSL_PARAMS_SET_CIPHER_SUITES.matches(method)) &&
                context.isReceiver() && flowingTypes.contains(CryptoFlowType.SSL_CONFIGURATION)) {
                // Reached only when the SSLParameters object the setter is called on already
                // carries SSL_CONFIGURATION taint; taint that reaches the setter's argument is not
                // handled by this branch.
                return Collections.singleton(CryptoFlowType.SSL_CONFIGURATION);
            }

            // Check for SSL configuration methods that take a parameter
            for (MethodMatcher matcher : SSL_CONFIG_METHODS) {
                // Only the first argument counts, and the flowing types are not consulted, so any
                // taint that reaches it reports SSL_CONFIGURATION. That includes a hardcoded array
                // tagged by matchSource.
                if (matcher.matches(method) && context.isArgumentIndex(0)) {
                    return Collections.singleton(CryptoFlowType.SSL_CONFIGURATION);
                }
            }
        }

        // Non-invocations and unmatched calls produce no sink.
        return Collections.emptySet();
    }
}
