/*
 * Stand-in for the taint-tracking library org.openrewrite.analysis.java.taint, which no package
 * registry serves. It holds only the members that this project calls.
 */
package org.openrewrite.analysis.java.taint;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.openrewrite.Cursor;
import org.openrewrite.Tree;

/**
 * Says which trees start a flow and where a flowing value is reported.
 */
public interface TaintFlowSpec {

    /**
     * The types that the cursor's tree starts flowing, or an empty set.
     */
    Set<? extends TaintType> matchSource(Cursor cursor);

    /**
     * The types to report at the cursor's call or variable, or an empty set.
     */
    default Set<? extends TaintType> matchSink(Cursor cursor, SinkContext context,
                                              Set<? extends TaintType> flowingTypes) {
        return Collections.emptySet();
    }

    /**
     * The trees to report, each with its types. By default the cursor's tree with
     * {@link #matchSink}'s types.
     */
    default Map<Tree, Set<? extends TaintType>> matchSinks(Cursor cursor, SinkContext context,
                                                           Set<? extends TaintType> flowingTypes) {
        Set<? extends TaintType> types = matchSink(cursor, context, flowingTypes);
        return types.isEmpty() ? Collections.emptyMap() : Collections.singletonMap(cursor.getValue(), types);
    }
}
