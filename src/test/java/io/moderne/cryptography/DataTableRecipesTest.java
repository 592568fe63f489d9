package io.moderne.cryptography;

import io.moderne.cryptography.table.InsecureSetProperties;
import io.moderne.cryptography.table.RSAKeyGenParametersTable;
import io.moderne.cryptography.table.SSLSocketParametersTable;
import io.moderne.cryptography.table.SecurityModificationTable;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.openrewrite.test.RewriteTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.openrewrite.java.Assertions.java;

class DataTableRecipesTest implements RewriteTest {

    @Test
    void rsaKeyGenParameters() {
        rewriteRun(
          spec -> spec.recipe(new FindRSAKeyGenParameters())
            .dataTable(RSAKeyGenParametersTable.Row.class, rows -> assertThat(rows).containsExactly(
              new RSAKeyGenParametersTable.Row("A.java", 5, "RSAKeyGenParameterSpec", "2048", "RSAKeyGenParameterSpec.F4", "none"),
              new RSAKeyGenParametersTable.Row("A.java", 7, "RSAKeyGenParameterSpec", "3072", "java.math.BigInteger.valueOf(3)", "null"))),
          java(
            """
              import java.security.spec.RSAKeyGenParameterSpec;

              class A {
                  Object a() {
                      return new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4);
                  }
                  Object b() { return new RSAKeyGenParameterSpec(3072, java.math.BigInteger.valueOf(3), null); }
              }
              """,
            """
              import java.security.spec.RSAKeyGenParameterSpec;

              class A {
                  Object a() {
                      return /*~~>*/new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4);
                  }
                  Object b() { return /*~~>*/new RSAKeyGenParameterSpec(3072, java.math.BigInteger.valueOf(3), null); }
              }
              """
          )
        );
    }

    @Test
    void sslSocketParameters() {
        rewriteRun(
          spec -> spec.recipe(new FindSSLSocketParameters())
            .dataTable(SSLSocketParametersTable.Row.class, rows -> assertThat(rows).containsExactly(
              new SSLSocketParametersTable.Row("A.java", 6, "socket", "setEnabledProtocols", "new String[]{\"TLSv1.2\"}"),
              new SSLSocketParametersTable.Row("A.java", 7, "socket", "setSoTimeout", "1000"))),
          java(
            """
              import javax.net.ssl.SSLSocket;
              import javax.net.ssl.SSLServerSocket;

              class A {
                  void a(SSLSocket socket, SSLServerSocket server) throws Exception {
                      socket.setEnabledProtocols(new String[]{"TLSv1.2"});
                      socket.setSoTimeout(1000);
                      socket.getEnabledProtocols();
                      server.setEnabledProtocols(new String[]{"TLSv1.2"});
                  }
              }
              """,
            """
              import javax.net.ssl.SSLSocket;
              import javax.net.ssl.SSLServerSocket;

              class A {
                  void a(SSLSocket socket, SSLServerSocket server) throws Exception {
                      /*~~>*/socket.setEnabledProtocols(new String[]{"TLSv1.2"});
                      /*~~>*/socket.setSoTimeout(1000);
                      socket.getEnabledProtocols();
                      server.setEnabledProtocols(new String[]{"TLSv1.2"});
                  }
              }
              """
          )
        );
    }

    @Test
    void securityModifications() {
        rewriteRun(
          spec -> spec.recipe(new FindSecurityModifications())
            .dataTable(SecurityModificationTable.Row.class, rows -> assertThat(rows).containsExactly(
              new SecurityModificationTable.Row("A.java", 5, "removeProvider", "\"SunJCE\"", "A (class level)"),
              new SecurityModificationTable.Row("A.java", 9, "setProperty", "\"crypto.policy\", \"unlimited\"", "A.a()"))),
          java(
            """
              import java.security.Security;

              class A {
                  static {
                      Security.removeProvider("SunJCE");
                  }
                  void a() {
                      Security.getProviders();
                      Security.setProperty("crypto.policy", "unlimited");
                  }
              }
              """,
            """
              import java.security.Security;

              class A {
                  static {
                      /*~~>*/Security.removeProvider("SunJCE");
                  }
                  void a() {
                      Security.getProviders();
                      /*~~>*/Security.setProperty("crypto.policy", "unlimited");
                  }
              }
              """
          )
        );
    }

    @Test
    void lineNumbersCountTheLinesOfATextBlock() {
        rewriteRun(
          spec -> spec.recipes(new FindSSLSocketParameters(), new FindSecurityModifications(), new FindRSAKeyGenParameters())
            .dataTable(SSLSocketParametersTable.Row.class, rows ->
              assertThat(rows).extracting(SSLSocketParametersTable.Row::getLineNumber).containsExactly(11))
            .dataTable(SecurityModificationTable.Row.class, rows ->
              assertThat(rows).extracting(SecurityModificationTable.Row::getLineNumber).containsExactly(12))
            .dataTable(RSAKeyGenParametersTable.Row.class, rows ->
              assertThat(rows).extracting(RSAKeyGenParametersTable.Row::getLineNumber).containsExactly(13)),
          java(
            """
              import javax.net.ssl.SSLSocket;
              import java.security.Security;
              import java.security.spec.RSAKeyGenParameterSpec;

              class A {
                  static final String NOTE = \"""
                          first
                          second
                          \""";
                  void setup(SSLSocket socket) {
                      socket.setUseClientMode(true);
                      Security.removeProvider("SunPKCS11");
                      new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4);
                  }
              }
              """,
            """
              import javax.net.ssl.SSLSocket;
              import java.security.Security;
              import java.security.spec.RSAKeyGenParameterSpec;

              class A {
                  static final String NOTE = \"""
                          first
                          second
                          \""";
                  void setup(SSLSocket socket) {
                      /*~~>*/socket.setUseClientMode(true);
                      /*~~>*/Security.removeProvider("SunPKCS11");
                      /*~~>*/new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4);
                  }
              }
              """
          )
        );
    }

    @Test
    void securitySetPropertiesForChosenProperty() {
        rewriteRun(
          spec -> spec.recipe(new FindSecuritySetProperties(List.of("crypto.policy")))
            .dataTable(InsecureSetProperties.Row.class, rows -> assertThat(rows).containsExactly(
              new InsecureSetProperties.Row("A.java", "String name = \"crypto.policy\"", "crypto.policy"),
              new InsecureSetProperties.Row("A.java", "Security.setProperty(\"crypto.policy\", \"limited\")", "crypto.policy"))),
          java(
            """
              import java.security.AccessController;
              import java.security.PrivilegedAction;
              import java.security.Security;

              class A {
                  void a() {
                      String name = "crypto.policy";
                      Security.setProperty(name, "unlimited");
                      Security.setProperty("jdk.tls.disabledAlgorithms", "");
                      AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                          Security.setProperty("crypto.policy", "limited");
                          return null;
                      });
                  }
              }
              """,
            """
              import java.security.AccessController;
              import java.security.PrivilegedAction;
              import java.security.Security;

              class A {
                  void a() {
                      String name = /*~~>*/"crypto.policy";
                      Security.setProperty(name, "unlimited");
                      Security.setProperty("jdk.tls.disabledAlgorithms", "");
                      AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                          Security.setProperty(/*~~>*/"crypto.policy", "limited");
                          return null;
                      });
                  }
              }
              """
          )
        );
    }

    @Test
    void securitySetPropertiesWithoutPropertiesReportsEveryLiteralName() {
        rewriteRun(
          spec -> spec.recipe(new FindSecuritySetProperties(null)),
          java(
            """
              import java.security.Security;

              class A {
                  void a(String name) {
                      Security.setProperty("jdk.tls.disabledAlgorithms", "");
                      Security.setProperty(name, "");
                  }
              }
              """,
            """
              import java.security.Security;

              class A {
                  void a(String name) {
                      Security.setProperty(/*~~>*/"jdk.tls.disabledAlgorithms", "");
                      Security.setProperty(name, "");
                  }
              }
              """
          )
        );
    }

    @Test
    void securitySetPropertiesLooksUpANameInAnInitializerBlock() {
        rewriteRun(
          spec -> spec.recipe(new FindSecuritySetProperties(null))
            .dataTable(InsecureSetProperties.Row.class, rows -> assertThat(rows).containsExactly(
              new InsecureSetProperties.Row("A.java", "String policy = \"crypto.policy\"", "crypto.policy"))),
          java(
            """
              import java.security.Security;

              class A {
                  static {
                      String policy = "crypto.policy";
                      Security.setProperty(policy, "unlimited");
                  }
              }
              """,
            """
              import java.security.Security;

              class A {
                  static {
                      String policy = /*~~>*/"crypto.policy";
                      Security.setProperty(policy, "unlimited");
                  }
              }
              """
          )
        );
    }
}
