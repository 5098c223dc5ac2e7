package unnamed;

import static org.junit.Assert.assertEquals;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmStandIn;
import io.realm.RealmResults;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;
import org.junit.Before;
import org.junit.Test;

/** The stored models' keys and queried field names that the favourite and log upload jobs rest on. */
public class RealmModelsTest {
  private final RealmConfiguration config = new RealmConfiguration.Builder().name("models-test.realm").build();

  @Before
  public void emptyStores() {
    RealmStandIn.resetAll();
  }

  @Test(expected = RealmPrimaryKeyConstraintException.class)
  public void aFavouriteLabelIsStoredOnce() {
    try (Realm realm = Realm.getInstance(config)) {
      realm.executeTransaction(r -> r.createObject(Favourite.class, "label-1").setPath("/a"));
      realm.executeTransaction(r -> r.createObject(Favourite.class, "label-1"));
    }
  }

  @Test
  public void uploadedLogRecordsAreNoLongerPending() {
    try (Realm realm = Realm.getInstance(config)) {
      realm.executeTransaction(r -> {
        r.createObject(LogRecord.class).setText("sent");
        r.createObject(LogRecord.class).setText("kept");
        r.where(LogRecord.class).equalTo("text", "sent").findFirst().setUploaded(true);
      });
      RealmResults<LogRecord> pending = realm.where(LogRecord.class).equalTo("isUploaded", false).findAll();
      assertEquals(1, pending.size());
      assertEquals("kept", pending.get(0).getText());
    }
  }
}
