package io.moderne.cryptography;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.analysis.java.taint.SimpleTaintTrackingRecipe;
import org.openrewrite.analysis.java.taint.TaintFlowSpec;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindHardcodedPrivateKey extends SimpleTaintTrackingRecipe {
    String displayName = "Find hardcoded private keys";
    String description = "Detects hardcoded private key data ('-----BEGIN PRIVATE KEY-----') that reaches a PKCS8EncodedKeySpec or " +
        "KeyFactory.generatePrivate(). A private key embedded in code is exposed to everyone who can read it.";

    @Override
    protected TaintFlowSpec getTaintFlowSpec() {
        return new HardcodedPrivateKeySpec();
    }
}
