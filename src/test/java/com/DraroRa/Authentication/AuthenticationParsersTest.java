/*
 * Robolectric tests that run the authentication helpers on fixed inputs. They check that
 * credential maps round trip through JSON, that a PID is derived from a serial, and that cookie
 * XML is read into Cookie objects. They also check that the response JSON parser sends each kind
 * of response to its own hook. A recording subclass turns each hook call into a string, so one
 * assertEquals shows both which hook ran and what it received.
 */
package com.DraroRa.Authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationParsersTest {

    @Test
    public void credentialMapRoundTripsThroughJson() {
        Map<String, Map<String, String>> credentials = new HashMap<>();
        Map<String, String> account = new HashMap<>();
        account.put("token", "a\"b");
        account.put("cookie", "x=1; path=/");
        credentials.put("amzn1.account", account);
        credentials.put("other", new HashMap<>(Collections.singletonMap("k", "v")));

        // toMap must rebuild equal nested maps, including the quote inside one value and the
        // separators in the cookie string, so escaping has to survive both ways.
        String json = CredentialMapSerializer.toJSONString(credentials);
        assertEquals(credentials, CredentialMapSerializer.toMap(json));

        // An empty map serialises to null rather than "{}". A null string parses to null.
        // Malformed JSON gives an empty map instead of throwing.
        assertNull(CredentialMapSerializer.toJSONString(new HashMap<>()));
        assertNull(CredentialMapSerializer.toMap(null));
        assertTrue("malformed JSON gives an empty map",
                CredentialMapSerializer.toMap("{not json").isEmpty());
    }

    @Test
    public void pidIsEightHexCharactersOfTheSerialsDigest() {
        // SHA-256("B0F1234567890ABC") = a10bd6285150dce0d33b009 1a0a55f9 8d5271506826...
        assertEquals("1A0A55F9", PIDGenerator.getPid("B0F1234567890ABC"));
        // A null serial gives null rather than throwing.
        assertNull(PIDGenerator.getPid(null));
    }

    @Test
    public void cookieParserReadsUrlAndValueOfEachCookie() throws Exception {
        // The second cookie has no value element, and an XML comment sits between the cookies, so
        // the parser must skip non-element nodes and read a missing value as null.
        String xml = "<cookies>\n"
                + "  <cookie><url>https://www.example.com</url>"
                + "<value>ap_id=1&amp;ds=; path=/; secure</value></cookie>\n"
                + "  <!-- comment -->\n"
                + "  <cookie><url>https://b.example.com</url></cookie>\n"
                + "</cookies>";
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();

        List<Cookie> cookies = new CookieParser().parseStandardKindleCookieResponse(root);
        assertEquals(2, cookies.size());
        assertEquals("https://www.example.com", cookies.get(0).getUrl());
        // The &amp; in the XML arrives as a plain & because the DOM parser decodes entities before
        // the parser sees the text.
        assertEquals("ap_id=1&ds=; path=/; secure", cookies.get(0).getValue());
        assertEquals("https://b.example.com", cookies.get(1).getUrl());
        assertNull(cookies.get(1).getValue());
        // A null root gives an empty list rather than an exception.
        assertTrue(new CookieParser().parseStandardKindleCookieResponse(null).isEmpty());
    }

    /** Names the hook each response reached. */
    private static final class RecordingParser extends PandaResponseJsonParser<String> {
        @Override
        protected String handlePandaErrorCode(PandaError pandaError, long responseLength) {
            return "error " + pandaError;
        }

        @Override
        protected String parsePandaChallengeResponse(JSONObject challenge, long responseLength) {
            return "challenge " + challenge.get("uri");
        }

        @Override
        protected String parsePandaSuccessResponse(JSONObject success, long responseLength) {
            // The length is echoed so the success case can check that parse passes the caller's
            // length through unchanged.
            return "success " + success.get("customer_id") + " " + responseLength;
        }

        @Override
        protected String parseSpecificPandaErrorResponse(JSONObject error, long responseLength) {
            return "specific " + error.get("code");
        }
    }

    private static String parse(String json) throws Exception {
        // Uses the JSON text's own character count as the response length.
        return new RecordingParser().parse((JSONObject) new JSONParser().parse(json), json.length());
    }

    @Test
    public void pandaResponsesReachTheirHooks() throws Exception {
        String success = "{\"response\":{\"success\":{\"customer_id\":\"c1\"}}}";
        assertEquals("success c1 " + success.length(), parse(success));
        assertEquals("challenge /ap/c",
                parse("{\"response\":{\"challenge\":{\"uri\":\"/ap/c\"}}}"));

        // Each known error code maps to a named PandaError constant, which the error hook prints;
        // "MissingValue" gives "error PandaErrorMissingValue".
        String[][] codes = {
            {"MissingValue", "PandaErrorMissingValue"},
            {"InvalidValue", "PandaErrorInvalidValue"},
            {"CredentialError", "PandaErrorCredentialError"},
            {"ServerError", "PandaErrorServerError"},
            {"ServiceUnavailable", "PandaErrorServiceUnavailable"},
        };
        for (String[] code : codes) {
            assertEquals("error " + code[1],
                    parse("{\"response\":{\"error\":{\"code\":\"" + code[0] + "\"}}}"));
        }
        // A code outside that table falls through to the specific-error hook, which gets the raw
        // error object.
        assertEquals("specific Throttled",
                parse("{\"response\":{\"error\":{\"code\":\"Throttled\"}}}"));
        // Every hook returns a non-null string, so null here shows that a response with none of
        // success, challenge or error reaches no hook.
        assertNull(parse("{\"response\":{}}"));
    }
}
