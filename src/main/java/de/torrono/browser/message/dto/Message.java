/*
 * Base type for every message exchanged as JSON. Jackson writes the registered name of the
 * concrete subclass into a "type" property, and on reading it uses that property to pick which
 * subclass to build. Lombok adds the no-argument constructor that Jackson needs, plus equals,
 * hashCode and toString.
 */
package de.torrono.browser.message.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        // Each name must be unique. A new subclass is only read or written correctly once it is
        // registered here. By default, Jackson rejects input whose type name is not in this list.
        @JsonSubTypes.Type(value = NavigateMessage.class, name = "NAVIGATE"),
        @JsonSubTypes.Type(value = CommandMessage.class, name = "COMMAND"),
        @JsonSubTypes.Type(value = NotificationMessage.class, name = "NOTIFICATION"),
        @JsonSubTypes.Type(value = BasicAuthMessage.class, name = "BASIC_AUTH"),
        @JsonSubTypes.Type(value = QueryInMessage.class, name = "QUERY_IN"),
        @JsonSubTypes.Type(value = QueryOutMessage.class, name = "QUERY_OUT"),
        @JsonSubTypes.Type(value = QueryTypeMessage.class, name = "QUERY_TYPE"),
        @JsonSubTypes.Type(value = JavascriptMessage.class, name = "JAVASCRIPT"),
        @JsonSubTypes.Type(value = ApplicationMessage.class, name = "APPLICATION"),
        @JsonSubTypes.Type(value = ConfigurationMessage.class, name = "CONFIGURATION"),
        @JsonSubTypes.Type(value = WindowHandleMessage.class, name = "WINDOW_HANDLE"),
        @JsonSubTypes.Type(value = DownloadBlockedMessage.class, name = "DOWNLOAD_BLOCKED")
})
public class Message {
}
