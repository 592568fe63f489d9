package io.moderne.cryptography;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.analysis.java.taint.PipelineTaintTrackingRecipe;
import org.openrewrite.analysis.java.taint.TaintFlowPipeline;

import static org.openrewrite.analysis.java.taint.TaintFlowPipeline.stage;

/**
 * Detects cryptographic vulnerabilities that span multiple operations,
 * tracking flow from hardcoded algorithms through key material to encryption operations.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindCryptoVulnerabilitiesPipeline extends PipelineTaintTrackingRecipe {
    String displayName = "Find cryptographic vulnerability chains";
    String description = "Detects cryptographic vulnerabilities that span multiple operations, " +
        "tracking flow from hardcoded algorithms through key material to encryption operations.";

    /**
     * Both branches end in the same cipherDoFinal stage, which accepts the ALGORITHM taint of the
     * one and the ALGORITHM_PARAMETER taint of the other.
     */
    @Override
    protected TaintFlowPipeline getTaintFlowPipeline() {
        // Stage 1a: Hardcoded algorithm sources branch (e.g., Cipher.getInstance("AES"))
        TaintFlowPipeline.Stage algorithm = stage("algorithm", new HardcodedAlgorithmSpec());

        // Stage 1b: Hardcoded algorithm parameters source (e.g., new IvParameterSpec("..."), new SecretKeySpec("..."))
        TaintFlowPipeline.Stage algorithmParams = stage("algorithmParams", new HardcodedAlgorithmParametersSpec());

        // Stage 2: Cipher.doFinal calls (sink)
        TaintFlowPipeline.Stage cipherDoFinal = stage("cipherDoFinal", new CipherDoFinalSpec());

        // Complete branch: algorithm flows to cipherDoFinal
        // Complete branch: algorithmParams flows to cipherDoFinal
        return new TaintFlowPipeline(
            algorithm.branch(cipherDoFinal),
            algorithmParams.branch(cipherDoFinal)
        );
    }
}
