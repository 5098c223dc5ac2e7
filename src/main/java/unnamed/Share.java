/*
 * Realm-persisted public link record with a guid primary key, the link's settings and an optional
 * linked MailItem; equality compares guids ignoring case.
 */
package unnamed;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Share extends RealmObject {

  /**
   * Primary key, also used by the context menu to look the share up and to delete it locally.
   */
  @PrimaryKey
  private String guid;
  private String expires;
  private String created;
  private MailItem item;
  private String title;
  private String password;
  private String deviceId;
  private String snapshotHash;
  private String path;

  public Share() {
  }

  @Override
  public boolean equals(Object o) {
    if (getClass() != o.getClass())
      return false;
    Share other = (Share) o;
    // Two shares with null guids are equal only when they are the same instance. Example: guids
    // ABC and abc compare equal.
    return this == other || (getGuid() != null && other.getGuid() != null && getGuid().equalsIgnoreCase
      (other.getGuid()));
  }

  public String getCreated() {
    return created;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public String getExpires() {
    return expires;
  }

  public String getGuid() {
    return guid;
  }

  public MailItem getItem() {
    return item;
  }

  public String getPassword() {
    return password;
  }

  public String getPath() {
    return path;
  }

  public String getSnapshotHash() {
    return snapshotHash;
  }

  public String getTitle() {
    return title;
  }

  @Override
  public int hashCode() {
    // A null or empty guid hashes to 0.
    if (getGuid() != null && getGuid().length() != 0) {
      return getGuid().hashCode();
    }
    return 0;
  }

  public boolean isProtected() {
    // Any non-null password counts, even an empty one.
    return password != null;
  }


  public boolean isValidShare() {
    // Without a linked item, the context menu offers only deletion.
    return getItem() !=null;
  }

  public void setCreated(String created) {
    this.created = created;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public void setExpires(String expires) {
    this.expires = expires;
  }

  public void setGuid(String guid) {
    this.guid = guid;
  }

  public void setItem(MailItem item) {
    this.item = item;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public void setSnapshotHash(String snapshotHash) {
    this.snapshotHash = snapshotHash;
  }

  public void setTitle(String title) {
    this.title = title;
  }
}
