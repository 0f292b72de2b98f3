/*
 * Static helpers that read and write the root configuration as a JSON file through Jackson. Both
 * use the ObjectMapper held by the Application singleton, so they only work once that instance
 * exists.
 */
package de.torrono.browser.config;

import de.torrono.browser.main.Application;

import java.io.File;
import java.io.IOException;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import tools.jackson.databind.ObjectMapper;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ConfigFile {

    public static RootConfigDto readFromFile(String fileName) throws IOException {
        // Mapper settings come from Application, so reading and writing share the same Jackson
        // configuration.
        ObjectMapper objectMapper = Application.getInstance().getObjectMapper();
        return objectMapper.readValue(new File(fileName), RootConfigDto.class);
    }

    public static void writeToFile(String fileName, RootConfigDto config) throws IOException {
        ObjectMapper objectMapper = Application.getInstance().getObjectMapper();
        // Pretty-prints the JSON and replaces the whole file on each write.
        objectMapper.writerWithDefaultPrettyPrinter().writeValue(new File(fileName), config);
    }

}
