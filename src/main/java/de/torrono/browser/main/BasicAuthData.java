/*
 * Immutable credentials for one server; the nested records split them into the host-and-port key
 * and the user name and password.
 */
package de.torrono.browser.main;

public record BasicAuthData(String host, int port, String username,
                            String password) {

  public ServerData getServerData() {
    return new ServerData(host, port);
  }

  public UserData getUserData() {
    return new UserData(username, password);
  }

  public record ServerData(String host, int port) {

  }

  public record UserData(String username, String password) {

  }
}
