/*
 * Entry point: picocli parses the arguments and runs the root command.
 */
package de.torrono.browser.main;

import de.torrono.browser.cmd.RootCommand;

import picocli.CommandLine;

public class StartApp {

  public static void main(String[] args) {
    new CommandLine(new RootCommand()).execute(args);
  }
}
