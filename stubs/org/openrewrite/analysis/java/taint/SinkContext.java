/*
 * Stand-in for the taint-tracking library org.openrewrite.analysis.java.taint, which no package
 * registry serves. It holds only the members that this project calls.
 */
package org.openrewrite.analysis.java.taint;

/**
 * Where a tainted value reaches a call: as its receiver, or as argument i, which binds to
 * parameter i (in a varargs call every argument from the last parameter on binds to the last
 * parameter). At a variable's initializer neither applies.
 */
public final class SinkContext {
    static final SinkContext INITIALIZER = new SinkContext(false, -1, -1);
    static final SinkContext RECEIVER = new SinkContext(true, -1, -1);

    private final boolean receiver;
    private final int argumentIndex;
    private final int parameterIndex;

    private SinkContext(boolean receiver, int argumentIndex, int parameterIndex) {
        this.receiver = receiver;
        this.argumentIndex = argumentIndex;
        this.parameterIndex = parameterIndex;
    }

    static SinkContext argument(int argumentIndex, int parameterIndex) {
        return new SinkContext(false, argumentIndex, parameterIndex);
    }

    public boolean isReceiver() {
        return receiver;
    }

    public boolean isArgumentIndex(int index) {
        return argumentIndex >= 0 && argumentIndex == index;
    }

    public boolean isParameterIndex(int index) {
        return parameterIndex >= 0 && parameterIndex == index;
    }
}
