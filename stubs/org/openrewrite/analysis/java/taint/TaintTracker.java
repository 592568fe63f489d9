/*
 * Stand-in for the taint-tracking library org.openrewrite.analysis.java.taint, which no package
 * registry serves. This tracker serves both SimpleTaintTrackingRecipe and
 * PipelineTaintTrackingRecipe.
 */
package org.openrewrite.analysis.java.taint;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.Flag;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaSourceFile;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.marker.SearchResult;

/**
 * Tracks taint within one source file for one spec: starts flows at the given sources, spreads
 * them until nothing new is tainted, then asks the spec's sinks.
 */
final class TaintTracker {
    private final TaintFlowSpec spec;
    private final Map<Tree, Set<TaintType>> tainted = new HashMap<>();
    /**
     * Keyed by the variable's signature, which names its owner, since JavaType.Variable has no
     * hashCode of its own.
     */
    private final Map<String, Set<TaintType>> variables = new HashMap<>();
    private boolean changed;

    private TaintTracker(TaintFlowSpec spec) {
        this.spec = spec;
    }

    /**
     * The trees that the spec's sinks report, with their types. Flows start at the given sources,
     * or, when these are null, at every tree that the spec's matchSource accepts.
     */
    static Map<Tree, Set<TaintType>> findSinks(JavaSourceFile file, TaintFlowSpec spec,
                                               @Nullable Map<Tree, Set<TaintType>> sources) {
        TaintTracker tracker = new TaintTracker(spec);
        if (sources != null) {
            sources.forEach(tracker::taint);
        }
        tracker.walk(file, (cursor, tree) -> {
            if (sources == null) {
                tracker.taint(tree, spec.matchSource(cursor));
            }
            tracker.spread(tree);
        });
        while (tracker.changed) {
            tracker.changed = false;
            tracker.walk(file, (cursor, tree) -> tracker.spread(tree));
        }
        Map<Tree, Set<TaintType>> found = new LinkedHashMap<>();
        tracker.walk(file, (cursor, tree) -> tracker.askSinks(cursor, tree, found));
        return found;
    }

    /**
     * A visitor that marks, in each Java file, the trees that findings reports for it, with the
     * description given for each tree's id.
     */
    static TreeVisitor<?, ExecutionContext> marking(Function<JavaSourceFile, Map<UUID, String>> findings) {
        return new JavaVisitor<ExecutionContext>() {
            @Override
            public @Nullable J visit(@Nullable Tree tree, ExecutionContext ctx) {
                if (!(tree instanceof JavaSourceFile)) {
                    return (J) tree;
                }
                Map<UUID, String> found = findings.apply((JavaSourceFile) tree);
                if (found.isEmpty()) {
                    return (J) tree;
                }
                return new JavaIsoVisitor<Integer>() {
                    @Override
                    public J postVisit(J t, Integer p) {
                        String description = found.get(t.getId());
                        return description == null ? t : SearchResult.found(t, description);
                    }
                }.visit(tree, 0);
            }
        };
    }

    private interface Step {
        void at(Cursor cursor, J tree);
    }

    /**
     * Visits every tree after its children, with a cursor whose path holds only the trees that
     * enclose it.
     */
    private void walk(JavaSourceFile file, Step step) {
        new JavaVisitor<Integer>() {
            private @Nullable Cursor enclosing;

            @Override
            public @Nullable J visit(@Nullable Tree tree, Integer p) {
                if (!(tree instanceof J)) {
                    return super.visit(tree, p);
                }
                Cursor parent = enclosing;
                enclosing = new Cursor(parent, tree);
                try {
                    super.visit(tree, p);
                    step.at(enclosing, (J) tree);
                } finally {
                    enclosing = parent;
                }
                return (J) tree;
            }
        }.visit(file, 0);
    }

    private void spread(J tree) {
        if (tree instanceof J.Parentheses) {
            flow(((J.Parentheses<?>) tree).getTree(), tree);
        } else if (tree instanceof J.TypeCast) {
            flow(((J.TypeCast) tree).getExpression(), tree);
        } else if (tree instanceof J.Ternary) {
            flow(((J.Ternary) tree).getTruePart(), tree);
            flow(((J.Ternary) tree).getFalsePart(), tree);
        } else if (tree instanceof J.Binary) {
            flow(((J.Binary) tree).getLeft(), tree);
            flow(((J.Binary) tree).getRight(), tree);
        } else if (tree instanceof J.NewArray) {
            List<Expression> initializer = ((J.NewArray) tree).getInitializer();
            if (initializer != null) {
                initializer.forEach(element -> flow(element, tree));
            }
        } else if (tree instanceof J.Assignment) {
            J.Assignment assignment = (J.Assignment) tree;
            flow(assignment.getAssignment(), tree);
            taintVariable(variableOf(assignment.getVariable()), tainted.get(assignment.getAssignment()));
        } else if (tree instanceof J.MethodInvocation) {
            J.MethodInvocation method = (J.MethodInvocation) tree;
            JavaType.Variable receiver = null;
            if (method.getSelect() != null) {
                flow(method.getSelect(), tree);
                receiver = variableOf(method.getSelect());
            }
            for (Expression argument : method.getArguments()) {
                flow(argument, tree);
                taintVariable(receiver, tainted.get(argument));
            }
        } else if (tree instanceof J.NewClass) {
            ((J.NewClass) tree).getArguments().forEach(argument -> flow(argument, tree));
        } else if (tree instanceof J.VariableDeclarations.NamedVariable) {
            J.VariableDeclarations.NamedVariable variable = (J.VariableDeclarations.NamedVariable) tree;
            if (variable.getInitializer() != null) {
                taintVariable(variable.getVariableType(), tainted.get(variable.getInitializer()));
            }
        } else if (tree instanceof J.Identifier || tree instanceof J.FieldAccess) {
            JavaType.Variable variable = variableOf((Expression) tree);
            if (variable != null) {
                taint(tree, variables.get(variable.toString()));
            }
        }
    }

    private static JavaType.@Nullable Variable variableOf(Expression expression) {
        if (expression instanceof J.Identifier) {
            return ((J.Identifier) expression).getFieldType();
        }
        if (expression instanceof J.FieldAccess) {
            return ((J.FieldAccess) expression).getName().getFieldType();
        }
        return null;
    }

    private void flow(J from, J to) {
        taint(to, tainted.get(from));
    }

    private void taint(Tree tree, @Nullable Set<? extends TaintType> types) {
        if (types != null && !types.isEmpty() &&
            tainted.computeIfAbsent(tree, t -> new LinkedHashSet<>()).addAll(types)) {
            changed = true;
        }
    }

    private void taintVariable(JavaType.@Nullable Variable variable, @Nullable Set<TaintType> types) {
        if (variable != null && types != null &&
            variables.computeIfAbsent(variable.toString(), v -> new LinkedHashSet<>()).addAll(types)) {
            changed = true;
        }
    }

    private void askSinks(Cursor cursor, J tree, Map<Tree, Set<TaintType>> found) {
        if (tree instanceof J.MethodInvocation) {
            J.MethodInvocation method = (J.MethodInvocation) tree;
            askSink(cursor, SinkContext.RECEIVER, method.getSelect(), found);
            askArguments(cursor, method.getArguments(), method.getMethodType(), found);
        } else if (tree instanceof J.NewClass) {
            J.NewClass newClass = (J.NewClass) tree;
            askArguments(cursor, newClass.getArguments(), newClass.getConstructorType(), found);
        } else if (tree instanceof J.VariableDeclarations.NamedVariable) {
            askSink(cursor, SinkContext.INITIALIZER,
                    ((J.VariableDeclarations.NamedVariable) tree).getInitializer(), found);
        }
    }

    private void askArguments(Cursor cursor, List<Expression> arguments, JavaType.@Nullable Method type,
                              Map<Tree, Set<TaintType>> found) {
        int lastParameter = type == null ? Integer.MAX_VALUE : type.getParameterTypes().size() - 1;
        boolean varargs = type != null && type.hasFlags(Flag.Varargs);
        for (int i = 0; i < arguments.size(); i++) {
            SinkContext context = SinkContext.argument(i, varargs ? Math.min(i, lastParameter) : i);
            askSink(cursor, context, arguments.get(i), found);
        }
    }

    private void askSink(Cursor cursor, SinkContext context, @Nullable J value,
                         Map<Tree, Set<TaintType>> found) {
        Set<TaintType> types = value == null ? null : tainted.get(value);
        if (types != null) {
            spec.matchSinks(cursor, context, Collections.unmodifiableSet(types)).forEach((tree, reported) ->
                    found.computeIfAbsent(tree, t -> new LinkedHashSet<>()).addAll(reported));
        }
    }
}
