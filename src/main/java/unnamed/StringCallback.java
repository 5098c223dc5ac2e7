/*
 * Single-method callback that takes one String, usable as a lambda target.
 */
package unnamed;

public interface StringCallback {

    void accept(String data);
}
