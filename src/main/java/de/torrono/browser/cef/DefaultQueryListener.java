/*
 * Forwards query events to the application's stdout writer. Each new query becomes a
 * QueryOutMessage carrying its id and data. Each cancellation becomes one carrying only the id,
 * with the canceled flag set and the data null.
 */
package de.torrono.browser.cef;

import de.torrono.browser.main.Application;
import de.torrono.browser.message.dto.QueryOutMessage;

import lombok.extern.log4j.Log4j2;

import tools.jackson.databind.ObjectMapper;

@Log4j2
public class DefaultQueryListener implements QueryListener {
    private final ObjectMapper objectMapper;

    public DefaultQueryListener() {
        this.objectMapper = Application.getInstance().getObjectMapper();
    }

    @Override
    public void onQuery(long queryId, QueryData queryData) {
        Application.getInstance().getStdOutWriter()
                .sendMessage(new QueryOutMessage(queryId, queryData, false));
    }

    @Override
    public void onQueryCanceled(long queryId) {
        Application.getInstance().getStdOutWriter()
                .sendMessage(new QueryOutMessage(queryId, null, true));
    }
}
