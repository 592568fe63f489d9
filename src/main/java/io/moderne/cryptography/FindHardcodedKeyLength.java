package io.moderne.cryptography;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.analysis.java.taint.SimpleTaintTrackingRecipe;
import org.openrewrite.analysis.java.taint.TaintFlowSpec;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindHardcodedKeyLength extends SimpleTaintTrackingRecipe {
    String displayName = "Find hardcoded cryptographic key lengths";
    String description = "Detects hardcoded key sizes like 2048 or 256 passed to KeyGenerator.init(), KeyPairGenerator.initialize(), " +
        "RSAKeyGenParameterSpec or PBEKeySpec. Hardcoded key lengths prevent easy updates when they become too short.";

    @Override
    protected TaintFlowSpec getTaintFlowSpec() {
        return new HardcodedKeyLengthSpec();
    }
}
