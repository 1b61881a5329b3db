/*
 * Robolectric unit tests for three helpers: reading and formatting a raw error template, parsing
 * an app config whose ccl domains list mixes a string with an array, and resolving a relative URL.
 */
package nu.bi.binuproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import nu.bi.binuproxy.http.HttpUtil;
import nu.bi.binuproxy.session.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void readsARawErrorTemplateThatFormatsWithItsOneArgument() {
        // The template must take exactly one format argument: formatted with EPERM, it is a whole
        // doc holding `[EPERM]`, and no % sign is left.
        String template = Util.readRawFile(RuntimeEnvironment.getApplication(), R.raw.restricted_error_t);
        String page = String.format(template, "EPERM");

        assertTrue(page, page.startsWith("<doc") && page.endsWith("</doc>"));
        assertTrue(page, page.contains("`[EPERM]`"));
        assertEquals(-1, page.indexOf("%"));
    }

    @Test
    public void skipsAConfigsDomainsEntryThatIsNoArray() {
        // The domains list mixes a plain string with an array entry, and the domain action must
        // still come from the array entry that matches a.blocked.example.
        AppConfig config = new AppConfig("{\"server\":\"localhost:1\",\"ccl\":{\"domains\":"
                + "[\"*.example\",[\"*.blocked.example\",\"n\",\"y\"]]}}");

        assertEquals(AppConfig.DomainAction.BLOCKED,
                config.getCCLDomainActions("a.blocked.example").get(AppConfig.DomainActionType.NAVIGATION));
    }

    @Test
    public void resolvesARelativeLocationInTheBaseUrlsFolder() {
        // b.xml replaces the last path segment a.xml and keeps the /dir/ folder.
        assertEquals("https://app.example/dir/b.xml", new HttpUtil().getAbsoluteUrl("b.xml", "https://app.example/dir/a.xml"));
    }
}
