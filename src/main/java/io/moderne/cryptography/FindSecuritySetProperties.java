/*
 * Finds Security.setProperty(String, String) calls whose property name comes from a string
 * literal. The literal must be in the wanted list, or any string literal counts when properties is
 * null; each such literal is marked, and one row is recorded per literal. getVisitor gates the
 * visitor on UsesMethod, so files that never call the method are skipped. visitMethodInvocation
 * inspects the first argument: a literal is checked directly, and a plain identifier triggers a
 * nested visitor over the enclosing method or block that checks literal initializers of same-named
 * variables. Matches are not changed in place; markLiteral queues a follow-up visitor with
 * doAfterVisit that finds the same literal by identity, writes the row and returns it marked.
 */
package io.moderne.cryptography;

import io.moderne.cryptography.table.InsecureSetProperties;

import java.util.List;

import lombok.Data;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Option;
import org.openrewrite.PathUtils;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.marker.SearchResult;

/**
 * Finds {@code Security#setProperty(..)} calls whose property name is one of the given properties
 * (or any property when none are given) and records them in a data table.
 */
@Data
public final class FindSecuritySetProperties extends Recipe {

    transient final InsecureSetProperties insecureSetProperties = new InsecureSetProperties(this);

    /**
     * Null means every String literal matches; an empty list matches nothing, because contains is
     * then always false.
     */
    @Option(displayName = "Properties",
            description = "A list of the properties we want to prevent being set with `Security.setProperty(..)`.",
            example = "crypto.policy",
            required = false)
    @Nullable
    final List<String> properties;

    private final String displayName = "Find `Security.setProperty(..)` calls for certain properties";

    private final String description = "There is a defined set of properties that should not be set using `Security.setProperty(..)` as they can lead to security vulnerabilities.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Matches only the two-String overload; the same matcher drives both the UsesMethod
        // precondition and the per-call check below.
        MethodMatcher setPropertyMatcher = new MethodMatcher("java.security.Security setProperty(String, String)");
        return Preconditions.check(new UsesMethod<>(setPropertyMatcher), new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                // Super is called on return, so a call nested inside another call, for example in a
                // lambda argument, is reached too.
                if (setPropertyMatcher.matches(method) && !method.getArguments().isEmpty()) {
                    Expression firstArg = method.getArguments().get(0);
                    // For example, Security.setProperty("crypto.policy", "unlimited") with
                    // properties ["crypto.policy"] marks "crypto.policy"; a null or non-String
                    // literal value fails the instanceof test and is skipped.
                    if (firstArg instanceof J.Literal) {
                        J.Literal literal = (J.Literal) firstArg;
                        if (literal.getValue() instanceof String &&
                            (properties == null || properties.contains(literal.getValue()))) {
                            markLiteral(literal, ctx);
                        }
                    } else if (firstArg instanceof J.Identifier) {
                        // traverse variable declarations in the enclosing method or block to find the literal
                        J.Identifier identifier = (J.Identifier) firstArg;
                        // Matches by simple name alone within the enclosing method. Any
                        // declaration of that name with a literal initializer counts, and
                        // reassignments are ignored. Outside a method, the enclosing block, such as
                        // an initializer, is searched instead.
                        Tree scope = getCursor().firstEnclosing(J.MethodDeclaration.class);
                        // A call in a field initializer or initializer block has no enclosing
                        // method, so the nearest block is searched, which may be the class body;
                        // firstEnclosingOrThrow throws if there is none.
                        if (scope == null) {
                            scope = getCursor().firstEnclosingOrThrow(J.Block.class);
                        }
                        new JavaIsoVisitor<ExecutionContext>() {
                            @Override
                            public J.VariableDeclarations.NamedVariable visitVariable(J.VariableDeclarations.NamedVariable variable, ExecutionContext ctx) {
                                // For example, String p = "crypto.policy"; followed by
                                // Security.setProperty(p, v) marks that declaration's literal, and
                                // any other variable named p in the same scope with a qualifying
                                // literal is marked as well.
                                if (variable.getSimpleName().equals(identifier.getSimpleName()) &&
                                    variable.getInitializer() instanceof J.Literal) {
                                    J.Literal literal = (J.Literal) variable.getInitializer();
                                    if (literal.getValue() instanceof String &&
                                        (properties == null || properties.contains(literal.getValue()))) {
                                        markLiteral(literal, ctx);
                                    }
                                }
                                // super is not called, so declarations nested inside a variable's
                                // initializer, such as inside a lambda body, are not searched.
                                return variable;
                            }
                        }.visitNonNull(scope, ctx);
                    }
                }
                return super.visitMethodInvocation(method, ctx);
            }

            // The row is written from the queued visitor because only its cursor sits at the
            // literal, which gives access to the literal's enclosing statement and source file.
            final void markLiteral(final J.Literal literal, ExecutionContext ctx) {
                // mark and find for data table
                doAfterVisit(new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.Literal visitLiteral(J.Literal visitedLiteral, ExecutionContext ctx) {
                        // Identity comparison reports only the captured node, not other literals
                        // with the same text.
                        if (visitedLiteral == literal) {
                            // The nearest enclosing Statement, such as the setProperty call or the
                            // variable declaration, is printed as the row's context; if none
                            // exists the nearest Expression is used, and the lookup throws if
                            // there is no Expression either.
                            Tree enclosing = getCursor().firstEnclosing(Statement.class);
                            if (enclosing == null) {
                                enclosing = getCursor().firstEnclosingOrThrow(Expression.class);
                            }
                            // Separators are converted to forward slashes so paths read the same
                            // on every OS; the last column holds the literal's value, for example
                            // crypto.policy.
                            insecureSetProperties.insertRow(ctx, new InsecureSetProperties.Row(
                                    PathUtils.separatorsToUnix(getCursor()
                                            .firstEnclosingOrThrow(SourceFile.class)
                                            .getSourcePath().toString()),
                                    enclosing.printTrimmed(getCursor()),
                                    literal.getValue().toString()));
                            // Returning the marked literal puts the finding into the visited tree
                            // in place of the original node.
                            return SearchResult.found(visitedLiteral);
                        }
                        return visitedLiteral;
                    }
                });
            }
        });
    }
}
