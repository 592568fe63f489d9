package io.moderne.cryptography;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.analysis.java.taint.SimpleTaintTrackingRecipe;
import org.openrewrite.analysis.java.taint.TaintFlowSpec;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindHardcodedAlgorithmChoice extends SimpleTaintTrackingRecipe {
    String displayName = "Find hardcoded cryptographic algorithm choices";
    String description = "Detects hardcoded algorithm names like 'AES/GCM/NoPadding', 'SHA-256' or 'EC' passed to the getInstance() methods of " +
        "Cipher, MessageDigest, KeyPairGenerator, KeyGenerator, Signature, Mac and the other JCA engines, to SecretKeySpec, " +
        "NamedParameterSpec and ECGenParameterSpec, or to Cipher.unwrap(). Hardcoded algorithms prevent easy updates when " +
        "algorithms become obsolete or insecure.";

    @Override
    protected TaintFlowSpec getTaintFlowSpec() {
        return new HardcodedAlgorithmChoiceSpec();
    }
}
