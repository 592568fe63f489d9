package io.moderne.cryptography;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.analysis.java.taint.SimpleTaintTrackingRecipe;
import org.openrewrite.analysis.java.taint.TaintFlowSpec;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindHardcodedCiphersuiteChoice extends SimpleTaintTrackingRecipe {
    String displayName = "Find hardcoded SSL/TLS cipher suite choices";
    String description = "Detects hardcoded cipher suites like 'TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256' used in setEnabledCipherSuites(), " +
        "SSLParameters.setCipherSuites() and setSSLParameters() calls. Hardcoded cipher suites prevent easy updates when " +
        "they become obsolete or insecure.";

    @Override
    protected TaintFlowSpec getTaintFlowSpec() {
        return new HardcodedCiphersuiteChoiceSpec();
    }
}
