/*
 * Lists the crypto-specific taint kinds that specs attach to sources and compare at sinks; the
 * constants carry no fields or methods of their own.
 */
package io.moderne.cryptography;

import org.openrewrite.analysis.java.taint.TaintType;

/**
 * Crypto-specific taint types for vulnerability detection
 */
public enum CryptoFlowType implements TaintType {
    ALGORITHM,
    KEY_MATERIAL,
    PRIVATE_KEY,
    KEY_SIZE,
    IV_NONCE,
    RANDOM_SEED,
    PROTOCOL,
    CIPHER_SUITE,
    CERTIFICATE,
    PARAMETER,
    CRYPTO_PROVIDER,
    ALGORITHM_PARAMETER,
    SSL_CONTEXT,
    PROVIDER,
    PROVIDER_NAME,
    SSL_CONFIGURATION
}
