package io.moderne.cryptography;

import io.moderne.cryptography.table.RSAKeyGenParametersTable;

import java.util.List;

import lombok.Getter;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.marker.SearchResult;

/**
 * A plain visitor rather than a taint recipe: it marks every RSAKeyGenParameterSpec construction
 * and records its printed arguments as a table row.
 */
public class FindRSAKeyGenParameters extends Recipe {

    private final RSAKeyGenParametersTable dataTable = new RSAKeyGenParametersTable(this);

    @Getter
    final String displayName = "Find RSA key generation parameters";

    @Getter
    final String description = "Finds RSAKeyGenParameterSpec instantiations and extracts their parameter values into a data table.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new LineCountingVisitor() {
            @Override
            public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                // Calling super first means the argument spaces are counted before the row is
                // written, so the row takes the construction's own newlines off again: for a call
                // starting on line 10 whose arguments end on line 11, the row records 10. Any
                // nested construction in the arguments is recorded first.
                J.NewClass nc = super.visitNewClass(newClass, ctx);

                if (isRSAKeyGenParameterSpec(nc)) {
                    extractParameters(nc, ctx);
                    // Mark the element with SearchResult
                    nc = SearchResult.found(nc);
                }

                return nc;
            }

            private boolean isRSAKeyGenParameterSpec(J.NewClass newClass) {
                JavaType type = newClass.getType();
                if (type instanceof JavaType.FullyQualified) {
                    JavaType.FullyQualified fqType = (JavaType.FullyQualified) type;
                    String typeName = fqType.getFullyQualifiedName();
                    return "java.security.spec.RSAKeyGenParameterSpec".equals(typeName);
                }
                return false;
            }

            private void extractParameters(J.NewClass newClass, ExecutionContext ctx) {
                List<Expression> args = newClass.getArguments();

                // A no-argument construction adds no row but is still marked as found.
                if (args.isEmpty()) {
                    return;
                }

                // RSAKeyGenParameterSpec constructors:
                // - RSAKeyGenParameterSpec(int keysize)
                // - RSAKeyGenParameterSpec(int keysize, BigInteger publicExponent)
                // - RSAKeyGenParameterSpec(int keysize, BigInteger publicExponent, AlgorithmParameterSpec params)

                String keySize = printExpression(args.get(0));
                // Values are source text, not evaluated. For example, (2048,
                // RSAKeyGenParameterSpec.F4) gives keySize "2048", publicExponent
                // "RSAKeyGenParameterSpec.F4" and keyParameters "none".
                String publicExponent = args.size() > 1 ? printExpression(args.get(1)) : "not specified";
                String keyParameters = args.size() > 2 ? printExpression(args.get(2)) : "none";

                // Get the source file path
                // Throws if the visitor runs outside a SourceFile.
                String sourceFile = getCursor().firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();

                dataTable.insertRow(ctx, new RSAKeyGenParametersTable.Row(
                        sourceFile,
                        startLine(newClass),
                        "RSAKeyGenParameterSpec",
                        keySize,
                        publicExponent,
                        keyParameters
                ));
            }

            private String printExpression(Expression expr) {
                // trim drops the argument's leading prefix whitespace and any trailing whitespace.
                return expr.print(getCursor()).trim();
            }
        };
    }
}
