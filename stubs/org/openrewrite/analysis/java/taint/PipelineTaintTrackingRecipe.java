/*
 * Stand-in for the taint-tracking library org.openrewrite.analysis.java.taint, which no package
 * registry serves. It holds only the members that this project calls.
 */
package org.openrewrite.analysis.java.taint;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;

/**
 * Runs each branch of the pipeline in each Java file and marks every tree that the branch's last
 * stage reports, naming the branch's stages.
 */
public abstract class PipelineTaintTrackingRecipe extends Recipe {

    protected abstract TaintFlowPipeline getTaintFlowPipeline();

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        TaintFlowPipeline pipeline = getTaintFlowPipeline();
        return TaintTracker.marking(file -> {
            Map<UUID, String> found = new HashMap<>();
            for (TaintFlowPipeline.Branch branch : pipeline.branches) {
                Map<Tree, Set<TaintType>> reached = null;
                for (TaintFlowPipeline.Stage stage : branch.stages) {
                    reached = TaintTracker.findSinks(file, stage.spec, reached);
                }
                if (reached != null) {
                    reached.keySet().forEach(tree ->
                            found.merge(tree.getId(), branch.name(), (a, b) -> a + ", " + b));
                }
            }
            return found;
        });
    }
}
