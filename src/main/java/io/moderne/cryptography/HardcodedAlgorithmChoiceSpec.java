/*
 * Flags hard-coded cryptographic algorithm names for taint analysis. matchSource tags a string
 * literal as CryptoFlowType.ALGORITHM when checkLiteral matches it against ALGORITHM_PATTERN.
 * matchSink reports that type again only where it reaches an algorithm-name argument of a JCA
 * getInstance call or of one of the listed constructors. quickReject is a cheap pre-check on a
 * string before the regular expression runs. All matchers are static final fields shared by every
 * instance.
 */
package io.moderne.cryptography;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Cursor;
import org.openrewrite.analysis.java.taint.SinkContext;
import org.openrewrite.analysis.java.taint.TaintType;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.tree.J;

public class HardcodedAlgorithmChoiceSpec extends OptimizedPatternSpec {
    
    /**
     * The pattern is anchored only at the start, so any string that begins with one alternative
     * matches. For example, "AES/GCM/NoPadding" matches through "AES" and "SHA256withRSA" through
     * "SHA256". CASE_INSENSITIVE lets "aes" match too.
     */
    private static final Pattern ALGORITHM_PATTERN = Pattern.compile(
        "^(RSA|DSA|ECDSA|EC|DH|ECDH|" +
        "AES|DES|DESede|3DES|Blowfish|RC4|RC5|IDEA|ChaCha20|" +
        "ARIA|Camellia|" +
        "SHA|SHA-1|SHA1|SHA-224|SHA224|SHA-256|SHA256|SHA-384|SHA384|SHA-512|SHA512|" +
        "MD5|MD2|RIPEMD|HMAC|PBKDF2|Argon2|scrypt|bcrypt|" +
        "SHA1PRNG|DRBG|" +
        "secp256r1|secp384r1|secp521r1|prime256v1|prime192v1|prime239v1|" +
        "X25519|X448|Ed25519|Ed448|" +
        "brainpoolP256r1|brainpoolP384r1|brainpoolP512r1).*$", 
        Pattern.CASE_INSENSITIVE);
    
    /**
     * Held in an array because checkLiteral takes its patterns as an array.
     */
    private static final Pattern[] ALGORITHM_PATTERNS = {ALGORITHM_PATTERN};
    
    private static final MethodMatcher KEY_PAIR_GENERATOR_GET_INSTANCE = 
            new MethodMatcher("java.security.KeyPairGenerator getInstance(String, ..)");
    
    private static final MethodMatcher KEY_GENERATOR_GET_INSTANCE = 
            new MethodMatcher("javax.crypto.KeyGenerator getInstance(String, ..)");
    
    private static final MethodMatcher SECRET_KEY_FACTORY_GET_INSTANCE = 
            new MethodMatcher("javax.crypto.SecretKeyFactory getInstance(String, ..)");
    
    private static final MethodMatcher CIPHER_GET_INSTANCE = 
            new MethodMatcher("javax.crypto.Cipher getInstance(String, ..)");
    
    private static final MethodMatcher SIGNATURE_GET_INSTANCE = 
            new MethodMatcher("java.security.Signature getInstance(String, ..)");
    
    private static final MethodMatcher MESSAGE_DIGEST_GET_INSTANCE = 
            new MethodMatcher("java.security.MessageDigest getInstance(String, ..)");
    
    private static final MethodMatcher MAC_GET_INSTANCE = 
            new MethodMatcher("javax.crypto.Mac getInstance(String, ..)");
    
    private static final MethodMatcher ALGORITHM_PARAMETER_GENERATOR_GET_INSTANCE = 
            new MethodMatcher("java.security.AlgorithmParameterGenerator getInstance(String, ..)");
    
    private static final MethodMatcher ALGORITHM_PARAMETERS_GET_INSTANCE = 
            new MethodMatcher("java.security.AlgorithmParameters getInstance(String, ..)");
    
    private static final MethodMatcher KEY_AGREEMENT_GET_INSTANCE = 
            new MethodMatcher("javax.crypto.KeyAgreement getInstance(String, ..)");
    
    private static final MethodMatcher KEY_FACTORY_GET_INSTANCE = 
            new MethodMatcher("java.security.KeyFactory getInstance(String, ..)");
    
    private static final MethodMatcher SECURE_RANDOM_GET_INSTANCE = 
            new MethodMatcher("java.security.SecureRandom getInstance(String, ..)");
    
    private static final MethodMatcher SECRET_KEY_SPEC = 
            new MethodMatcher("javax.crypto.spec.SecretKeySpec <constructor>(byte[], String)");
    
    private static final MethodMatcher CIPHER_UNWRAP = 
            new MethodMatcher("javax.crypto.Cipher unwrap(byte[], String, int)");
    
    /**
     * For modern EC algorithm identifiers.
     */
    private static final MethodMatcher NAMED_PARAMETER_SPEC = 
            new MethodMatcher("java.security.spec.NamedParameterSpec <constructor>(String)");
    
    /**
     * For legacy EC named curves.
     */
    private static final MethodMatcher EC_GEN_PARAMETER_SPEC = 
            new MethodMatcher("java.security.spec.ECGenParameterSpec <constructor>(String)");
    
    /**
     * These are the sinks matchSink tests at parameter index 0. Each "(String, ..)" signature also
     * covers the overloads that add a provider after the algorithm name. The SecretKeySpec, unwrap
     * and spec-constructor matchers are tested separately, at their own indexes.
     */
    private static final MethodMatcher[] ALGORITHM_SINKS = {
        KEY_PAIR_GENERATOR_GET_INSTANCE,
        KEY_GENERATOR_GET_INSTANCE,
        SECRET_KEY_FACTORY_GET_INSTANCE,
        CIPHER_GET_INSTANCE,
        SIGNATURE_GET_INSTANCE,
        MESSAGE_DIGEST_GET_INSTANCE,
        MAC_GET_INSTANCE,
        ALGORITHM_PARAMETER_GENERATOR_GET_INSTANCE,
        ALGORITHM_PARAMETERS_GET_INSTANCE,
        KEY_AGREEMENT_GET_INSTANCE,
        KEY_FACTORY_GET_INSTANCE,
        SECURE_RANDOM_GET_INSTANCE
    };
    
    /**
     * Returns true when the value cannot match ALGORITHM_PATTERN. For example, null, "A" and "128"
     * (first character '1') are rejected, while "3DES" and "aes" go on to the full pattern.
     */
    @Override
    protected boolean quickReject(@Nullable String value) {
        // The shortest names in the pattern, such as "EC" and "DH", have two characters.
        if (value == null || value.length() < 2) {
            return true;
        }
        
        // Every alternative in the pattern starts with a letter except "3DES", so only other
        // first characters are dropped here. The trailing .* accepts any length.
        char firstChar = value.charAt(0);
        return !Character.isLetter(firstChar) && firstChar != '3';
    }
    
    /**
     * Only literals are tested, so identifiers, concatenations and method results yield an empty
     * set, and a name built at runtime is never a source here.
     */
    @Override
    public Set<? extends TaintType> matchSource(Cursor cursor) {
        if (cursor.getValue() instanceof J.Literal) {
            J.Literal literal = cursor.getValue();
            return checkLiteral(literal, ALGORITHM_PATTERNS, CryptoFlowType.ALGORITHM);
        }
        return Collections.emptySet();
    }
    
    /**
     * Returns ALGORITHM only when that type is already flowing into the cursor's expression and
     * the position is an algorithm-name slot. The first rule that fits returns, and every other
     * case gives an empty set.
     */
    public Set<? extends TaintType> matchSink(Cursor cursor, SinkContext context, Set<? extends TaintType> flowingTypes) {
        if (!flowingTypes.contains(CryptoFlowType.ALGORITHM)) {
            return Collections.emptySet();
        }
        
        if (cursor.getValue() instanceof J.MethodInvocation) {
            J.MethodInvocation method = cursor.getValue();
            
            // Parameter 0 is the algorithm name for every getInstance in ALGORITHM_SINKS, e.g.
            // "AES" in Cipher.getInstance("AES", provider).
            if (context.isParameterIndex(0)) {
                for (MethodMatcher matcher: ALGORITHM_SINKS) {
                    if (matcher.matches(method)) {
                        return Collections.singleton(CryptoFlowType.ALGORITHM);
                    }
                }
            }
            
            // Index 1 is the algorithm string in SecretKeySpec(byte[] key, String algorithm).
            if (context.isParameterIndex(1) && SECRET_KEY_SPEC.matches(method)) {
                return Collections.singleton(CryptoFlowType.ALGORITHM);
            }
            
            // In Cipher.unwrap(byte[], String, int), index 1 names the algorithm of the wrapped
            // key.
            if (context.isParameterIndex(1) && CIPHER_UNWRAP.matches(method)) {
                return Collections.singleton(CryptoFlowType.ALGORITHM);
            }
        } else if (cursor.getValue() instanceof J.NewClass) {
            J.NewClass newClass = cursor.getValue();
            
            // For constructor calls the position is accepted as either a parameter or an argument
            // index. For example, "AES" in new SecretKeySpec(key, "AES") counts as position 1.
            if (context.isParameterIndex(1) || context.isArgumentIndex(1)) {
                if (SECRET_KEY_SPEC.matches(newClass)) {
                    return Collections.singleton(CryptoFlowType.ALGORITHM);
                }
            }
            
            // NamedParameterSpec takes its algorithm or curve name as the only argument.
            if (context.isParameterIndex(0) || context.isArgumentIndex(0)) {
                if (NAMED_PARAMETER_SPEC.matches(newClass)) {
                    return Collections.singleton(CryptoFlowType.ALGORITHM);
                }
            }
            
            // ECGenParameterSpec likewise takes the curve name, e.g. "secp256r1", as its only
            // argument.
            if (context.isParameterIndex(0) || context.isArgumentIndex(0)) {
                if (EC_GEN_PARAMETER_SPEC.matches(newClass)) {
                    return Collections.singleton(CryptoFlowType.ALGORITHM);
                }
            }
        }
        
        return Collections.emptySet();
    }
}
