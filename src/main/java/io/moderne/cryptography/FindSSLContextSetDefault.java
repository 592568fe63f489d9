/*
 * Declares a taint-tracking recipe that hands all matching to SSLContextSetDefaultSpec; Lombok's
 * @Value makes the fixed display name and description final fields with getters.
 */
package io.moderne.cryptography;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.analysis.java.taint.SimpleTaintTrackingRecipe;
import org.openrewrite.analysis.java.taint.TaintFlowSpec;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindSSLContextSetDefault extends SimpleTaintTrackingRecipe {
    String displayName = "Find SSLContext.setDefault() usage";
    String description = "Detects calls to SSLContext.setDefault() which sets the system-wide default SSL context. " +
        "This is problematic because it affects all SSL/TLS connections in the JVM, potentially overriding " +
        "security configurations set by other parts of the application or libraries. It also prevents crypto-agility " +
        "as the configuration becomes global.";

    /**
     * Builds a new spec on every call instead of caching one, so the recipe itself holds only its
     * two strings.
     */
    @Override
    protected TaintFlowSpec getTaintFlowSpec() {
        return new SSLContextSetDefaultSpec();
    }
}
