/*
 * Searches Java sources for setter-style calls made on an SSLSocket receiver, marks each call as a
 * search result and writes one data-table row per call. The visitor extends LineCountingVisitor,
 * whose startLine supplies the row's line number. visitMethodInvocation first recurses, then
 * filters with isSSLSocketSetterMethod; on a match it hands the call to extractParameters and only
 * then marks it. Every visitor this recipe returns writes into the same table field.
 */
package io.moderne.cryptography;

import io.moderne.cryptography.table.SSLSocketParametersTable;

import java.util.List;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.marker.SearchResult;

public class FindSSLSocketParameters extends Recipe {

    /**
     * One table instance per recipe object; rows from every visited source file go into it through
     * insertRow with the execution context.
     */
    private final SSLSocketParametersTable dataTable = new SSLSocketParametersTable(this);

    @Override
    public String getDisplayName() {
        return "Find SSL socket configuration parameters";
    }

    @Override
    public String getDescription() {
        return "Finds SSLSocket setter method invocations and extracts their parameter values into a data table.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new LineCountingVisitor() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                // Super runs first, so nested calls are recorded before the outer one. The line
                // recorded is the one the call starts on, even where its arguments span several.
                J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);

                if (isSSLSocketSetterMethod(mi)) {
                    extractParameters(mi, ctx);
                    // SearchResult.found returns a new marked tree rather than changing mi, which
                    // is why its result is reassigned and returned.
                    mi = SearchResult.found(mi);
                }

                return mi;
            }

            private boolean isSSLSocketSetterMethod(J.MethodInvocation method) {
                // Filter 1: Method name starts with "set"
                String methodName = method.getSimpleName();
                // For example, setEnabledProtocols and setSoTimeout pass this test, while
                // startHandshake does not.
                if (!methodName.startsWith("set")) {
                    return false;
                }

                // Filter 2: Scope is of javax.net.ssl.SSLSocket
                Expression select = method.getSelect();
                // An unqualified call with no receiver expression, such as setSoTimeout(0) written
                // inside an SSLSocket subclass, has no select and is never recorded.
                if (select == null) {
                    return false;
                }

                // asFullyQualified yields null when the receiver's type is not a class type, for
                // example when it is unresolved, and that case falls through to false.
                JavaType.FullyQualified fqType = TypeUtils.asFullyQualified(select.getType());
                if (fqType != null) {
                    return TypeUtils.isOfClassType(fqType, "javax.net.ssl.SSLSocket");
                }

                return false;
            }

            private void extractParameters(J.MethodInvocation method, ExecutionContext ctx) {
                // Extract socket variable
                Expression select = method.getSelect();
                // The empty-string branch is not reached through visitMethodInvocation, because
                // isSSLSocketSetterMethod already required a non-null select.
                String socketVariable = select == null ? "" : printExpression(select);

                // Extract method name
                String methodName = method.getSimpleName();

                // Extract parameters as a single comma-separated string
                List<Expression> args = method.getArguments();
                // Each argument's printed source is trimmed and joined with ", ", so
                // setSoTimeout(5000) records "5000".
                String parameters = args.stream()
                        .map(this::printExpression)
                        .reduce((a, b) -> a + ", " + b)
                        .orElse("");

                // Extract source file path from cursor
                String sourceFile = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();

                // Insert row into data table
                dataTable.insertRow(ctx, new SSLSocketParametersTable.Row(
                        sourceFile,
                        startLine(method),
                        socketVariable,
                        methodName,
                        parameters
                ));
            }

            // Printing uses the visitor's current cursor, positioned at the invocation being
            // visited, and trim drops the whitespace the tree keeps as prefix.
            private String printExpression(Expression expr) {
                return expr.print(getCursor()).trim();
            }
        };
    }
}
