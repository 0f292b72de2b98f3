/*
 * Holds the single application instance and the components the browser runs with: command-line
 * arguments, CEF, configuration, window, optional tray icon, stdin/stdout messaging and downloads.
 * Startup is a chain of builder stages, each offering only the next step, so the calls happen in a
 * fixed order from command-line arguments through bindOnPid to build. Every stage writes straight
 * into the static instance created by builder(), and the static cmdArgs() and config() shortcuts
 * read from it. Basic-auth credentials received at run time are kept per host and port.
 */
package de.torrono.browser.main;

import de.torrono.browser.cef.CEF;
import de.torrono.browser.cef.DefaultQueryListener;
import de.torrono.browser.cef.DownloadManager;
import de.torrono.browser.cef.QueryListener;
import de.torrono.browser.cef.QueryManager;
import de.torrono.browser.cmd.CmdArgs;
import de.torrono.browser.config.ConfigFile;
import de.torrono.browser.config.RootConfigDto;
import de.torrono.browser.message.MessageReceiver;
import de.torrono.browser.message.StdInReader;
import de.torrono.browser.message.StdOutWriter;
import de.torrono.browser.ui.frame.ApplicationFrame;
import de.torrono.browser.ui.tray.TrayIcon;

import java.awt.SystemTray;
import java.awt.Window;
import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import me.friwi.jcefmaven.CefInitializationException;
import me.friwi.jcefmaven.UnsupportedPlatformException;

import tools.jackson.databind.ObjectMapper;

@Getter
@Log4j2
public class Application {

  /**
   * Set by builder() before any stage runs; components built later, such as the stdin reader, read
   * the shared object mapper from it while being constructed.
   */
  @Getter
  private static Application instance;
  /**
   * Keyed by host and port, so a second entry for the same pair replaces the first; no getter, so
   * access goes only through the three methods below.
   */
  @Getter(AccessLevel.NONE)
  private final ConcurrentHashMap<BasicAuthData.ServerData, BasicAuthData>
      basicAuthDataMap =
          new ConcurrentHashMap<>();
  private final ObjectMapper objectMapper = new ObjectMapper();
  private CmdArgs cmdArgs;
  private CEF cef;
  private RootConfigDto config;
  private ApplicationFrame frame;
  private Optional<TrayIcon> trayIcon = Optional.empty();
  private StdInReader stdInReader;
  private StdOutWriter stdOutWriter;
  private DownloadManager downloadManager;

  private Application() {
  }

  public static CmdArgs cmdArgs() {
    return getInstance().getCmdArgs();
  }

  /**
   * Each call replaces the static instance with a fresh, empty one, discarding everything a
   * previous builder run set.
   */
  public static ApplicationBuilderCmdArgs builder() {
    instance = new Application();
    return new ApplicationBuilderCmdArgs();
  }

  public static RootConfigDto config() {
    return getInstance().getConfig();
  }

  /**
   * Removes the tray icon and disposes the frame before exiting with status 0; the null check
   * covers termination before initFrame has run.
   */
  public void terminate() {
    trayIcon.ifPresent(icon -> SystemTray.getSystemTray().remove(icon));
    Optional.ofNullable(frame).ifPresent(Window::dispose);
    System.exit(0);
  }

  public BasicAuthData getBasicAuthData(BasicAuthData.ServerData data) {
    return basicAuthDataMap.get(data);
  }

  public void putBasicAuthData(BasicAuthData data) {
    basicAuthDataMap.put(data.getServerData(), data);
  }

  public void removeBasicAuthData(BasicAuthData.ServerData data) {
    basicAuthDataMap.remove(data);
  }

  public static class ApplicationBuilderCmdArgs {

    public ApplicationBuilderCEF initCommandLineArguments(CmdArgs cmdArgs) {
      instance.cmdArgs = Objects.requireNonNull(cmdArgs);
      return new ApplicationBuilderCEF();
    }
  }

  public static class ApplicationBuilderCEF {

    public ApplicationBuilderConfig initCEF()
        throws UnsupportedPlatformException, CefInitializationException,
        IOException,
        InterruptedException {
      instance.cef = new CEF();
      return new ApplicationBuilderConfig();
    }
  }

  public static class ApplicationBuilderConfig {

    public ApplicationBuilderFrame initConfig(final RootConfigDto config) {
      instance.config = Objects.requireNonNull(config);
      return new ApplicationBuilderFrame();
    }

    public ApplicationBuilderFrame initConfig(final String fileName,
        final RootConfigDto fallbackConfig) {
      // Any failure while reading the file, not only a missing file, is logged and switches to the
      // fallback; a null fallback then throws.
      try {
        instance.config = ConfigFile.readFromFile(fileName);
      } catch (Exception e) {
        log.error(e.getLocalizedMessage());
        System.err.println(e.getLocalizedMessage());
        instance.config = Objects.requireNonNull(fallbackConfig);
      }
      return new ApplicationBuilderFrame();
    }
  }

  public static class ApplicationBuilderFrame {

    public ApplicationBuilderTrayIcon initFrame() {
      instance.frame = new ApplicationFrame();
      return new ApplicationBuilderTrayIcon();
    }
  }

  public static class ApplicationBuilderTrayIcon {

    public ApplicationBuilderStdInReader initTrayIcon() {
      // Without the command-line flag or platform support the tray icon stays empty, and the
      // message receiver then skips tray notifications.
      if (instance.cmdArgs.systemTray() && SystemTray.isSupported()) {
        instance.trayIcon = Optional.of(new TrayIcon());
      }
      return new ApplicationBuilderStdInReader();
    }
  }

  public static class ApplicationBuilderStdInReader {

    public ApplicationBuilderStdOutWriter initStdInReader(
        MessageReceiver messageReceiver) {
      instance.stdInReader = new StdInReader(messageReceiver);
      return new ApplicationBuilderStdOutWriter();
    }
  }

  public static class ApplicationBuilderStdOutWriter {

    public ApplicationBuilderQueryListener initStdOutWriter() {
      instance.stdOutWriter = new StdOutWriter();
      return new ApplicationBuilderQueryListener();
    }
  }

  public static class ApplicationBuilderQueryListener {

    /**
     * Returns the same stage again, so any number of listeners can be added before
     * initDefaultQueryListener moves on.
     */
    public ApplicationBuilderQueryListener addQueryListener(
        QueryListener queryListener) {
      QueryManager.addListener(queryListener);
      return new ApplicationBuilderQueryListener();
    }

    public ApplicationBuilderDownloadManager initDefaultQueryListener(
        boolean init) {
      if (init) {
        QueryManager.addListener(new DefaultQueryListener());
      }
      return new ApplicationBuilderDownloadManager();
    }
  }

  public static class ApplicationBuilderDownloadManager {

    public ApplicationBuilderBindOnPid initDownloadManager() {
      instance.downloadManager = new DownloadManager();
      return new ApplicationBuilderBindOnPid();
    }
  }

  public static class ApplicationBuilderBindOnPid {

    public ApplicationBuilder bindOnPid() {
      // Terminate together with the given process, if one was specified
      if (cmdArgs().bindOnPid() != 0) {
        ProcessHandle.of(cmdArgs().bindOnPid())
            .ifPresent(processHandle -> processHandle.onExit()
                .thenRun(() -> getInstance().terminate()));
      }
      return new ApplicationBuilder();
    }
  }

  public static class ApplicationBuilder {

    public Application build() {
      return Application.instance;
    }
  }
}
