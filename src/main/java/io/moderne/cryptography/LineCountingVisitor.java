package io.moderne.cryptography;

import org.openrewrite.ExecutionContext;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.Comment;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.Space;

/**
 * The line counter that the table recipes share: a running line number that the newlines in
 * whitespace, comments and literals advance, in visit order.
 */
abstract class LineCountingVisitor extends JavaIsoVisitor<ExecutionContext> {
    // A fresh counter is created per visitor. It stays accurate only while visitSpace and
    // visitLiteral see every space and literal in source order.
    private int currentLine = 1;

    @Override
    public Space visitSpace(Space space, Space.Location loc, ExecutionContext ctx) {
        // Track line numbers by counting newlines in whitespace and comments
        currentLine += StringUtils.countOccurrences(space.getWhitespace(), "\n");
        for (Comment comment : space.getComments()) {
            String text = comment.printComment(getCursor());
            currentLine += StringUtils.countOccurrences(text, "\n");
            // Count newlines in the comment suffix too
            String suffix = comment.getSuffix();
            // The suffix holds the whitespace after a comment, which getWhitespace does
            // not include, so skipping it would undercount lines.
            currentLine += StringUtils.countOccurrences(suffix, "\n");
        }
        return space;
    }

    @Override
    public J.Literal visitLiteral(J.Literal literal, ExecutionContext ctx) {
        // A text block holds newlines in its source text, which no space counts.
        if (literal.getValueSource() != null) {
            currentLine += StringUtils.countOccurrences(literal.getValueSource(), "\n");
        }
        return super.visitLiteral(literal, ctx);
    }

    /**
     * The line a tree that has just been visited starts on: the counter stands at its last line,
     * and its own newlines lead back to its first.
     */
    protected int startLine(J tree) {
        return currentLine - StringUtils.countOccurrences(tree.withPrefix(Space.EMPTY).print(getCursor()), "\n");
    }
}
