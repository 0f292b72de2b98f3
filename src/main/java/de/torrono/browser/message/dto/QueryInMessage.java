package de.torrono.browser.message.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class QueryInMessage extends Message {
    private long queryId;
    /**
     * Null means success; any other value answers the query as a failure with this code.
     */
    private Integer errorCode;
    private String data;
}
