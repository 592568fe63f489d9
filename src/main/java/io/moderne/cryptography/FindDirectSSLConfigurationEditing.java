package io.moderne.cryptography;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.analysis.java.taint.SimpleTaintTrackingRecipe;
import org.openrewrite.analysis.java.taint.TaintFlowSpec;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindDirectSSLConfigurationEditing extends SimpleTaintTrackingRecipe {
    String displayName = "Find direct SSL/TLS configuration editing";
    String description = "Detects protocol or cipher suite arrays and SSLParameters objects applied directly through setEnabledProtocols(), " +
        "setEnabledCipherSuites(), setSSLParameters() or SSLParameters.setProtocols() and setCipherSuites() calls on " +
        "SSLSocket, SSLServerSocket and SSLEngine. Configuring SSL/TLS in code hardcodes it and prevents crypto-agility.";

    @Override
    protected TaintFlowSpec getTaintFlowSpec() {
        return new DirectSSLConfigurationEditingSpec();
    }
}
