/*
 * Marks a backup or restore failure on the device side; the constructors only pass the message and
 * cause on to AppException.
 */
package unnamed;

/**
 * A backup or restore step that failed on the device side (a provider refused a row, a file could
 * not be parsed). Not an IOException, so callers can tell the two apart.
 */
public class BackupException extends AppException {
    public BackupException(String message) {
        super(message);
    }

    public BackupException(String message, Throwable cause) {
        super(message, cause);
    }
}
