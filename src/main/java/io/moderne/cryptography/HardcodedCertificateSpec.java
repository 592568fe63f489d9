/*
 * Marks string literals containing a PEM certificate header as CERTIFICATE sources, and reports
 * them where they feed a ByteArrayInputStream constructor or
 * CertificateFactory.generateCertificate. Literal matching is delegated to the base class's
 * checkLiteral with this class's pattern list and taint type. quickReject supplies a cheap
 * substring test that rules out strings lacking the header words.
 */
package io.moderne.cryptography;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

import org.openrewrite.Cursor;
import org.openrewrite.analysis.java.taint.SinkContext;
import org.openrewrite.analysis.java.taint.TaintType;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.tree.J;

/**
 * Detects hardcoded certificate data.
 * Uses the optimized base for efficient quick rejection.
 */
public class HardcodedCertificateSpec extends OptimizedPatternSpec {

    /**
     * DOTALL lets .* cross line breaks, so a multi-line PEM block still matches as long as one
     * header appears anywhere in it.
     */
    private static final Pattern CERTIFICATE_PATTERN = Pattern.compile(
            ".*(BEGIN CERTIFICATE|BEGIN X509 CERTIFICATE|BEGIN TRUSTED CERTIFICATE).*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern[] CERTIFICATE_PATTERNS = {
            CERTIFICATE_PATTERN
    };

    private static final MethodMatcher GENERATE_CERTIFICATE = new MethodMatcher(
            "java.security.cert.CertificateFactory generateCertificate(java.io.InputStream)");

    private static final MethodMatcher BYTE_ARRAY_INPUT_STREAM = new MethodMatcher(
            "java.io.ByteArrayInputStream <constructor>(byte[])");

    @Override
    protected boolean quickReject(String value) {
        // Values under 20 characters are rejected; "-----BEGIN CERTIFICATE-----" is 27 characters
        // and passes this length test.
        if (value == null || value.length() < 20) {
            return true;
        }

        // Upper-casing first makes the substring tests case-insensitive, in line with the
        // CASE_INSENSITIVE pattern.
        String upper = value.toUpperCase();

        return !upper.contains("BEGIN") || !upper.contains("CERTIFICATE");
    }

    @Override
    public Set<? extends TaintType> matchSource(Cursor cursor) {
        if (cursor.getValue() instanceof J.Literal) {
            J.Literal literal = cursor.getValue();

            return checkLiteral(literal, CERTIFICATE_PATTERNS, CryptoFlowType.CERTIFICATE);
        }

        return Collections.emptySet();
    }

    @Override
    public Set<? extends TaintType> matchSink(
            Cursor cursor, SinkContext context, Set<? extends TaintType> flowingTypes) {

        // Only CERTIFICATE taint can produce a sink; any other flowing types yield nothing here.
        if (!flowingTypes.contains(CryptoFlowType.CERTIFICATE)) {
            return Collections.emptySet();
        }

        if (cursor.getValue() instanceof J.NewClass) {
            J.NewClass newClass = cursor.getValue();
            // Index 0 is the byte array wrapped by the stream, which is where the certificate
            // text's bytes would arrive.
            if (BYTE_ARRAY_INPUT_STREAM.matches(newClass) &&
                    context.isArgumentIndex(0)) {
                return Collections.singleton(CryptoFlowType.CERTIFICATE);
            }
        } else if (cursor.getValue() instanceof J.MethodInvocation) {
            J.MethodInvocation method = cursor.getValue();
            if (GENERATE_CERTIFICATE.matches(method) &&
                    context.isArgumentIndex(0)) {
                return Collections.singleton(CryptoFlowType.CERTIFICATE);
            }
        }

        return Collections.emptySet();
    }
}
