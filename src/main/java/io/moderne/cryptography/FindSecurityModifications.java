/*
 * Reports calls declared on java.security.Security whose names begin with remove, add, insert or
 * set, marking each and writing one table row with the file path, start line, method name, printed
 * arguments and a label for the enclosing scope. visitMethodInvocation recurses first, then
 * applies isSecurityModificationMethod. On a match, extractParameters prints the arguments and
 * asks getContext for the label, both using the visitor's current cursor, before the call is
 * marked. Line numbers come from startLine on the LineCountingVisitor base.
 */
package io.moderne.cryptography;

import io.moderne.cryptography.table.SecurityModificationTable;

import java.util.List;

import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.marker.SearchResult;

public class FindSecurityModifications extends Recipe {

    /**
     * A single table per recipe object, shared by every visitor getVisitor creates.
     */
    private final SecurityModificationTable dataTable = new SecurityModificationTable(this);

    @Override
    public String getDisplayName() {
        return "Find Security class modifications";
    }

    @Override
    public String getDescription() {
        return "Finds invocations of java.security.Security methods that modify security configuration " +
               "such as removeProvider, addProvider, insertProviderAt, setProperty, and removeProperty.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new LineCountingVisitor() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);

                if (isSecurityModificationMethod(mi)) {
                    extractParameters(mi, ctx);
                    // The marked tree returned by SearchResult.found must replace mi for the mark
                    // to appear in the result.
                    mi = SearchResult.found(mi);
                }

                return mi;
            }

            private boolean isSecurityModificationMethod(J.MethodInvocation method) {
                // Check if the method is from java.security.Security
                if (method.getMethodType() == null) {
                    return false;
                }

                // The declaring type is checked rather than the receiver expression, so a
                // statically imported call written as addProvider(p) is found too.
                if (!TypeUtils.isOfClassType(method.getMethodType().getDeclaringType(),
                        "java.security.Security")) {
                    return false;
                }

                // Check for specific security modification methods
                String name = method.getSimpleName();
                // Prefixes, not exact names, decide the match: addProvider, insertProviderAt,
                // setProperty and removeProvider all pass, while getProperty and getProviders do
                // not.
                return name.startsWith("remove") ||
                       name.startsWith("add") ||
                       name.startsWith("insert") ||
                       name.startsWith("set");
            }

            private void extractParameters(J.MethodInvocation method, ExecutionContext ctx) {
                // Extract method name
                String methodName = method.getSimpleName();

                // Extract parameters as a single comma-separated string
                List<Expression> args = method.getArguments();
                // An empty argument list is written as "none"; otherwise the trimmed printed
                // arguments are joined with ", ", so insertProviderAt(p, 1) gives "p, 1".
                String arguments = args.isEmpty() ? "none" : args.stream()
                        .map(this::printExpression)
                        .reduce((a, b) -> a + ", " + b)
                        .orElse("");

                // Get context
                String context = getContext();

                // Extract source file path from cursor
                String sourceFile = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();

                // Insert row into data table
                dataTable.insertRow(ctx, new SecurityModificationTable.Row(
                        sourceFile,
                        startLine(method),
                        methodName,
                        arguments,
                        context
                ));
            }

            // Builds the label from the nearest enclosing method and class. A call in method init
            // of class Boot gives "Boot.init()", and a call in a static block or field initializer
            // of Boot gives "Boot (class level)".
            private String getContext() {
                // Get the enclosing method and class names
                Cursor cursor = getCursor();
                J.MethodDeclaration method = cursor.firstEnclosing(J.MethodDeclaration.class);
                if (method != null) {
                    String methodName = method.getSimpleName();
                    // The nearest class declaration is taken, so inside a method of a nested class
                    // the inner class's simple name is used.
                    J.ClassDeclaration clazz = cursor.firstEnclosing(J.ClassDeclaration.class);
                    if (clazz != null) {
                        return clazz.getSimpleName() + "." + methodName + "()";
                    }
                    // Reached only when a method declaration has no enclosing class declaration.
                    return methodName + "()";
                }

                // If not in a method, check if we're in a class initializer or static block
                J.ClassDeclaration clazz = cursor.firstEnclosing(J.ClassDeclaration.class);
                if (clazz != null) {
                    return clazz.getSimpleName() + " (class level)";
                }

                // Used when the cursor has neither an enclosing method nor an enclosing class
                // declaration.
                return "unknown";
            }

            private String printExpression(Expression expr) {
                // Printing relies on the cursor sitting at the current invocation; trim removes
                // the prefix whitespace.
                return expr.print(getCursor()).trim();
            }
        };
    }
}
