/*
 * Parses the command line with picocli and, in run, checks the options, copies them into a CmdArgs
 * record and starts the application through one builder chain. When that chain finishes, it writes
 * a READY message on the stdout channel. If any step throws, the process logs the message and
 * exits with status 1, so a caller sees startup failure through the exit code and stderr.
 */
package de.torrono.browser.cmd;

import static picocli.CommandLine.Help.Visibility.ALWAYS;

import de.torrono.browser.config.RootConfigDto;
import de.torrono.browser.main.Application;
import de.torrono.browser.message.DefaultMessageReceiver;
import de.torrono.browser.message.dto.ApplicationMessage;

import java.awt.Toolkit;

import javax.swing.UIManager;

import lombok.extern.log4j.Log4j2;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Log4j2
@Command(
    name = "GDIBrowser", 
    mixinStandardHelpOptions = true, 
    version = "1.0.0",
    sortOptions = false
)
public class RootCommand implements Runnable {

    @Option(names = "--systemTray", defaultValue = "false", order = 1, description = "If present, the application registers in the system tray and remains active even when the window is closed and can still be controlled.")
    private boolean systemTray;

    @Option(names = "--startMinimized", defaultValue = "false", order = 2, description = "If present, the application will start without a window.")
    private boolean startMinimized;

    @Option(names = "--embedded", defaultValue = "false", order = 3, description = "If present, the application removes the window frame. Can only be used if option --systemTray is absent.")
    private boolean embedded;

    @Option(names = "--allowSelfSignedCertificates", defaultValue = "false", order = 4)
    private boolean allowSelfSignedCertificates;

    @Option(names = "--disableJavascript", defaultValue = "false", order = 5)
    private boolean disableJavascript;

    @Option(names = "--startURL", order = 6, paramLabel = "<URL>", description = "example: --startURL=https://www.start.example")
    private String startURL;

    @Option(names = "--applicationName", defaultValue = "GDI Browser", showDefaultValue = ALWAYS, paramLabel = "<NAME>", order = 7)
    private String applicationName;

    /**
     * The default of 0 is the value used when no process to watch is given.
     */
    @Option(names = "--bindOnPid", defaultValue = "0", showDefaultValue = ALWAYS, paramLabel = "<PID>", order = 8, description = "tells the program to terminate itself when the process with the specified pid is terminated")
    private long bindOnPid;

    @Option(names = "--blockDownloads", defaultValue = "false", order = 9)
    private boolean blockDownloads;

    @Override
    public void run() {
        try {
            // Loads the AWT toolkit up front, before the builder sets up CEF and the Swing frame.
            Toolkit.getDefaultToolkit();
            // This UIManager default only affects Swing scroll bars created after this line, so it
            // must run before initFrame.
            UIManager.put( "ScrollBar.width", 10);

            // The two options cannot be combined; throwing here jumps to the catch block, which
            // ends the process before anything is built.
            if(systemTray && embedded) {
                throw new RuntimeException("Option --embedded can only be used if option --systemTray is absent");
            }

            CmdArgs cmdArgs = new CmdArgs(
                this.systemTray,
                this.startMinimized,
                this.embedded,
                this.allowSelfSignedCertificates,
                this.disableJavascript,
                this.startURL,
                this.applicationName,
                this.bindOnPid,
                this.blockDownloads
            );

            // The init calls below run in the order written; the JSON config is loaded after CEF
            // and before the frame, and the download manager and pid binding come last.
            log.info(cmdArgs.toString());
            
            // init Application
            Application.builder()
                .initCommandLineArguments(cmdArgs)
                .initCEF()
                .initConfig("GDIBrowser.json", new RootConfigDto())
                .initFrame()
                .initTrayIcon()
                .initStdInReader(new DefaultMessageReceiver())
                .initStdOutWriter()
                .initDefaultQueryListener(true)
                .initDownloadManager()
                .bindOnPid()
                .build();

            // Reached only if every builder step succeeded, so READY on stdout tells a controlling
            // process that startup is complete.
            Application.getInstance().getStdOutWriter().sendMessage(new ApplicationMessage(ApplicationMessage.ApplicationState.READY));
            
        } catch (Exception e) {
            // Any startup exception ends here: the message is logged and printed to stderr, then
            // the JVM exits with status 1.
            log.error(e.getLocalizedMessage());
            System.err.println(e.getLocalizedMessage());
            System.exit(1);
        }
    }
}
