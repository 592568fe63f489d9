/*
 * Defines a data table of property names set through Security.setProperty(..) calls judged
 * insecure, with one row per finding giving the file, a code snippet and the property. As its
 * column description says, the snippet can be where the value was defined rather than the call
 * itself.
 */
package io.moderne.cryptography.table;

import lombok.Value;

import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

public class InsecureSetProperties extends DataTable<InsecureSetProperties.Row> {

    public InsecureSetProperties(Recipe recipe) {
        super(recipe,
              "Insecure `Security.setProperty(..)` uses.",
              "An itemization of the properties used in such calls"
        );
    }

    @Value
    public static class Row {
        @Column(displayName = "Source file",
                description = "Path to the file where the result was found")
        String sourceFile;

        /**
         * The Java field is named code, while the column is shown to readers as Source code.
         */
        @Column(displayName = "Source code",
                description = "The source code where the insecure property is defined, " +
                              "which may not contain a `Security.setProperty(..)` call directly if " +
                              "the property was defined somewhere and through data flow analysis we've " +
                              "concluded that it is later used in a `Security.setProperty(..)` call.")
        String code;

        @Column(displayName = "Property",
                description = "The property that is set insecurely, e.g. `crypto.policy`.")
        String property;
    }
}
