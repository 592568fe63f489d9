/*
 * Defines a data table of SSLSocket setter calls, with one row per call giving the file, line,
 * socket expression, setter name and its parameters. The constructor binds the title and
 * description to the given recipe, and the nested Lombok value type Row fixes the set of columns.
 */
package io.moderne.cryptography.table;

import lombok.Value;

import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

public class SSLSocketParametersTable extends DataTable<SSLSocketParametersTable.Row> {

    public SSLSocketParametersTable(Recipe recipe) {
        super(recipe,
              "SSL socket parameters",
              "SSLSocket setter method invocations and their configured parameters " +
              "including cipher suites, protocols, and other SSL/TLS settings."
        );
    }

    @Value
    public static class Row {
        @Column(displayName = "Source file",
                description = "The source file containing the SSLSocket configuration")
        String sourceFile;

        @Column(displayName = "Line number",
                description = "The line number where the setter method is called")
        int lineNumber;

        @Column(displayName = "Socket variable",
                description = "The variable name or expression representing the SSLSocket")
        String socketVariable;

        @Column(displayName = "Method name",
                description = "The setter method being called (e.g., setEnabledCipherSuites, setEnabledProtocols)")
        String methodName;

        /**
         * All parameters of one call share this single String column, so a call with several
         * arguments is stored as one text value.
         */
        @Column(displayName = "Parameters",
                description = "The parameters passed to the setter method")
        String parameters;
    }
}
