/*
 * Declares a recipe data table whose rows each describe one SSL or TLS configuration found in a
 * source file; the recipe given to the constructor owns the table, and rows are built through the
 * generated builder.
 */
package io.moderne.cryptography.table;

import lombok.Builder;
import lombok.Value;

import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

public class SslConfiguration extends DataTable<SslConfiguration.Row> {

    public SslConfiguration(Recipe recipe) {
        super(recipe, "Ssl configuration", "Records configuration of Secure Socket Layer (SSL) and Transport Layer Security (TLS).");
    }

    /**
     * Lombok makes each row immutable, with getters, equals and hashCode, and adds a builder for
     * setting columns by name.
     */
    @Value
    @Builder
    public static class Row {
        @Column(displayName = "Source path",
                description = "Path to the source file where the SSL configuration is defined.")
        String sourcePath;

        @Column(displayName = "Protocol",
                description = "Protocol used by SSL to encrypt communications. e.g.: TLS")
        String protocol;

        /**
         * Several protocols share one string, separated by a pipe, as in the description's
         * example.
         */
        @Column(displayName = "Enabled protocols",
                description = "List of protocols enabled for SSL/TLS communication. e.g.: TLSv1.2|TLSv1.3")
        String enabledProtocols;

        @Column(displayName = "Ciphers",
                description = "List of ciphers used for SSL/TLS encryption. e.g.: TLS_AES_128_GCM_SHA256|TLS_AES_256_GCM_SHA384")
        String ciphers;

        @Column(displayName = "SSL bundle", description = "Spring SSL configuration bundle name")
        String sslBundle;
    }
}
