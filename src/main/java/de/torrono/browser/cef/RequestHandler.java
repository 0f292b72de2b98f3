/*
 * Handles CEF request events. Authentication challenges are answered from the basic-auth data the
 * application holds for the host and port. Certificate errors are let through only for an invalid
 * authority, and only when the command line allows self-signed certificates. Every other
 * certificate error loads an error page instead, and render process terminations are only logged.
 */
package de.torrono.browser.cef;

import de.torrono.browser.cef.page.ErrorPage;
import de.torrono.browser.main.Application;
import de.torrono.browser.main.BasicAuthData;

import java.util.Objects;

import lombok.extern.log4j.Log4j2;

import org.cef.browser.CefBrowser;
import org.cef.callback.CefAuthCallback;
import org.cef.callback.CefCallback;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefRequestHandlerAdapter;

@Log4j2
public class RequestHandler extends CefRequestHandlerAdapter {


    @Override
    public boolean getAuthCredentials(CefBrowser browser, String origin_url, boolean isProxy, String host, int port, String realm, String scheme, CefAuthCallback callback) {
        var authCredentials = new AuthCredentials(origin_url, isProxy, host, port, realm, scheme);
        log.info(authCredentials);
        // Credentials are looked up by host and port alone; realm and scheme are logged but not
        // matched.
        BasicAuthData auth = Application.getInstance().getBasicAuthData(new BasicAuthData.ServerData(host, port));
        if (Objects.nonNull(auth)) {
            callback.Continue(auth.username(), auth.password());
            // Only the user name is logged; the password is masked.
            log.info("Use AuthData[username={}, password=<PROTECTED>]", auth.username());
            return true;
        }
        log.info("No AuthData found");
        // Returning false supplies no credentials, which makes CEF cancel the request.
        return false;
    }

    @Override
    public boolean onCertificateError(CefBrowser browser, CefLoadHandler.ErrorCode cert_error, String request_url, CefCallback callback) {
        // Both conditions are required, so any other certificate error code is blocked even when
        // the flag is set.
        if(Application.cmdArgs().allowSelfSignedCertificates()
                && cert_error == CefLoadHandler.ErrorCode.ERR_CERT_AUTHORITY_INVALID) {
            log.warn("CertificateError[{}{}] - Allow: {} ", cert_error, cert_error.getCode(), request_url);
            callback.Continue();
            return true;
        } else {
            log.warn("CertificateError[{}{}] - Block: {} ", cert_error, cert_error.getCode(), request_url);
            // Loads a generated error page in the main browser in place of the failed URL, so the
            // user sees why nothing loaded.
            Application.getInstance().getCef().getBrowser().loadURL(new ErrorPage("""
            	[Zertifikatsfehler]
            	Es wurde ein mögliches Sicherheitsrisiko erkannt und die Webseite nicht geladen.
            	Falls Sie die Website besuchen, könnten Angreifer versuchen, Passwörter, E-Mails
            	oder Kreditkartendaten zu stehlen.
            	""".stripIndent()).getURL());
            // False makes CEF cancel the request for the failed URL.
            return false;
        }
    }

    @Override
    public void onRenderProcessTerminated(CefBrowser browser, TerminationStatus status, int error_code, String error_string) {
        log.info("RenderProcessTerminated[{}]", status);
    }
}
