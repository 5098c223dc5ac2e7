/*
 * Asserts which URLs UrlUtils.isServiceHostUrl accepts: the service host and hosts under it. A
 * look-alike suffix, a prefix glued to the name and a host in other letter case are all refused,
 * and a string that is not a URL throws MalformedURLException.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.MalformedURLException;
import org.junit.Test;

/** The service-host check that the single-sign-on page relies on before it reads a token. */
public class UrlUtilsTest {
  @Test
  public void acceptsTheServiceHostAndItsSubdomainsOnly() {
    assertTrue(UrlUtils.isServiceHostUrl("https://vaultapp.example/login"));
    assertTrue(UrlUtils.isServiceHostUrl("https://sso.eu-1.vaultapp.example/saml?x=1"));
    assertFalse(UrlUtils.isServiceHostUrl("https://vaultapp.example.evil.test/"));
    assertFalse(UrlUtils.isServiceHostUrl("https://evilvaultapp.example/"));
    assertFalse(UrlUtils.isServiceHostUrl("https://SSO.VaultApp.example/"));
  }

  @Test(expected = MalformedURLException.class)
  public void unparsableUrlThrows() throws Exception {
    UrlUtils.isServiceHostUrl("not a url");
  }
}
