/*
 * Flags hard-coded algorithm parameters for taint analysis. matchSource marks as
 * CryptoFlowType.ALGORITHM_PARAMETER any literal that looks like a key size, exponent, curve, hash
 * or mask-generation name, and any byte array with an initializer or a literal size of 8, 12 or
 * 16. matchSink reports that type again only when it reaches a chosen argument position of one of
 * the listed constructors. The two methods share no state; they are linked only through the
 * flowing type the taint engine carries from source to sink. Method calls are never sinks here,
 * only constructor calls.
 */
package io.moderne.cryptography;

import java.util.Collections;
import java.util.Set;

import org.openrewrite.Cursor;
import org.openrewrite.analysis.java.taint.SinkContext;
import org.openrewrite.analysis.java.taint.TaintFlowSpec;
import org.openrewrite.analysis.java.taint.TaintType;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;

public class HardcodedAlgorithmParametersSpec implements TaintFlowSpec {
    
    // Matchers for algorithm parameter constructors
    private static final MethodMatcher BIG_INTEGER_STRING_CONSTRUCTOR = 
            new MethodMatcher("java.math.BigInteger <constructor>(String)");
    /**
     * In this overload argument 1 is the radix, e.g. 16 for a hex modulus. matchSink treats only
     * argument 0, the digit text, as a sink.
     */
    private static final MethodMatcher BIG_INTEGER_RADIX_CONSTRUCTOR = 
            new MethodMatcher("java.math.BigInteger <constructor>(String, int)");
    /**
     * The arguments are keysize and publicExponent, and both positions are sinks.
     */
    private static final MethodMatcher RSA_KEY_GEN_PARAM_SPEC = 
            new MethodMatcher("java.security.spec.RSAKeyGenParameterSpec <constructor>(int, java.math.BigInteger)");
    private static final MethodMatcher EC_GEN_PARAM_SPEC = 
            new MethodMatcher("java.security.spec.ECGenParameterSpec <constructor>(String)");
    private static final MethodMatcher DH_PARAM_SPEC = 
            new MethodMatcher("javax.crypto.spec.DHParameterSpec <constructor>(java.math.BigInteger, java.math.BigInteger, ..)");
    private static final MethodMatcher DSA_PARAM_SPEC = 
            new MethodMatcher("java.security.spec.DSAParameterSpec <constructor>(java.math.BigInteger, java.math.BigInteger, java.math.BigInteger)");
    private static final MethodMatcher IV_PARAM_SPEC = 
            new MethodMatcher("javax.crypto.spec.IvParameterSpec <constructor>(byte[])");
    /**
     * The trailing ".." also matches the overload that adds an offset and a length after the byte
     * array.
     */
    private static final MethodMatcher GCM_PARAM_SPEC = 
            new MethodMatcher("javax.crypto.spec.GCMParameterSpec <constructor>(int, byte[], ..)");
    private static final MethodMatcher CHACHA20_PARAM_SPEC = 
            new MethodMatcher("javax.crypto.spec.ChaCha20ParameterSpec <constructor>(byte[], int)");
    private static final MethodMatcher DH_GEN_PARAM_SPEC = 
            new MethodMatcher("javax.crypto.spec.DHGenParameterSpec <constructor>(int, int)");
    private static final MethodMatcher DSA_GEN_PARAM_SPEC = 
            new MethodMatcher("java.security.spec.DSAGenParameterSpec <constructor>(int, int, ..)");
    
    private static final MethodMatcher EC_PARAM_SPEC = 
            new MethodMatcher("java.security.spec.ECParameterSpec <constructor>(java.security.spec.EllipticCurve, java.security.spec.ECPoint, java.math.BigInteger, int)");
    private static final MethodMatcher HMAC_PARAM_SPEC = 
            new MethodMatcher("javax.xml.crypto.dsig.spec.HMACParameterSpec <constructor>(int)");
    private static final MethodMatcher MGF1_PARAM_SPEC = 
            new MethodMatcher("java.security.spec.MGF1ParameterSpec <constructor>(String)");
    private static final MethodMatcher OAEP_PARAM_SPEC = 
            new MethodMatcher("javax.crypto.spec.OAEPParameterSpec <constructor>(String, String, java.security.spec.AlgorithmParameterSpec, javax.crypto.spec.PSource)");
    /**
     * The arguments are mdName, mgfName, mgfSpec, saltLen and trailerField, in that order, which
     * is what the index checks in matchSink rely on.
     */
    private static final MethodMatcher PSS_PARAM_SPEC = 
            new MethodMatcher("java.security.spec.PSSParameterSpec <constructor>(String, String, java.security.spec.AlgorithmParameterSpec, int, int)");
    private static final MethodMatcher PSS_PARAM_SPEC_INT = 
            new MethodMatcher("java.security.spec.PSSParameterSpec <constructor>(int)");
    private static final MethodMatcher RC2_PARAM_SPEC = 
            new MethodMatcher("javax.crypto.spec.RC2ParameterSpec <constructor>(int, ..)");
    private static final MethodMatcher RC5_PARAM_SPEC = 
            new MethodMatcher("javax.crypto.spec.RC5ParameterSpec <constructor>(int, int, int, ..)");
    private static final MethodMatcher RSA_PSS_PARAM_SPEC = 
            new MethodMatcher("javax.xml.crypto.dsig.spec.RSAPSSParameterSpec <constructor>(java.security.spec.PSSParameterSpec)");
    
    /**
     * Classifies a literal or an array creation by its value or shape alone. The surrounding call
     * is not consulted, so "256" is a source wherever it appears.
     */
    public Set<? extends TaintType> matchSource(Cursor cursor) {
        Object value = cursor.getValue();
        
        if (value instanceof J.Literal) {
            J.Literal literal = (J.Literal) value;
            // A null literal has no text or number to classify, and returning early also avoids
            // calling toString or a cast on null below.
            if (literal.getValue() == null) {
                return Collections.emptySet();
            }

            // Check string parameters
            if (literal.getType() == JavaType.Primitive.String) {
                String strValue = literal.getValue().toString();
                
                // Check for numeric values (key sizes)
                if (strValue.matches("^[0-9]+$") || strValue.matches("^0x[0-9a-fA-F]+$")) {
                    return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
                }
                
                // Check for curve names
                if (strValue.matches("(?i)^(secp256r1|secp384r1|secp521r1|prime256v1|P-256|P-384|P-521)$")) {
                    return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
                }
                
                // Check for hash algorithm names
                if (strValue.matches("(?i)^(SHA|SHA-1|SHA1|SHA-224|SHA224|SHA-256|SHA256|SHA-384|SHA384|SHA-512|SHA512|MD5|MD2).*$")) {
                    return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
                }
                
                // Check for mask generation function names
                if (strValue.matches("(?i)^(MGF1|MGF).*$")) {
                    return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
                }
            }
            
            // Check numeric literals for key sizes
            if (literal.getType() == JavaType.Primitive.Int || literal.getType() == JavaType.Primitive.Long) {
                // Number.longValue handles both the Integer and the Long box, so 2048 and 2048L
                // compare the same.
                long numValue = ((Number) literal.getValue()).longValue();
                
                // Common key sizes
                if (numValue == 3 || numValue == 65537 || // RSA public exponents
                    numValue == 128 || numValue == 192 || numValue == 256 || numValue == 512 ||
                    numValue == 768 || numValue == 1024 || numValue == 2048 || numValue == 3072 ||
                    numValue == 4096 ||
                    numValue == 112 || numValue == 160 || numValue == 224 || numValue == 384 ||
                    numValue == 96 || numValue == 104 ||
                    numValue == 20 || numValue == 32 || numValue == 48 || numValue == 64 ||
                    numValue == 40 || numValue == 56 || numValue == 80 ||
                    numValue == 8 || numValue == 16) { // IV/Salt sizes
                    return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
                }
            }
        } else if (value instanceof J.NewArray) {
            J.NewArray newArray = (J.NewArray) value;
            // The type check guards the cast, and only byte[] creations are considered.
            if (newArray.getType() instanceof JavaType.Array) {
                JavaType.Array arrayType = (JavaType.Array) newArray.getType();
                if (arrayType.getElemType() == JavaType.Primitive.Byte) {
                    // Check if it's a hardcoded IV or salt
                    if (newArray.getInitializer() != null && !newArray.getInitializer().isEmpty()) {
                        // Array with initializer - likely hardcoded
                        return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
                    } else if (!newArray.getDimensions().isEmpty()) {
                        // Check for common IV/Salt sizes: 8, 12, 16
                        for (J.ArrayDimension dim : newArray.getDimensions()) {
                            if (dim.getIndex() instanceof J.Literal) {
                                J.Literal sizeLiteral = (J.Literal) dim.getIndex();
                                if (sizeLiteral.getValue() instanceof Integer) {
                                    int size = (Integer) sizeLiteral.getValue();
                                    if (size == 8 || size == 12 || size == 16) {
                                        return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return Collections.emptySet();
    }
    
    /**
     * The first rule whose matcher and argument index both fit returns. Every rule returns the
     * same singleton, so reordering the checks does not change the result.
     */
    public Set<? extends TaintType> matchSink(Cursor cursor, SinkContext context, Set<? extends TaintType> flowingTypes) {
        if (!flowingTypes.contains(CryptoFlowType.ALGORITHM_PARAMETER)) {
            return Collections.emptySet();
        }
        
        if (cursor.getValue() instanceof J.NewClass) {
            J.NewClass newClass = cursor.getValue();
            
            // Argument 0 is the number text, e.g. "65537" in new BigInteger("65537").
            if (BIG_INTEGER_STRING_CONSTRUCTOR.matches(newClass) && context.isArgumentIndex(0)) {
                return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
            }
            
            if (BIG_INTEGER_RADIX_CONSTRUCTOR.matches(newClass) && context.isArgumentIndex(0)) {
                return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
            }
            
            if (RSA_KEY_GEN_PARAM_SPEC.matches(newClass) && 
                (context.isArgumentIndex(0) || context.isArgumentIndex(1))) {
                return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
            }
            
            if (EC_GEN_PARAM_SPEC.matches(newClass) && context.isArgumentIndex(0)) {
                return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
            }
            
            // Only the BigInteger p and g at indexes 0 and 1 are sinks; later arguments of the
            // longer overload are not.
            if (DH_PARAM_SPEC.matches(newClass) && 
                (context.isArgumentIndex(0) || context.isArgumentIndex(1))) {
                return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
            }
            
            // All three BigIntegers, p, q and g, are sinks.
            if (DSA_PARAM_SPEC.matches(newClass) && 
                (context.isArgumentIndex(0) || context.isArgumentIndex(1) || context.isArgumentIndex(2))) {
                return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
            }
            
            if (IV_PARAM_SPEC.matches(newClass) && context.isArgumentIndex(0)) {
                return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
            }
            
            // Index 0 is the tag length and index 1 the IV array. The offset and length of the
            // longer overload are not sinks.
            if (GCM_PARAM_SPEC.matches(newClass) && 
                (context.isArgumentIndex(0) || context.isArgumentIndex(1))) {
                return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
            }
            
            // Both the nonce array and the initial counter are sinks.
            if (CHACHA20_PARAM_SPEC.matches(newClass) && 
                (context.isArgumentIndex(0) || context.isArgumentIndex(1))) {
                return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
            }
            
            if (DH_GEN_PARAM_SPEC.matches(newClass) && 
                (context.isArgumentIndex(0) || context.isArgumentIndex(1))) {
                return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
            }
            
            // Only the first two ints are sinks, even when the longer overload is used.
            if (DSA_GEN_PARAM_SPEC.matches(newClass) && 
                (context.isArgumentIndex(0) || context.isArgumentIndex(1))) {
                return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
            }
            
            // All four constructor arguments are sinks: curve, generator, order and cofactor.
            if (EC_PARAM_SPEC.matches(newClass) && 
                (context.isArgumentIndex(0) || context.isArgumentIndex(1) || 
                 context.isArgumentIndex(2) || context.isArgumentIndex(3))) {
                return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
            }
            
            if (HMAC_PARAM_SPEC.matches(newClass) && context.isArgumentIndex(0)) {
                return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
            }
            
            if (MGF1_PARAM_SPEC.matches(newClass) && context.isArgumentIndex(0)) {
                return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
            }
            
            // Only the digest and MGF names are sinks; the MGF spec and PSource at indexes 2 and 3
            // are not.
            if (OAEP_PARAM_SPEC.matches(newClass) && 
                (context.isArgumentIndex(0) || context.isArgumentIndex(1))) {
                return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
            }
            
            // Index 2, the MGF AlgorithmParameterSpec, is skipped. The names at 0 and 1 and the
            // two ints at 3 and 4 are sinks.
            if (PSS_PARAM_SPEC.matches(newClass) && 
                (context.isArgumentIndex(0) || context.isArgumentIndex(1) || 
                 context.isArgumentIndex(3) || context.isArgumentIndex(4))) {
                return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
            }
            
            if (PSS_PARAM_SPEC_INT.matches(newClass) && context.isArgumentIndex(0)) {
                return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
            }
            
            if (RC2_PARAM_SPEC.matches(newClass) && context.isArgumentIndex(0)) {
                return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
            }
            
            // Version, rounds and word size are sinks; an IV in the longer overload is not.
            if (RC5_PARAM_SPEC.matches(newClass) && 
                (context.isArgumentIndex(0) || context.isArgumentIndex(1) || context.isArgumentIndex(2))) {
                return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
            }
            
            // Here the sink is the PSSParameterSpec object passed as argument 0.
            if (RSA_PSS_PARAM_SPEC.matches(newClass) && context.isArgumentIndex(0)) {
                return Collections.singleton(CryptoFlowType.ALGORITHM_PARAMETER);
            }
        }
        
        // Constructor calls that fit no rule, and every node that is not a constructor call, end
        // here.
        return Collections.emptySet();
    }
}
