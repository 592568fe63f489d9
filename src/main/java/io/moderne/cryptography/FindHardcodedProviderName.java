package io.moderne.cryptography;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.analysis.java.taint.SimpleTaintTrackingRecipe;
import org.openrewrite.analysis.java.taint.TaintFlowSpec;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindHardcodedProviderName extends SimpleTaintTrackingRecipe {
    String displayName = "Find hardcoded cryptographic provider names";
    String description = "Detects hardcoded provider names like 'BC' or 'SunJCE' passed as the provider argument of getInstance() " +
        "calls such as Cipher.getInstance(\"AES\", \"BC\"). Hardcoded providers prevent crypto-agility by tying code to one implementation.";

    @Override
    protected TaintFlowSpec getTaintFlowSpec() {
        return new HardcodedProviderNameSpec();
    }
}
