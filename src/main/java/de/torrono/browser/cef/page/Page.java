/*
 * Contract for something the browser can display: its markup plus a URL that loads it.
 */
package de.torrono.browser.cef.page;

public interface Page {

    String getHtml();

    String getURL();

}
