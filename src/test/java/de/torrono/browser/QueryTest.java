/*
 * Tests the round trip of page queries. The page calls window.cefQuery with a JSON request, the
 * browser forwards queries of registered types as QUERY_OUT messages, and QUERY_IN messages sent
 * to the process answer them. The page's ask function reports each success or failure by fetching
 * /answer with the result in the query string, so the TestServer's request log shows what the page
 * received. Types are registered and unregistered with QUERY_TYPE ADD and REMOVE messages, and the
 * checks depend on the order in which messages are sent.
 */
package de.torrono.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

class QueryTest {

    /**
     * ask returns what window.cefQuery returns, so a script can pass that value straight to
     * window.cefQueryCancel.
     */
    private static final String PAGE = """
            <script>
            function ask(type, data) {
              return window.cefQuery({request: JSON.stringify({messageType: type, data: data}),
                onSuccess: r => fetch('/answer?ok=' + r),
                onFailure: (code, m) => fetch('/answer?fail=' + code + '-' + m)});
            }
            </script>""";

    @Test
    void registeredPageQueriesGoOutAndTheAnswersReachThePage() throws Exception {
        try (TestServer server = new TestServer().page("/start", PAGE).page("/answer", "");
                BrowserProcess browser = new BrowserProcess("--startURL=" + server.url("/start"))) {
            browser.awaitReady();
            browser.send("{\"type\":\"QUERY_TYPE\",\"action\":\"ADD\",\"messageType\":\"frage\"}");
            // The first query carries an object, so its payload arrives nested under data.data as
            // {n: 1}.
            long first = ask(browser, "ask('frage', {n: 1})").path("queryId").asLong();
            JsonNode out = browser.messages("QUERY_OUT").getFirst();
            assertEquals("frage", out.path("data").path("messageType").asString(""));
            assertEquals(1, out.path("data").path("data").path("n").asInt());
            assertTrue(!out.path("canceled").asBoolean());
            // A QUERY_IN without an errorCode is a success, so the page fetches /answer?ok=ja.
            browser.send("{\"type\":\"QUERY_IN\",\"queryId\":" + first + ",\"data\":\"ja\"}");
            browser.awaitTrue("the success", () -> server.count("/answer?ok=ja") == 1);

            long second = ask(browser, "ask('frage', 2)").path("queryId").asLong();
            // With an errorCode, the answer is a failure: onFailure receives code 7 and message
            // nein, which gives /answer?fail=7-nein.
            browser.send("{\"type\":\"QUERY_IN\",\"queryId\":" + second + ",\"errorCode\":7,\"data\":\"nein\"}");
            browser.awaitTrue("the failure", () -> server.count("/answer?fail=7-nein") == 1);
            // an answered query is not answered again
            browser.send("{\"type\":\"QUERY_IN\",\"queryId\":" + first + ",\"data\":\"nochmal\"}");

            // unregistered types are not claimed, so the page hears a failure and nothing goes out
            browser.send("{\"type\":\"JAVASCRIPT\",\"js\":\"ask('andere', 3)\",\"url\":\"\",\"line\":0}");
            // After REMOVE, the type frage is no longer claimed either, so ask('frage', 4) fails
            // like the unknown type.
            browser.send("{\"type\":\"QUERY_TYPE\",\"action\":\"REMOVE\",\"messageType\":\"frage\"}");
            browser.send("{\"type\":\"JAVASCRIPT\",\"js\":\"ask('frage', 4)\",\"url\":\"\",\"line\":0}");
            // nor are requests that are no JSON
            browser.send("{\"type\":\"JAVASCRIPT\",\"js\":\"window.cefQuery({request: 'kein JSON', onFailure: c => fetch('/answer?fail=' + c)})\",\"url\":\"\",\"line\":0}");
            // The unregistered type, the removed type and the non-JSON request each give failure
            // code -1, and all three must be seen. Only the two earlier queries may have gone out,
            // and the repeated answer to the first query must not have reached the page.
            browser.awaitTrue("three failures", () -> server.requests.stream().filter(r -> r.path().startsWith("/answer?fail=-1")).count() == 3);
            assertEquals(2, browser.messages("QUERY_OUT").size());
            assertEquals(0, server.count("/answer?ok=nochmal"));

            browser.send("{\"type\":\"QUERY_TYPE\",\"action\":\"ADD\",\"messageType\":\"frage\"}");
            // Registering frage again lets a query go out. Cancelling it at once must then produce
            // a further QUERY_OUT with the same id, canceled set to true and null data.
            long canceled = ask(browser, "window.cefQueryCancel(ask('frage', 5))").path("queryId").asLong();
            JsonNode cancel = browser.await("QUERY_OUT", m -> m.path("canceled").asBoolean());
            assertEquals(canceled, cancel.path("queryId").asLong());
            assertTrue(cancel.path("data").isNull());
        }
    }

    /**
     * Sends the script and waits until QUERY_OUT grows beyond its earlier size. It then returns
     * the message at the old size, which is the query this script caused as long as no other query
     * goes out in between.
     */
    private static JsonNode ask(BrowserProcess browser, String js) {
        int before = browser.messages("QUERY_OUT").size();
        // The js string is inserted into the JSON without escaping, so it must contain no double
        // quotes or backslashes; the scripts here use single quotes.
        browser.send("{\"type\":\"JAVASCRIPT\",\"js\":\"" + js + "\",\"url\":\"\",\"line\":0}");
        browser.awaitTrue("a query", () -> browser.messages("QUERY_OUT").size() > before);
        return browser.messages("QUERY_OUT").get(before);
    }
}
