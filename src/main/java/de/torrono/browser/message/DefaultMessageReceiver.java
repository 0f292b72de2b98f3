/*
 * Applies each message from the controlling process to the running application by checking its
 * runtime type in turn. Navigation, window command, notification and basic-auth messages are
 * queued onto the Swing event thread with invokeLater, while query, query-type, JavaScript and
 * configuration messages run directly on the calling thread. All targets come from the Application
 * instance, so it must be fully built before messages arrive. Message types and enum values
 * matching no branch are ignored.
 */
package de.torrono.browser.message;

import de.torrono.browser.cef.QueryManager;
import de.torrono.browser.main.Application;
import de.torrono.browser.main.BasicAuthData;
import de.torrono.browser.message.dto.BasicAuthMessage;
import de.torrono.browser.message.dto.CommandMessage;
import de.torrono.browser.message.dto.ConfigurationMessage;
import de.torrono.browser.message.dto.JavascriptMessage;
import de.torrono.browser.message.dto.Message;
import de.torrono.browser.message.dto.NavigateMessage;
import de.torrono.browser.message.dto.NotificationMessage;
import de.torrono.browser.message.dto.QueryInMessage;
import de.torrono.browser.message.dto.QueryTypeMessage;

import java.util.Objects;

import javax.swing.SwingUtilities;

public class DefaultMessageReceiver implements MessageReceiver {

  @Override
  public void receive(Message msg) {
    // loadURL runs later on the event thread, so receive returns before navigation starts.
    if (msg instanceof final NavigateMessage navigateMessage) {
      SwingUtilities.invokeLater(
          () -> Application.getInstance().getCef().getBrowser()
              .loadURL(navigateMessage.getUrl())
      );
    } else if (msg instanceof final CommandMessage commandMessage) {
      SwingUtilities.invokeLater(() -> {
        // SHOW_WINDOW and HIDE_WINDOW only toggle visibility, while TERMINATE_APPLICATION exits
        // the JVM from the event thread.
        switch (commandMessage.getCommand()) {
          case SHOW_WINDOW:
            Application.getInstance().getFrame().setVisible(true);
            break;
          case HIDE_WINDOW:
            Application.getInstance().getFrame().setVisible(false);
            break;
          case TERMINATE_APPLICATION:
            Application.getInstance().terminate();
            break;
          case BRING_TO_FRONT:
            Application.getInstance().getFrame().toFront();
            break;
          default:
        }
      });
    } else if (msg instanceof final NotificationMessage notificationMessage) {
      SwingUtilities.invokeLater(() ->
          Application.getInstance().getTrayIcon().ifPresent(trayIcon -> {
            switch (notificationMessage.getNotificationType()) {
              case NONE:
                trayIcon.displayNoneNotification(
                    notificationMessage.getNotification()
                );
                break;
              case INFO:
                trayIcon.displayInfoNotification(
                    notificationMessage.getNotification()
                );
                break;
              case WARNING:
                trayIcon.displayWarningNotification(
                    notificationMessage.getNotification()
                );
                break;
              case ERROR:
                trayIcon.displayErrorNotification(
                    notificationMessage.getNotification()
                );
                break;
              default:
            }
          }));
    } else if (msg instanceof final BasicAuthMessage basicAuthMessage) {
      SwingUtilities.invokeLater(() -> {
        // PUT stores credentials under host and port, replacing any earlier entry for that pair;
        // REMOVE builds only the host-and-port key, so a REMOVE for a host on port 8080 drops
        // whatever PUT stored for that host and port, whatever the user name.
        switch (basicAuthMessage.getCommand()) {
          case PUT:
            Application.getInstance().putBasicAuthData(
                new BasicAuthData(basicAuthMessage.getHost(),
                    basicAuthMessage.getPort(),
                    basicAuthMessage.getUsername(),
                    basicAuthMessage.getPassword())
            );
            break;
          case REMOVE:
            Application.getInstance().removeBasicAuthData(
                new BasicAuthData.ServerData(basicAuthMessage.getHost(),
                    basicAuthMessage.getPort())
            );
            break;
          default:
        }
      });
    } else if (msg instanceof QueryInMessage queryInMessage) {
      // A null error code marks success; any non-null code, including 0, reports the query as
      // failed, passing the same data along.
      if (Objects.isNull(queryInMessage.getErrorCode())) {
        QueryManager.successQuery(queryInMessage.getQueryId(),
            queryInMessage.getData()
        );
      } else {
        QueryManager.failureQuery(queryInMessage.getQueryId(),
            queryInMessage.getErrorCode(),
            queryInMessage.getData()
        );
      }
    } else if (msg instanceof QueryTypeMessage queryTypeMessage) {
      switch (queryTypeMessage.getAction()) {
        case ADD:
          QueryManager.registerMessageType(queryTypeMessage.getMessageType());
          break;
        case REMOVE:
          QueryManager.unregisterMessageType(
              queryTypeMessage.getMessageType()
          );
          break;
        default:
      }
    } else if (msg instanceof JavascriptMessage javascriptMessage) {
      // Runs the script in the current browser straight from the calling thread; the URL and line
      // number are handed to the browser for script origin and error reporting.
      Application.getInstance().getCef().getBrowser()
          .executeJavaScript(javascriptMessage.getJs(),
              javascriptMessage.getUrl(), javascriptMessage.getLine()
          );
    } else if (msg instanceof ConfigurationMessage configurationMessage) {
      // Only the window part of the received configuration is applied, to the existing frame.
      Application.getInstance().getFrame()
          .changeProperties(configurationMessage.getConfiguration().getWindow()
          );
    }
  }
}
