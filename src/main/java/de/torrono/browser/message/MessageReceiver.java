/*
 * Callback that handles one decoded message from the input stream.
 */
package de.torrono.browser.message;

import de.torrono.browser.message.dto.Message;

public interface MessageReceiver {

  public void receive(Message msg);
}
