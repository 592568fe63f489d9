/*
 * Stand-in for the taint-tracking library org.openrewrite.analysis.java.taint, which no package
 * registry serves. It holds only the members that this project calls.
 */
package org.openrewrite.analysis.java.taint;

/**
 * A kind of value that a taint flow carries from its source to its sinks.
 */
public interface TaintType {
}
