package io.moderne.cryptography;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.analysis.java.taint.SimpleTaintTrackingRecipe;
import org.openrewrite.analysis.java.taint.TaintFlowSpec;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindHardcodedAlgorithmToField extends SimpleTaintTrackingRecipe {
    String displayName = "Find hardcoded algorithms in static fields";
    String description = "Detects hardcoded algorithm strings assigned to static fields whose names contain ALG, ALGORITHM, TRANSFORM or " +
        "CIPHER, such as `private static final String TRANSFORM = \"AES/CBC/PKCS5Padding\"`.";

    @Override
    protected TaintFlowSpec getTaintFlowSpec() {
        return new HardcodedAlgorithmToFieldSpec();
    }
}
