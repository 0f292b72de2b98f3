/*
 * One pending router query, plus the CEF callback used to answer it.
 */
package de.torrono.browser.cef;

import org.cef.callback.CefQueryCallback;

public record Query(
      long queryId,
      QueryData data,
      boolean persistent,
      CefQueryCallback callback
) {}
