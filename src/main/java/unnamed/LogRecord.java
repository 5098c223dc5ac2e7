/*
 * Private fields with getter and setter pairs, which Realm stores. isUploaded has a setter but no
 * getter, and nothing here checks any value. Because the timestamp text is fixed-width UTC,
 * sorting those strings sorts the records by time.
 */
package unnamed;

import io.realm.RealmObject;

/**
 * Realm-stored log line kept when sending it to the server failed, for a later upload. It has no primary key;
 * the timestamp is UTC text (yyyy-MM-dd'T'HH:mm:ss'Z').
 */
public class LogRecord extends RealmObject {
    private String userId;
    private String deviceId;
    private String severity;
    private String text;
    private String timestamp;
    /**
     * Starts false when a record is created.
     */
    private boolean isUploaded;

    public LogRecord() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setUploaded(boolean uploaded) {
        this.isUploaded = uploaded;
    }
}
