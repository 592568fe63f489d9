package io.moderne.cryptography;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.analysis.java.taint.SimpleTaintTrackingRecipe;
import org.openrewrite.analysis.java.taint.TaintFlowSpec;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindInlineAlgorithm extends SimpleTaintTrackingRecipe {
    String displayName = "Find inline algorithm names";
    String description = "Detects algorithm name literals written inline as the algorithm argument of new SecretKeySpec(key, \"AES\").";

    @Override
    protected TaintFlowSpec getTaintFlowSpec() {
        return new InlineAlgorithmSpec();
    }
}
