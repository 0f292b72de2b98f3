package de.torrono.browser.cef;

import de.torrono.browser.main.Application;

import java.awt.Component;
import java.io.IOException;

import lombok.Getter;

import me.friwi.jcefmaven.CefAppBuilder;
import me.friwi.jcefmaven.CefInitializationException;
import me.friwi.jcefmaven.UnsupportedPlatformException;

import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefMessageRouter;
import org.cef.handler.CefLifeSpanHandlerAdapter;

/**
 * Starts the native CEF part, registers the handlers on its client and creates the one browser
 * that shows the start URL.
 */
@Getter
public class CEF {

    private final CefApp app;
    private final CefBrowser browser;

    public CEF() throws UnsupportedPlatformException, CefInitializationException, IOException, InterruptedException {
        CefAppBuilder builder = new CefAppBuilder();
        builder.setProgressHandler(new ProgressHandler());
        builder.setAppHandler(new AppStateChangedHandler());
        // The browser is shown in its own native window inside the frame.
        builder.getCefSettings().windowless_rendering_enabled = false;
        // Without it Chrome's own login prompt answers auth challenges, and RequestHandler is not asked.
        builder.addJcefArgs("--disable-chrome-login-prompt");
        if (Application.cmdArgs().disableJavascript()) {
            builder.addJcefArgs("--blink-settings=scriptEnabled=false");
        }
        app = builder.build();

        CefClient client = app.createClient();
        client.addDisplayHandler(new DisplayHandler());
        client.addDownloadHandler(new DownloadHandler());
        client.addDialogHandler(new DialogHandler());
        client.addKeyboardHandler(new KeyboardHandler());
        client.addRequestHandler(new RequestHandler());
        // doClose returning false lets CefApp.dispose close the browser and reach TERMINATED.
        client.addLifeSpanHandler(new CefLifeSpanHandlerAdapter() {
        });

        CefMessageRouter messageRouter = CefMessageRouter.create();
        messageRouter.addHandler(new MessageRouterHandlerAdapter(), true);
        client.addMessageRouter(messageRouter);

        browser = client.createBrowser(Application.cmdArgs().startURL(), false, false);
    }

    public Component getBrowserUIComponent() {
        return browser.getUIComponent();
    }
}
