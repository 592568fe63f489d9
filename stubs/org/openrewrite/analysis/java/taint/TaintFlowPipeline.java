/*
 * Stand-in for the taint-tracking library org.openrewrite.analysis.java.taint, which no package
 * registry serves. It holds only the members that this project calls.
 */
package org.openrewrite.analysis.java.taint;

import java.util.Arrays;
import java.util.List;

import static java.util.stream.Collectors.joining;

/**
 * Branches of stages: in each branch, what one stage's sinks report is where the next stage's
 * flows start.
 */
public class TaintFlowPipeline {
    final List<Branch> branches;

    public TaintFlowPipeline(Branch... branches) {
        this.branches = Arrays.asList(branches);
    }

    public static Stage stage(String name, TaintFlowSpec spec) {
        return new Stage(name, spec);
    }

    public static final class Stage {
        final String name;
        final TaintFlowSpec spec;

        private Stage(String name, TaintFlowSpec spec) {
            this.name = name;
            this.spec = spec;
        }

        /**
         * A branch that runs this stage, then next.
         */
        public Branch branch(Stage next) {
            return new Branch(Arrays.asList(this, next));
        }
    }

    public static final class Branch {
        final List<Stage> stages;

        private Branch(List<Stage> stages) {
            this.stages = stages;
        }

        String name() {
            return stages.stream().map(stage -> stage.name).collect(joining(" -> "));
        }
    }
}
