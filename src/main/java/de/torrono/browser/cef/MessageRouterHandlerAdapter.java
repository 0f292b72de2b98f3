/*
 * Receives JavaScript queries from the CEF message router and parses each request as JSON into
 * QueryData. Queries whose message type is registered are handed to QueryManager, which keeps them
 * until they are answered or canceled.
 */
package de.torrono.browser.cef;

import de.torrono.browser.main.Application;

import lombok.extern.log4j.Log4j2;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandlerAdapter;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@Log4j2
public class MessageRouterHandlerAdapter extends CefMessageRouterHandlerAdapter {
    private final ObjectMapper objectMapper;

    public MessageRouterHandlerAdapter() {
        this.objectMapper = Application.getInstance().getObjectMapper();
    }

    @Override
    public boolean onQuery(CefBrowser browser, CefFrame frame, long queryId, String request, boolean persistent, CefQueryCallback callback) {
        try {
            var data = objectMapper.readValue(request, QueryData.class);
            // A message type that was never registered leaves the query unhandled by this adapter.
            if(!QueryManager.isMessageTypeRegistered(data.messageType())) return false;
            QueryManager.addQuery(new Query(queryId, data, persistent, callback));
            return true;
        }
        catch (JacksonException e) {
            log.error(e.getLocalizedMessage());
            // Malformed JSON is only logged, and false leaves the query unhandled here.
            return false;
        }
    }

    @Override
    public void onQueryCanceled(CefBrowser browser, CefFrame frame, long queryId) {
        // Cancellation is forwarded by id; QueryManager ignores ids it no longer holds.
        QueryManager.cancelQuery(queryId);
    }
}
