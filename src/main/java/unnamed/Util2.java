/*
 * Declares a static init method whose body is empty.
 */
package unnamed;

public abstract class Util2 {

    public static void init() {
    }
}
