package io.moderne.cryptography;

import org.junit.jupiter.api.Test;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class TaintRecipesTest implements RewriteTest {

    @Test
    void hardcodedProtocolChoice() {
        rewriteRun(
          spec -> spec.recipe(new FindHardcodedProtocolChoice()),
          java(
            """
              import javax.net.ssl.SSLContext;
              import javax.net.ssl.SSLSocket;

              class A {
                  void a(SSLSocket socket, String protocolFromConfig) throws Exception {
                      SSLContext.getInstance("TLSv1.2");
                      String protocol = "TLSv1.3";
                      SSLContext.getInstance(protocol);
                      socket.setEnabledProtocols(new String[]{"TLSv1"});
                      SSLContext.getInstance(protocolFromConfig);
                  }
              }
              """,
            """
              import javax.net.ssl.SSLContext;
              import javax.net.ssl.SSLSocket;

              class A {
                  void a(SSLSocket socket, String protocolFromConfig) throws Exception {
                      /*~~(PROTOCOL)~~>*/SSLContext.getInstance("TLSv1.2");
                      String protocol = "TLSv1.3";
                      /*~~(PROTOCOL)~~>*/SSLContext.getInstance(protocol);
                      /*~~(PROTOCOL)~~>*/socket.setEnabledProtocols(new String[]{"TLSv1"});
                      SSLContext.getInstance(protocolFromConfig);
                  }
              }
              """
          )
        );
    }

    @Test
    void programmaticProviderEditing() {
        rewriteRun(
          spec -> spec.recipe(new FindProgrammaticProviderEditing()),
          java(
            """
              import java.security.Provider;
              import java.security.Security;

              class A {
                  static class SomeProvider extends Provider {
                      SomeProvider() { super("Some", "1", "some"); }
                  }
                  void a() {
                      Security.addProvider(new SomeProvider());
                      Provider provider = new SomeProvider();
                      Security.insertProviderAt(provider, 1);
                      Security.removeProvider("SunJCE");
                  }
              }
              """,
            """
              import java.security.Provider;
              import java.security.Security;

              class A {
                  static class SomeProvider extends Provider {
                      SomeProvider() { super("Some", "1", "some"); }
                  }
                  void a() {
                      /*~~(PROVIDER)~~>*/Security.addProvider(new SomeProvider());
                      Provider provider = new SomeProvider();
                      /*~~(PROVIDER)~~>*/Security.insertProviderAt(provider, 1);
                      /*~~(PROVIDER_NAME)~~>*/Security.removeProvider("SunJCE");
                  }
              }
              """
          )
        );
    }

    @Test
    void sslContextSetDefault() {
        rewriteRun(
          spec -> spec.recipe(new FindSSLContextSetDefault()),
          java(
            """
              import javax.net.ssl.SSLContext;

              class A {
                  void a() throws Exception {
                      SSLContext ctx = SSLContext.getInstance("TLS");
                      SSLContext.setDefault(ctx);
                      SSLContext.setDefault(SSLContext.getDefault());
                  }
              }
              """,
            """
              import javax.net.ssl.SSLContext;

              class A {
                  void a() throws Exception {
                      SSLContext ctx = SSLContext.getInstance("TLS");
                      /*~~(SSL_CONTEXT)~~>*/SSLContext.setDefault(ctx);
                      SSLContext.setDefault(SSLContext.getDefault());
                  }
              }
              """
          )
        );
    }

    @Test
    void cryptoVulnerabilitiesPipeline() {
        rewriteRun(
          spec -> spec.recipe(new FindCryptoVulnerabilitiesPipeline()),
          java(
            """
              import javax.crypto.Cipher;
              import javax.crypto.KeyGenerator;
              import javax.crypto.spec.IvParameterSpec;
              import javax.crypto.spec.SecretKeySpec;

              class A {
                  byte[] hardcoded(byte[] key, byte[] data) throws Exception {
                      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
                      return cipher.doFinal(data);
                  }
                  byte[] generated(byte[] data) throws Exception {
                      Cipher other = Cipher.getInstance("AES/CBC/PKCS5Padding");
                      other.init(Cipher.ENCRYPT_MODE, KeyGenerator.getInstance("AES").generateKey(),
                              new IvParameterSpec(new byte[16]));
                      return other.doFinal(data);
                  }
                  byte[] givenIv(SecretKeySpec key, byte[] iv, byte[] data) throws Exception {
                      Cipher given = Cipher.getInstance("AES/CBC/PKCS5Padding");
                      given.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
                      return given.doFinal(data);
                  }
              }
              """,
            """
              import javax.crypto.Cipher;
              import javax.crypto.KeyGenerator;
              import javax.crypto.spec.IvParameterSpec;
              import javax.crypto.spec.SecretKeySpec;

              class A {
                  byte[] hardcoded(byte[] key, byte[] data) throws Exception {
                      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
                      return /*~~(algorithm -> cipherDoFinal)~~>*/cipher.doFinal(data);
                  }
                  byte[] generated(byte[] data) throws Exception {
                      Cipher other = Cipher.getInstance("AES/CBC/PKCS5Padding");
                      other.init(Cipher.ENCRYPT_MODE, KeyGenerator.getInstance("AES").generateKey(),
                              new IvParameterSpec(new byte[16]));
                      return /*~~(algorithmParams -> cipherDoFinal)~~>*/other.doFinal(data);
                  }
                  byte[] givenIv(SecretKeySpec key, byte[] iv, byte[] data) throws Exception {
                      Cipher given = Cipher.getInstance("AES/CBC/PKCS5Padding");
                      given.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
                      return given.doFinal(data);
                  }
              }
              """
          )
        );
    }

    @Test
    void fieldDeclaredAfterItsUse() {
        rewriteRun(
          spec -> spec.recipe(new FindHardcodedProtocolChoice()),
          java(
            """
              import javax.net.ssl.SSLContext;

              class A {
                  SSLContext a() throws Exception {
                      return SSLContext.getInstance(PROTOCOL);
                  }
                  private static final String PROTOCOL = "TLSv1.2";
              }
              """,
            """
              import javax.net.ssl.SSLContext;

              class A {
                  SSLContext a() throws Exception {
                      return /*~~(PROTOCOL)~~>*/SSLContext.getInstance(PROTOCOL);
                  }
                  private static final String PROTOCOL = "TLSv1.2";
              }
              """
          )
        );
    }

    @Test
    void varargsArgumentsPastTheLastParameter() {
        rewriteRun(
          spec -> spec.recipe(new FindHardcodedProtocolChoice()),
          java(
            """
              import java.util.Arrays;
              import javax.net.ssl.SSLSocket;

              class A {
                  void a(SSLSocket socket, String custom) {
                      socket.setEnabledProtocols(Arrays.asList(custom, custom, "TLSv1").toArray(new String[0]));
                  }
              }
              """,
            """
              import java.util.Arrays;
              import javax.net.ssl.SSLSocket;

              class A {
                  void a(SSLSocket socket, String custom) {
                      /*~~(PROTOCOL)~~>*/socket.setEnabledProtocols(Arrays.asList(custom, custom, "TLSv1").toArray(new String[0]));
                  }
              }
              """
          )
        );
    }

    @Test
    void taintReachingAReceiverFlowsToTheCallResult() {
        rewriteRun(
          spec -> spec.recipe(new FindHardcodedProtocolChoice()),
          java(
            """
              import javax.net.ssl.SSLContext;

              class A {
                  void a() throws Exception {
                      String protocol = "tlsv1.2";
                      SSLContext.getInstance(protocol.toUpperCase());
                  }
              }
              """,
            """
              import javax.net.ssl.SSLContext;

              class A {
                  void a() throws Exception {
                      String protocol = "tlsv1.2";
                      /*~~(PROTOCOL)~~>*/SSLContext.getInstance(protocol.toUpperCase());
                  }
              }
              """
          )
        );
    }
}
