/*
 * Parsed JSON body of a query: a message type plus a free-form payload.
 */
package de.torrono.browser.cef;

import tools.jackson.databind.JsonNode;

public record QueryData(
      String messageType,
      JsonNode data
) {}
