/*
 * Defines a mutable int value with a setter and a getter.
 */
package unnamed;

public interface IntHolder {
	public void setValue(int value);
	public int getValue();
}
