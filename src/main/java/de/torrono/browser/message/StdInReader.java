/*
 * Reads newline-delimited JSON messages from standard input on a background thread, started in the
 * constructor, and hands each decoded message to the given receiver.
 */
package de.torrono.browser.message;

import de.torrono.browser.main.Application;
import de.torrono.browser.message.dto.Message;

import java.util.Objects;
import java.util.Scanner;

import lombok.extern.log4j.Log4j2;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@Log4j2
public class StdInReader {

  private final MessageReceiver messageReceiver;
  private final ObjectMapper objectMapper;
  private final Scanner scanner;
  private final Runnable task;
  private final Thread thread;

  public StdInReader(MessageReceiver messageReceiver) {
    this.messageReceiver = Objects.requireNonNull(messageReceiver);
    // Needs the Application instance already set, so this is built through the application
    // builder.
    this.objectMapper = Application.getInstance().getObjectMapper();
    this.scanner = new Scanner(System.in);
    // Reads one JSON message per line from stdin until the stream ends
    this.task = () -> {
      while (scanner.hasNextLine()) {
        String input = scanner.nextLine();
        try {
          Message message = objectMapper.readValue(input, Message.class);
          messageReceiver.receive(message);
        } catch (JacksonException e) {
          log.error(e.getLocalizedMessage());
          System.err.println(e.getLocalizedMessage());
        }
      }
    };
    this.thread = new Thread(task);
    // As a daemon, the reader blocked on input does not keep the JVM alive.
    this.thread.setDaemon(true);
    this.thread.start();
  }
}
