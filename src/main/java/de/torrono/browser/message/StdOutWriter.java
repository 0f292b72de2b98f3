/*
 * Sends each message to the controlling process as one JSON line on standard output; a message
 * that cannot be serialized is only logged and nothing is written.
 */
package de.torrono.browser.message;

import de.torrono.browser.main.Application;
import de.torrono.browser.message.dto.Message;

import lombok.extern.log4j.Log4j2;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@Log4j2
public class StdOutWriter {

  private final ObjectMapper objectMapper = Application.getInstance()
      .getObjectMapper();

  public void sendMessage(Message message) {
    try {
      String json = objectMapper.writeValueAsString(message);
      System.out.println(json);
    } catch (JacksonException e) {
      log.error(e.getLocalizedMessage());
    }
  }
}
