/*
 * Application exception with a message and an optional detail string; only the two-string
 * constructor sets the detail.
 */
package unnamed;

public class ServiceException extends AppException {
    private String detail;
    public ServiceException(String detailMessage) {
        super(detailMessage);
    }

    public ServiceException(String detailMessage, String detail) {
        super(detailMessage);
        this.detail = detail;
    }

    public ServiceException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
