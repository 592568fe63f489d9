/*
 * Declares a taint-tracking recipe with one flow spec: Lombok's @Value turns the display name and
 * description into final fields with getters, and getTaintFlowSpec builds a new
 * HardcodedProtocolChoiceSpec on each call to drive the analysis.
 */
package io.moderne.cryptography;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.analysis.java.taint.SimpleTaintTrackingRecipe;
import org.openrewrite.analysis.java.taint.TaintFlowSpec;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindHardcodedProtocolChoice extends SimpleTaintTrackingRecipe {
    String displayName = "Find hardcoded SSL/TLS protocol choices";
    String description = "Detects hardcoded SSL/TLS protocol choices like 'TLSv1.2', 'SSLv3' used in SSLContext.getInstance() and setProtocols() calls. " +
        "Hardcoded protocols prevent easy updates when protocols become obsolete or insecure.";

    @Override
    protected TaintFlowSpec getTaintFlowSpec() {
        return new HardcodedProtocolChoiceSpec();
    }
}
