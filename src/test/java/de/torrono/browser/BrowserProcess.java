/*
 * Launches the program in a new JVM with this test's java binary and class path, drains its stdout
 * and stderr on two daemon threads and lets tests poll that output with 30-second waits. It also
 * wraps xdotool, xwininfo and JNA's X11 bindings to find, measure and close windows of the
 * process. The messages list is shared between a reader thread and the test thread under its own
 * lock; close kills the process.
 */
package de.torrono.browser;

import static org.junit.jupiter.api.Assertions.fail;

import com.sun.jna.NativeLong;
import com.sun.jna.platform.unix.X11;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * The browser program started as the parent program starts it: JSON lines on its stdin, JSON lines
 * read from its stdout, its log from stderr. Runs in target/test-run, where CEF is extracted once.
 */
public class BrowserProcess implements AutoCloseable {

    /**
     * Made absolute once, when the class loads, against the test JVM's working directory.
     */
    public static final Path RUN_DIR = Path.of("target", "test-run").toAbsolutePath();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Process process;
    private final PrintStream stdin;
    /**
     * Stdout lines starting with '{' parsed as JSON; the reader thread appends, so every access
     * locks this list.
     */
    private final List<JsonNode> messages = new ArrayList<>();
    /**
     * StringBuffer because a reader thread appends while tests read.
     */
    private final StringBuffer stdout = new StringBuffer();
    private final StringBuffer stderr = new StringBuffer();

    public BrowserProcess(String... args) throws IOException {
        this(Map.of(), args);
    }

    public BrowserProcess(Map<String, String> env, String... args) throws IOException {
        this("de.torrono.browser.main.StartApp", env, args);
    }

    /**
     * env is applied after the two defaults below and may override them; the other constructors
     * pass StartApp and an empty map.
     */
    public BrowserProcess(String mainClass, Map<String, String> env, String... args) throws IOException {
        Files.createDirectories(RUN_DIR);
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(RUN_DIR.toFile());
        // CEF adds these two to the environment while its D-Bus thread reads it, which now and then
        // crashes the process in getenv; set beforehand, they are only replaced in place.
        builder.environment().putIfAbsent("DBUS_SESSION_BUS_ADDRESS", "disabled:");
        builder.environment().putIfAbsent("FC_FONTATIONS", "1");
        builder.environment().putAll(env);
        process = builder.start();
        stdin = new PrintStream(process.getOutputStream(), true, StandardCharsets.UTF_8);
        // Parsing happens on the reader thread; a '{' line that is not valid JSON makes readTree
        // throw, which ends that reader's loop.
        read(process.getInputStream(), line -> {
            stdout.append(line).append('\n');
            if (line.startsWith("{")) {
                synchronized (messages) {
                    messages.add(MAPPER.readTree(line));
                }
            }
        });
        read(process.getErrorStream(), line -> stderr.append(line).append('\n'));
    }

    private interface LineConsumer {
        void accept(String line) throws Exception;
    }

    /**
     * Reads lines until end of stream or any exception; the daemon flag keeps a leftover reader
     * from holding the test JVM open.
     */
    private static void read(InputStream in, LineConsumer consumer) {
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    consumer.accept(line);
                }
            } catch (Exception ignore) {
                // the process ended
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The stream autoflushes on println, so each line reaches the browser at once.
     */
    public void send(String json) {
        stdin.println(json);
    }

    /**
     * A copy taken under the lock, so callers iterate a fixed list while the reader keeps
     * appending.
     */
    public List<JsonNode> messages() {
        synchronized (messages) {
            return List.copyOf(messages);
        }
    }

    public List<JsonNode> messages(String type) {
        return messages().stream().filter(m -> m.path("type").asString("").equals(type)).toList();
    }

    /**
     * Returns the earliest matching message of that type once one exists; fails the test after 30
     * seconds.
     */
    public JsonNode await(String type, Predicate<JsonNode> condition) {
        awaitTrue("a " + type + " message", () -> messages(type).stream().anyMatch(condition));
        return messages(type).stream().filter(condition).findFirst().orElseThrow();
    }

    public JsonNode awaitReady() {
        return await("APPLICATION", m -> m.path("state").asString("").equals("START_URL_SUCCESSFULLY_LOADED"));
    }

    public void awaitStderr(String text) {
        awaitTrue("\"" + text + "\" in the log", () -> stderr.indexOf(text) >= 0);
    }

    public String stdout() {
        return stdout.toString();
    }

    public String stderr() {
        return stderr.toString();
    }

    /**
     * Polls every 100 ms against a nanoTime deadline 30 seconds ahead; on timeout the failure text
     * carries both full logs, and a throwing condition ends the wait with its exception.
     */
    public void awaitTrue(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (System.nanoTime() < end) {
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(100);
        }
        fail("waited in vain for " + what + "\nstdout:\n" + stdout + "\nstderr:\n" + stderr);
    }

    /**
     * Null when the process is still running after that many seconds; it is not killed here.
     */
    public Integer awaitExit(long seconds) throws InterruptedException {
        return process.waitFor(seconds, TimeUnit.SECONDS) ? process.exitValue() : null;
    }

    public long pid() {
        return process.pid();
    }

    /**
     * The visible top-level windows of this process, optionally only those of that title.
     */
    public List<String> windows(String title) {
        List<String> windows = new ArrayList<>();
        // maxdepth 1 keeps to top-level windows; the title becomes an anchored quoted regex
        // matched exactly, and null becomes '.', any non-empty name. Ids arrive one per line.
        for (String id : run("xdotool", "search", "--onlyvisible", "--maxdepth", "1", "--pid", String.valueOf(pid()), "--name", title == null ? "." : "^" + Pattern.quote(title) + "$").split("\n")) {
            if (!id.isBlank()) {
                windows.add(id.trim());
            }
        }
        return windows;
    }

    /**
     * Waits until exactly one such window is visible; none or several keep it waiting.
     */
    public String window(String title) {
        awaitTrue("the window " + title, () -> windows(title).size() == 1);
        return windows(title).getFirst();
    }

    /**
     * Position and size of a window as x, y, width, height.
     */
    public static int[] geometry(String window) {
        String info = run("xwininfo", "-id", window);
        int[] values = new int[4];
        String[] keys = {"Absolute upper-left X", "Absolute upper-left Y", "Width", "Height"};
        for (int i = 0; i < keys.length; i++) {
            // E.g. "Width: 700" yields 700; '-?' admits windows placed off screen to the left or
            // top. If a key is absent, find fails and group throws IllegalStateException.
            Matcher matcher = Pattern.compile(keys[i] + ":\\s+(-?\\d+)").matcher(info);
            matcher.find();
            values[i] = Integer.parseInt(matcher.group(1));
        }
        return values;
    }

    /**
     * Asks the window to close, as a window manager's close button does.
     */
    public static void close(String window) {
        X11 x11 = X11.INSTANCE;
        // Its own display connection; the event carries WM_DELETE_WINDOW in the first 32-bit data
        // word of a WM_PROTOCOLS message, and XFlush sends it before the connection closes.
        X11.Display display = x11.XOpenDisplay(null);
        X11.XEvent event = new X11.XEvent();
        event.type = X11.ClientMessage;
        event.setType(X11.XClientMessageEvent.class);
        event.xclient.type = X11.ClientMessage;
        event.xclient.window = new X11.Window(Long.parseLong(window));
        event.xclient.message_type = x11.XInternAtom(display, "WM_PROTOCOLS", false);
        event.xclient.format = 32;
        event.xclient.data.setType(NativeLong[].class);
        event.xclient.data.l[0] = new NativeLong(x11.XInternAtom(display, "WM_DELETE_WINDOW", false).longValue());
        x11.XSendEvent(display, event.xclient.window, 0, new NativeLong(0), event);
        x11.XFlush(display);
        x11.XCloseDisplay(display);
    }

    public static String run(String... command) {
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            // All output is read before waitFor, so a command with much output cannot stall on a
            // full pipe; the exit code is not checked.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            return out;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void sleep(long millis) {
        try {
            // Restores the interrupt flag instead of throwing, so lambdas and polling loops can
            // call it.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() throws InterruptedException {
        // Kills at once and waits up to 10 seconds; tests that expect a clean exit check awaitExit
        // before this runs.
        process.destroyForcibly();
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
