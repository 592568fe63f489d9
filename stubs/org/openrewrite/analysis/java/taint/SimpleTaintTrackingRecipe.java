/*
 * Stand-in for the taint-tracking library org.openrewrite.analysis.java.taint, which no package
 * registry serves. It holds only the members that this project calls.
 */
package org.openrewrite.analysis.java.taint;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;

import static java.util.stream.Collectors.joining;

/**
 * Marks, in each Java file, every tree that the spec's sinks report, naming the reported types.
 */
public abstract class SimpleTaintTrackingRecipe extends Recipe {

    protected abstract TaintFlowSpec getTaintFlowSpec();

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        TaintFlowSpec spec = getTaintFlowSpec();
        return TaintTracker.marking(file -> {
            Map<UUID, String> found = new HashMap<>();
            TaintTracker.findSinks(file, spec, null).forEach((tree, types) ->
                    found.put(tree.getId(), types.stream().map(String::valueOf).collect(joining(", "))));
            return found;
        });
    }
}
