package io.moderne.cryptography;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.openrewrite.analysis.java.taint.TaintType;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.tree.J;
import org.openrewrite.test.RewriteTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.openrewrite.java.Assertions.java;

class SpecRecipesTest implements RewriteTest {

    @Test
    void hardcodedAlgorithmChoice() {
        rewriteRun(
          spec -> spec.recipe(new FindHardcodedAlgorithmChoice()),
          java(
            """
              import java.security.KeyPairGenerator;
              import java.security.MessageDigest;
              import javax.crypto.Cipher;
              import javax.crypto.KeyAgreement;

              class A {
                  void a(String nameFromConfig) throws Exception {
                      Cipher.getInstance("AES/GCM/NoPadding");
                      MessageDigest.getInstance("SHA-256");
                      KeyPairGenerator.getInstance("EC");
                      KeyAgreement.getInstance("DH");
                      Cipher.getInstance("3DES");
                      Cipher.getInstance(nameFromConfig);
                      Cipher.getInstance("X");
                  }
              }
              """,
            """
              import java.security.KeyPairGenerator;
              import java.security.MessageDigest;
              import javax.crypto.Cipher;
              import javax.crypto.KeyAgreement;

              class A {
                  void a(String nameFromConfig) throws Exception {
                      /*~~(ALGORITHM)~~>*/Cipher.getInstance("AES/GCM/NoPadding");
                      /*~~(ALGORITHM)~~>*/MessageDigest.getInstance("SHA-256");
                      /*~~(ALGORITHM)~~>*/KeyPairGenerator.getInstance("EC");
                      /*~~(ALGORITHM)~~>*/KeyAgreement.getInstance("DH");
                      /*~~(ALGORITHM)~~>*/Cipher.getInstance("3DES");
                      Cipher.getInstance(nameFromConfig);
                      Cipher.getInstance("X");
                  }
              }
              """
          )
        );
    }

    @Test
    void hardcodedKeyLength() {
        rewriteRun(
          spec -> spec.recipe(new FindHardcodedKeyLength()),
          java(
            """
              import java.security.KeyPairGenerator;
              import javax.crypto.KeyGenerator;
              import javax.crypto.spec.PBEKeySpec;

              class A {
                  void a(KeyPairGenerator kpg, KeyGenerator keyGen, char[] pw, byte[] salt) {
                      kpg.initialize(2048);
                      keyGen.init(256);
                      new PBEKeySpec(pw, salt, 65536, 256);
                      keyGen.init(100);
                  }
              }
              """,
            """
              import java.security.KeyPairGenerator;
              import javax.crypto.KeyGenerator;
              import javax.crypto.spec.PBEKeySpec;

              class A {
                  void a(KeyPairGenerator kpg, KeyGenerator keyGen, char[] pw, byte[] salt) {
                      /*~~(KEY_SIZE)~~>*/kpg.initialize(2048);
                      /*~~(KEY_SIZE)~~>*/keyGen.init(256);
                      /*~~(KEY_SIZE)~~>*/new PBEKeySpec(pw, salt, 65536, 256);
                      keyGen.init(100);
                  }
              }
              """
          )
        );
    }

    @Test
    void hardcodedCertificate() {
        rewriteRun(
          spec -> spec.recipe(new FindHardcodedCertificate()),
          java(
            """
              import java.io.ByteArrayInputStream;
              import java.io.InputStream;
              import java.security.cert.CertificateFactory;

              class A {
                  void a(CertificateFactory cf) throws Exception {
                      String pem = "-----BEGIN CERTIFICATE-----\\nMIIB\\n-----END CERTIFICATE-----";
                      InputStream in = new ByteArrayInputStream(pem.getBytes());
                      cf.generateCertificate(in);
                  }
              }
              """,
            """
              import java.io.ByteArrayInputStream;
              import java.io.InputStream;
              import java.security.cert.CertificateFactory;

              class A {
                  void a(CertificateFactory cf) throws Exception {
                      String pem = "-----BEGIN CERTIFICATE-----\\nMIIB\\n-----END CERTIFICATE-----";
                      InputStream in = /*~~(CERTIFICATE)~~>*/new ByteArrayInputStream(pem.getBytes());
                      /*~~(CERTIFICATE)~~>*/cf.generateCertificate(in);
                  }
              }
              """
          )
        );
    }

    @Test
    void hardcodedPrivateKey() {
        rewriteRun(
          spec -> spec.recipe(new FindHardcodedPrivateKey()),
          java(
            """
              import java.security.KeyFactory;
              import java.security.spec.PKCS8EncodedKeySpec;
              import java.util.Base64;

              class A {
                  void a(KeyFactory kf) throws Exception {
                      String pem = "-----BEGIN PRIVATE KEY-----MIIE-----END PRIVATE KEY-----";
                      PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem));
                      kf.generatePrivate(spec);
                  }
              }
              """,
            """
              import java.security.KeyFactory;
              import java.security.spec.PKCS8EncodedKeySpec;
              import java.util.Base64;

              class A {
                  void a(KeyFactory kf) throws Exception {
                      String pem = "-----BEGIN PRIVATE KEY-----MIIE-----END PRIVATE KEY-----";
                      PKCS8EncodedKeySpec spec = /*~~(PRIVATE_KEY)~~>*/new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem));
                      /*~~(PRIVATE_KEY)~~>*/kf.generatePrivate(spec);
                  }
              }
              """
          )
        );
    }

    @Test
    void hardcodedCiphersuiteChoice() {
        rewriteRun(
          spec -> spec.recipe(new FindHardcodedCiphersuiteChoice()),
          java(
            """
              import javax.net.ssl.SSLSocket;

              class A {
                  void a(SSLSocket socket, String[] suites) {
                      socket.setEnabledCipherSuites(new String[]{"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"});
                      socket.setEnabledCipherSuites(suites);
                  }
              }
              """,
            """
              import javax.net.ssl.SSLSocket;

              class A {
                  void a(SSLSocket socket, String[] suites) {
                      /*~~(CIPHER_SUITE)~~>*/socket.setEnabledCipherSuites(new String[]{"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"});
                      socket.setEnabledCipherSuites(suites);
                  }
              }
              """
          )
        );
    }

    @Test
    void hardcodedProviderName() {
        rewriteRun(
          spec -> spec.recipe(new FindHardcodedProviderName()),
          java(
            """
              import javax.crypto.Cipher;

              class A {
                  void a() throws Exception {
                      Cipher.getInstance("AES", "BC");
                      Cipher.getInstance("AES");
                  }
              }
              """,
            """
              import javax.crypto.Cipher;

              class A {
                  void a() throws Exception {
                      /*~~(CRYPTO_PROVIDER)~~>*/Cipher.getInstance("AES", "BC");
                      Cipher.getInstance("AES");
                  }
              }
              """
          )
        );
    }

    @Test
    void directSSLConfigurationEditing() {
        rewriteRun(
          spec -> spec.recipe(new FindDirectSSLConfigurationEditing()),
          java(
            """
              import javax.net.ssl.SSLParameters;
              import javax.net.ssl.SSLSocket;

              class A {
                  void a(SSLSocket socket) {
                      socket.setEnabledProtocols(new String[]{"TLSv1.2"});
                      SSLParameters params = new SSLParameters();
                      params.setProtocols(new String[]{"TLSv1.3"});
                      socket.setSSLParameters(params);
                  }
              }
              """,
            """
              import javax.net.ssl.SSLParameters;
              import javax.net.ssl.SSLSocket;

              class A {
                  void a(SSLSocket socket) {
                      /*~~(SSL_CONFIGURATION)~~>*/socket.setEnabledProtocols(new String[]{"TLSv1.2"});
                      SSLParameters params = new SSLParameters();
                      /*~~(SSL_CONFIGURATION)~~>*/params.setProtocols(new String[]{"TLSv1.3"});
                      /*~~(SSL_CONFIGURATION)~~>*/socket.setSSLParameters(params);
                  }
              }
              """
          )
        );
    }

    @Test
    void hardcodedAlgorithmToField() {
        rewriteRun(
          spec -> spec.recipe(new FindHardcodedAlgorithmToField()),
          java(
            """
              class A {
                  private static final String TRANSFORM = "AES/CBC/PKCS5Padding";
                  private final String CIPHER = "AES";
                  private static final String NAME = "AES";
              }
              """,
            """
              class A {
                  private static final String /*~~(ALGORITHM)~~>*/TRANSFORM = "AES/CBC/PKCS5Padding";
                  private final String CIPHER = "AES";
                  private static final String NAME = "AES";
              }
              """
          )
        );
    }

    @Test
    void inlineAlgorithm() {
        rewriteRun(
          spec -> spec.recipe(new FindInlineAlgorithm()),
          java(
            """
              import javax.crypto.spec.SecretKeySpec;

              class A {
                  void a(byte[] key) {
                      new SecretKeySpec(key, "AES");
                      String alg = "AES";
                      new SecretKeySpec(key, alg);
                  }
              }
              """,
            """
              import javax.crypto.spec.SecretKeySpec;

              class A {
                  void a(byte[] key) {
                      /*~~(ALGORITHM)~~>*/new SecretKeySpec(key, "AES");
                      String alg = "AES";
                      new SecretKeySpec(key, alg);
                  }
              }
              """
          )
        );
    }

    @Test
    void inlineAlgorithmIsASourceBehindAnArgumentsPadding() {
        // A visitor's cursor holds the argument's padding between the literal and the call.
        J.CompilationUnit cu = (J.CompilationUnit) JavaParser.fromJavaVersion().build()
          .parse("class A { Object a(byte[] key) { return new javax.crypto.spec.SecretKeySpec(key, (\"AES\")); } }")
          .findFirst().orElseThrow();
        List<Set<? extends TaintType>> found = new ArrayList<>();
        new JavaIsoVisitor<Integer>() {
            @Override
            public J.Literal visitLiteral(J.Literal literal, Integer p) {
                found.add(new InlineAlgorithmSpec().matchSource(getCursor()));
                return literal;
            }
        }.visit(cu, 0);
        assertEquals(List.of(Set.of(CryptoFlowType.ALGORITHM)), found);
    }
}
