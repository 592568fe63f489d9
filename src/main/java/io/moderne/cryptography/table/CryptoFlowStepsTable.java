/*
 * Defines a data table whose rows each describe one cryptographic flow. A row runs from the
 * hardcoded source value and its line, through the recorded path, to the sink operation and its
 * line, and adds a severity and a recommendation. The nested Row is the record type, and the
 * constructor only binds the table's title and description to the recipe passed in.
 */
package io.moderne.cryptography.table;

import io.moderne.cryptography.CryptoFlowType;

import lombok.Value;

import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

public class CryptoFlowStepsTable extends DataTable<CryptoFlowStepsTable.Row> {

    public CryptoFlowStepsTable(Recipe recipe) {
        super(recipe,
              "Cryptographic flow steps",
              "Cryptographic operations and their parameters used to configure cryptography." +
              " Shows complete flow paths from hardcoded sources through intermediate operations to final usage."
        );
    }

    @Value
    public static class Row {
        @Column(displayName = "Source file",
                description = "The source file where the flow starts")
        String sourceFile;

        @Column(displayName = "Flow type",
                description = "The type of cryptographic data that is tainted")
        CryptoFlowType flowType;

        @Column(displayName = "Source value",
                description = "The hardcoded value that initiates the flow")
        String sourceValue;

        /**
         * This is a primitive int, so unlike the String columns it cannot hold null and each row
         * must supply a number.
         */
        @Column(displayName = "Source line",
                description = "The line number where the flow starts")
        int sourceLine;

        @Column(displayName = "Flow path",
                description = "The complete path of crypto operations from source to sink")
        String flowPath;

        @Column(displayName = "Sink operation",
                description = "The final operation that consumes the tainted data")
        String sinkOperation;

        @Column(displayName = "Sink line",
                description = "The line number of the sink operation")
        int sinkLine;

        @Column(displayName = "Severity",
                description = "The security severity of this flow")
        String severity;

        @Column(displayName = "Recommendation",
                description = "Security recommendation for fixing this issue")
        String recommendation;
    }
}
