/*
 * Each test turns hand-written XML into a UTF-8 stream with xml(), hands it to a fresh parser and
 * asserts what comes back. That is the value or object built, null when the expected element is
 * missing, and an XmlPullParserException for a wrong root or text that is not a number. The
 * contact test first sets a field on the shared FilterState instance so it can show what the
 * parser leaves alone. XmlTextExtractor differs from the parsers: it takes a String and answers
 * null rather than throwing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

/** The rules by which the server's XML answers are read. */
@RunWith(RobolectricTestRunner.class)
public class ServerAnswerParsersTest {

  /**
   * Wraps the text as UTF-8 bytes in an in-memory stream, the form every parser's parse() takes.
   */
  private static InputStream xml(String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void healthSkipsOtherChildrenAndNeedsItsRoot() throws Exception {
    // The nested <info>/<deep> subtree comes before <health>, so this checks that an unknown
    // element is skipped as a whole, children included, before the wanted one is read.
    assertEquals("unhealthy", new HealthXmlParser().parse(
        xml("<devhealth><info><deep>x</deep></info><health>unhealthy</health></devhealth>")));
    // A correct root with no <health> child gives null, not an empty string.
    assertNull(new HealthXmlParser().parse(xml("<devhealth/>")));
    try {
      new HealthXmlParser().parse(xml("<health>healthy</health>"));
      // This AssertionError is not caught by the XmlPullParserException catch below, so reaching
      // it fails the test.
      throw new AssertionError("wrong root accepted");
    } catch (XmlPullParserException expected) {
    }
  }

  @Test
  public void mailboxIsNewestFirstAndMapsItsFields() throws Exception {
    // The mail delivered earlier comes first in the answer, and an unknown <junk> element with a
    // child sits between the two, so the asserts check both skipping and that the later-delivered
    // mail ends up first.
    List<?> mails = new MailboxParser().parse(xml("<mailbox>"
        + "<mail><guid>a</guid><subject>Old</subject><delivered>2024-05-01T10:00:00.000Z</delivered></mail>"
        + "<junk><x/></junk>"
        + "<mail><guid>b</guid><subject>New</subject><delivered>2024-06-01T10:00:00.000Z</delivered></mail>"
        + "</mailbox>"));
    assertEquals(2, mails.size());
    // The list is typed List<?>, so the element is cast; guid comes back through getLabel() and
    // subject through getDescription().
    ShareItemInfo first = (ShareItemInfo) mails.get(0);
    assertEquals("b", first.getLabel());
    assertEquals("New", first.getDescription());
  }

  @Test
  public void contactFillsTheSharedStateAndKeepsAbsentFields() throws Exception {
    // FilterState is shared; language is set before parsing so the test can see that a field
    // absent from the answer keeps its earlier value.
    FilterState state = FilterState.getInstance();
    state.language = "da";
    FilterState parsed = new ContactParser().parse(xml(
        "<contact><fullname>Ann Lee</fullname><email>ann@example.org</email><phone></phone></contact>"));
    // Identity, not equality: the parser fills and returns the same shared instance.
    assertTrue(parsed == state);
    assertEquals("Ann Lee", state.fullName);
    assertEquals("ann@example.org", state.email);
    // An empty <phone></phone> gives an empty string, not null.
    assertEquals("", state.phone);
    assertEquals("da", state.language);
  }

  @Test
  public void resourcesTurnOnOnlyTheFlagsThatAreTrue() throws Exception {
    KeepitResources resources = new ResourcesParser().parse(xml("<resources><quota>2048</quota>"
        + "<search>true</search><publiclinks>false</publiclinks><onlinedrives>true</onlinedrives>"
        + "<other>1</other></resources>"));
    // quota is read as a Long, each flag from its element's text, and the unknown <other> is
    // ignored.
    assertEquals(Long.valueOf(2048), resources.quota);
    assertTrue(resources.searchEnabled);
    assertFalse(resources.publicLinksEnabled);
    assertTrue(resources.onlineDrivesEnabled);
    // The answer has no element for visible, so it stays false.
    assertFalse(resources.visible);
    try {
      // A quota that is not a number must surface as XmlPullParserException; any other exception
      // would escape the catch and fail the test.
      new ResourcesParser().parse(xml("<resources><quota>lots</quota></resources>"));
      throw new AssertionError("bad quota accepted");
    } catch (XmlPullParserException expected) {
    }
  }

  @Test
  public void peersNameTheirAccountAndOwnership() throws Exception {
    List<RemoteItem> peers = new PeersParser().parse(xml("<peers>"
        + "<peer><account>u1</account><owner>true</owner></peer>"
        + "<peer><account>u2</account></peer></peers>"));
    assertEquals(2, peers.size());
    // account is returned by getOwnerId(); a peer without an <owner> element is not the owner.
    assertEquals("u1", peers.get(0).getOwnerId());
    assertTrue(peers.get(0).isOwner());
    assertFalse(peers.get(1).isOwner());
  }

  @Test
  public void historyCountIsANumber() throws Exception {
    // The spaces around the number are trimmed before it is read.
    assertEquals(Long.valueOf(7), new HistoryCountParser().parse(xml("<count> 7 </count>")));
    try {
      // An empty count is a parse error, not null or zero.
      new HistoryCountParser().parse(xml("<count></count>"));
      throw new AssertionError("empty count accepted");
    } catch (XmlPullParserException expected) {
    }
  }

  @Test
  public void userIdIsTheFirstTextOfTheAnswer() {
    XmlTextExtractor extractor = new XmlTextExtractor();
    // The XML declaration and the whitespace-only text between tags are passed over, and the first
    // non-blank text, the id, is returned.
    assertEquals("f00d42", extractor.extractText(
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<user>\n  <id>f00d42</id>\n</user>"));
    // An empty element and input that is not XML both give null rather than an exception.
    assertNull(extractor.extractText("<user><id/></user>"));
    assertNull(extractor.extractText("not xml"));
  }
}
