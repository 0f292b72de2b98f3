/*
 * Callback contract that QueryManager uses to announce new and canceled queries.
 */
package de.torrono.browser.cef;

public interface QueryListener {
    void onQuery(long queryId, QueryData queryData);
    void onQueryCanceled(long queryId);
}
