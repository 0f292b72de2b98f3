/*
 * Builds a self-contained German error page around a caller-supplied message and serves it as a
 * data URL, so the browser can show the error without any server. getHtml fills a fixed template,
 * and getURL encodes that same output, so both methods always reflect the message given at
 * construction.
 */
package de.torrono.browser.cef.page;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ErrorPage implements Page {

    private final String errorMessage;

    public ErrorPage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String getHtml() {
        // The message is put in by plain text replacement of the ${errorMessage} marker, so any
        // markup it contains becomes part of the page as-is. stripIndent removes the common
        // leading whitespace of the text block.
        return """
                <!doctype html>
                <html lang="de">
                <head>
                  <meta charset="utf-8">
                  <meta name="viewport" content="width=device-width, initial-scale=1">
                  <style>
                    body {
                      margin: 0;
                      padding: 0;
                      font-family: sans-serif;
                    }
                    #container {
                      width: 100vw;
                      height: 100vh;
                      display: flex;
                      justify-content: center;
                      align-items: center;
                    }
                    #content {
                      padding: 1rem;
                      background:  #f5b7b1;
                      border-radius: 0.5rem;
                      text-align: center;
                      max-width: 400px;
                    }
                    #content p {
                      hyphens: auto;
                      text-align: justify;
                    }
                  </style>
                </head
                <body>
                  <div id="container">
                    <div id="content">
                      <h4>Es ist ein Fehler aufgetreten!</h4>
                      <p>${errorMessage}</p>
                    </div>
                  </div>
                </body>
                </html>
                """
                .stripIndent().replace("${errorMessage}", this.errorMessage);
    }

    @Override
    public String getURL() {
        // The HTML is rebuilt on every call and Base64-encoded from its UTF-8 bytes, so umlauts
        // survive; the result matches the charset meta tag.
        String base64 = Base64.getEncoder().encodeToString(getHtml().getBytes(StandardCharsets.UTF_8));
        return "data:text/html;base64," + base64;
    }

}
