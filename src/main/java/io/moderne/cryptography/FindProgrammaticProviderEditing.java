/*
 * Declares a taint-tracking recipe whose analysis is driven entirely by
 * ProgrammaticProviderEditingSpec, built anew on each getTaintFlowSpec call; the display name and
 * description are fixed strings exposed through Lombok-generated getters.
 */
package io.moderne.cryptography;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.analysis.java.taint.SimpleTaintTrackingRecipe;
import org.openrewrite.analysis.java.taint.TaintFlowSpec;

/**
 * callSuper = false makes equality depend only on the two string fields declared here.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindProgrammaticProviderEditing extends SimpleTaintTrackingRecipe {
    String displayName = "Find programmatic security provider editing";
    String description = "Detects programmatic modifications to the Java Security Provider list through Security.addProvider(), " +
        "insertProviderAt(), or removeProvider() calls. Modifying providers at runtime makes the security configuration " +
        "unpredictable and prevents crypto-agility by hardcoding provider dependencies.";

    @Override
    protected TaintFlowSpec getTaintFlowSpec() {
        return new ProgrammaticProviderEditingSpec();
    }
}
