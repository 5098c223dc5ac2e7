/*
 * Offers one static method whose empty body makes a call have no effect.
 */
package unnamed;

public abstract class NoOp {
    public static void performNoOp() {}
}
