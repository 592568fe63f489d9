/*
 * Defines a data table of RSAKeyGenParameterSpec instantiations, with one row per instance giving
 * its file, line, object type, key size, public exponent and any extra parameters. The constructor
 * only ties the table's title and description to the given recipe. Row is an immutable Lombok
 * value type whose generated constructor takes the fields in declaration order.
 */
package io.moderne.cryptography.table;

import lombok.Value;

import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

public class RSAKeyGenParametersTable extends DataTable<RSAKeyGenParametersTable.Row> {

    public RSAKeyGenParametersTable(Recipe recipe) {
        super(recipe,
              "RSA key generation parameters",
              "RSAKeyGenParameterSpec instantiations and their configured parameters " +
              "including key size, public exponent, and optional parameters."
        );
    }

    @Value
    public static class Row {
        @Column(displayName = "Source file",
                description = "The source file containing the RSAKeyGenParameterSpec instantiation")
        String sourceFile;

        @Column(displayName = "Line number",
                description = "The line number where the RSAKeyGenParameterSpec is instantiated")
        int lineNumber;

        @Column(displayName = "Object type",
                description = "The type of key generation parameter object (e.g., RSAKeyGenParameterSpec)")
        String objectType;

        /**
         * Key size and public exponent are held as text rather than numbers, unlike the int line
         * number column.
         */
        @Column(displayName = "Key size",
                description = "The RSA key size in bits")
        String keySize;

        @Column(displayName = "Public exponent",
                description = "The public exponent value (e.g., F4, 65537)")
        String publicExponent;

        @Column(displayName = "Key parameters",
                description = "Additional key generation parameters if specified")
        String keyParameters;
    }
}
