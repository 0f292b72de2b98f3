/*
 * Pairs a query id with its parsed query data in one value.
 */
package de.torrono.browser.cef;

public record QueryIdData(
      long queryId,
      QueryData queryData
) {}
