/*
 * Gives a single static call, fail, that throws an AssertionError whenever it runs, ending the
 * branch it sits in.
 */
package support.check;

/**
 * Marks a branch that must never be reached.
 */
public final class Unreachable {

    private Unreachable() {
    }

    /** Always throws. */
    public static void fail() {
        throw new AssertionError("unreachable");
    }
}
