/*
 * Turns a name into an AWT image, trying a file at that path on disk first and then a classpath
 * resource of the same name; returns null when neither exists.
 */
package de.torrono.browser.icon;

import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import javax.swing.ImageIcon;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.log4j.Log4j2;

@Log4j2
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class IconProvider {

  public static Image getIcon(String fileName) {
    URL url = null;

    Path p = Path.of(fileName);
    if (Files.exists(p)) {
      try {
        url = p.toUri().toURL();
      } catch (MalformedURLException e) {
        // The URL stays null here, so the classpath lookup below is tried instead.
        log.error(e.getLocalizedMessage());
        System.err.println(e.getLocalizedMessage());
      }
    }

    // Fall back to a classpath resource when no file exists at that path
    if (Objects.isNull(url)) {
      // The leading slash resolves the name from the classpath root, not beside this class.
      url = IconProvider.class.getResource("/" + fileName);
    }

    if (Objects.isNull(url)) {
      return null;
    }

    return new ImageIcon(url).getImage();
  }
}
