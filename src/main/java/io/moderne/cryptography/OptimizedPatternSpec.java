package io.moderne.cryptography;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Cursor;
import org.openrewrite.analysis.java.taint.TaintFlowSpec;
import org.openrewrite.analysis.java.taint.TaintType;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Base class for taint flow specifications that match string values against patterns.
 */
public abstract class OptimizedPatternSpec implements TaintFlowSpec {

    /**
     * Quick check for null or very short strings.
     */
    protected boolean quickReject(@Nullable String value) {
        // Values shorter than 3 characters never reach a regex. A subclass whose patterns match
        // shorter names, such as "EC", overrides this to reject only what they can never match.
        return value == null || value.length() < 3;
    }

    /**
     * Full match against multiple patterns.
     */
    protected boolean matchesAnyPattern(String value, Pattern... patterns) {
        // matches() requires the whole string to match, unlike containsAnyPattern, which accepts
        // any substring hit through find().
        if (quickReject(value)) {
            return false;
        }
        // The first matching pattern ends the loop. Pattern order affects cost only, not the
        // result.
        for (Pattern pattern : patterns) {
            if (pattern.matcher(value).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Contains match for multiple patterns.
     */
    protected boolean containsAnyPattern(String value, Pattern... patterns) {
        if (quickReject(value)) {
            return false;
        }
        for (Pattern pattern : patterns) {
            if (pattern.matcher(value).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Helper for checking literal values against patterns.
     */
    protected Set<? extends TaintType> checkLiteral(J.Literal literal, Pattern[] patterns, TaintType taintType) {
        if (literal.getValue() != null && literal.getType() == JavaType.Primitive.String) {
            String value = literal.getValue().toString();
            if (matchesAnyPattern(value, patterns)) {
                return Collections.singleton(taintType);
            }
        }
        return Collections.emptySet();
    }

    /**
     * Helper for checking string array literals against patterns.
     */
    protected Set<? extends TaintType> checkStringArray(J.NewArray newArray, Pattern[] patterns, TaintType taintType) {
        if (newArray.getType() instanceof JavaType.Array) {
            JavaType.Array arrayType = (JavaType.Array) newArray.getType();
            // An array created by size alone, such as new String[3], has no initializer and yields
            // nothing. So does an array whose element type is not String.
            if (TypeUtils.isString(arrayType.getElemType()) && newArray.getInitializer() != null) {
                for (J element : newArray.getInitializer()) {
                    // Non-literal elements such as variables and calls are skipped. One matching
                    // element taints the whole array.
                    if (element instanceof J.Literal) {
                        J.Literal lit = (J.Literal) element;
                        if (lit.getValue() != null) {
                            String val = lit.getValue().toString();
                            if (matchesAnyPattern(val, patterns)) {
                                return Collections.singleton(taintType);
                            }
                        }
                    }
                }
            }
        }
        return Collections.emptySet();
    }

    @Override
    public Set<? extends TaintType> matchSource(Cursor cursor) {
        // No sources by default. Subclasses override this with their own matching.
        return Collections.emptySet();
    }
}
