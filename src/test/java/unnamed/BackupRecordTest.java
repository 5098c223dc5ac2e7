/*
 * Checks BackupRecord equality, which decides whether two records of a device's backup history
 * count as the same backup.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** The equality that keeps a device's backup history free of duplicates. */
public class BackupRecordTest {
  /**
   * Device id and date are fixed, so only hash, type and size differ between the records built
   * here.
   */
  private static BackupRecord record(String hash, String type, long size) {
    BackupRecord record = new BackupRecord();
    record.setDeviceId("device-1");
    record.setDate("2024-03-01T10:00:00Z");
    record.setHash(hash);
    record.setType(type);
    record.setSize(size);
    return record;
  }

  @Test
  public void equalOnDeviceDateHashAndTypeWhateverTheSize() {
    BackupRecord completed = record("root-a", null, 10);
    completed.setType(CompletionState.COMPLECTED);
    // Sizes 10 and 99 differ, yet the records are equal, so size plays no part; the assertion also
    // needs COMPLECTED to compare equal to type "c".
    assertEquals(record("root-a", "c", 99), completed);
  }

  @Test
  public void differentHashOrTypeIsAnotherBackup() {
    assertNotEquals(record("root-a", "c", 10), record("root-b", "c", 10));
    // Same hash and date but types "c" and "p" are two backups.
    assertNotEquals(record("root-a", "c", 10), record("root-a", "p", 10));
    // A record not filled in yet is another backup too.
    assertNotEquals(new BackupRecord(), record("root-a", "c", 10));
  }
}
