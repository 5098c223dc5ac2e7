/*
 * Checked exception that carries a message and, if given, the cause that raised it.
 */
package unnamed;

public class AppException extends Exception {
    public AppException(String message) {
        super(message);
    }

    public AppException(String message, Throwable cause) {
        super(message, cause);
    }
}
