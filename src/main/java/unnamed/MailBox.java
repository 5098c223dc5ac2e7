/*
 * Holds a list of BackupMessage objects and a string-to-string property map; the getters return
 * the live collections themselves.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class MailBox {
  private List<BackupMessage> mails = new ArrayList<>();
  private HashMap<String, String> properties = new HashMap<>();

  public List<BackupMessage> getMails() { return mails; }
  public HashMap<String, String> getProperties() { return properties; }
}
