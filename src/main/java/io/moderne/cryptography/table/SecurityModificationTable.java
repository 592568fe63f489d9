/*
 * Defines a data table of Security class method calls that change provider or property
 * configuration, with one row per call giving the file, line, method name, arguments and enclosing
 * context. The constructor only binds the title and description to the given recipe.
 */
package io.moderne.cryptography.table;

import lombok.Value;

import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

public class SecurityModificationTable extends DataTable<SecurityModificationTable.Row> {

    public SecurityModificationTable(Recipe recipe) {
        super(recipe,
              "Security modifications",
              "Security class method invocations that modify the Java security configuration " +
              "including provider management and property settings."
        );
    }

    @Value
    public static class Row {
        @Column(displayName = "Source file",
                description = "The source file containing the Security modification")
        String sourceFile;

        @Column(displayName = "Line number",
                description = "The line number where the Security method is called")
        int lineNumber;

        @Column(displayName = "Method name",
                description = "The Security method being called (e.g., removeProvider, addProvider, insertProviderAt)")
        String methodName;

        @Column(displayName = "Arguments",
                description = "The arguments passed to the Security method")
        String arguments;

        @Column(displayName = "Context",
                description = "The context in which the Security modification occurs (e.g., method name, class name)")
        String context;
    }
}
