package io.moderne.cryptography;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.analysis.java.taint.SimpleTaintTrackingRecipe;
import org.openrewrite.analysis.java.taint.TaintFlowSpec;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindHardcodedCertificate extends SimpleTaintTrackingRecipe {
    String displayName = "Find hardcoded certificates";
    String description = "Detects hardcoded PEM certificate data ('-----BEGIN CERTIFICATE-----') that reaches a ByteArrayInputStream or " +
        "CertificateFactory.generateCertificate(). Certificates embedded in code cannot be rotated without a new build.";

    @Override
    protected TaintFlowSpec getTaintFlowSpec() {
        return new HardcodedCertificateSpec();
    }
}
