/*
 * Marks calls to Cipher.doFinal as sinks for ALGORITHM and ALGORITHM_PARAMETER taint that reaches
 * the Cipher object the call is made on; it declares no sources of its own, so that taint has to
 * come from other specs.
 */
package io.moderne.cryptography;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.openrewrite.Cursor;
import org.openrewrite.Tree;
import org.openrewrite.analysis.java.taint.SinkContext;
import org.openrewrite.analysis.java.taint.TaintFlowSpec;
import org.openrewrite.analysis.java.taint.TaintType;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.tree.J;

public class CipherDoFinalSpec implements TaintFlowSpec {
    private static final MethodMatcher DO_FINAL =
        new MethodMatcher("javax.crypto.Cipher doFinal(..)");

    @Override
    public Set<? extends TaintType> matchSource(Cursor cursor) {
        return Collections.emptySet();
    }

    @Override
    public Map<Tree, Set<? extends TaintType>> matchSinks(Cursor cursor, SinkContext sinkContext, Set<? extends TaintType> flowingTypes) {
        // Only the receiver position counts, so taint that reaches a doFinal argument, such as the
        // input bytes, is not reported.
        if (sinkContext.isReceiver() && cursor.getValue() instanceof J.MethodInvocation) {
            J.MethodInvocation method = cursor.getValue();

            if (DO_FINAL.matches(method)) {
                // Reports the ALGORITHM and ALGORITHM_PARAMETER taint that flows in, so both
                // pipeline branches can end here.
                Set<CryptoFlowType> reported = EnumSet.of(CryptoFlowType.ALGORITHM, CryptoFlowType.ALGORITHM_PARAMETER);
                // Keeps only the reported kinds that are actually flowing: a flowing set of
                // {ALGORITHM, KEY_SIZE} leaves {ALGORITHM}, and an empty result falls through to
                // the empty map.
                reported.retainAll(flowingTypes);
                if (!reported.isEmpty()) {
                    return Collections.singletonMap(method, reported);
                }
            }
        }
        return Collections.emptyMap();
    }
}
