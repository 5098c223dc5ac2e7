package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Getters return the live collections themselves, not copies.
 */
class MailBox {
  private List mails = new ArrayList();
  private HashMap index = new HashMap();

  public List getMails() { return mails; }
  public HashMap getIndex() { return index; }
}
