/*
 * Outgoing message for one query, keyed by queryId, carrying its QueryData or a cancel flag; it
 * has only the all-arguments constructor.
 */
package de.torrono.browser.message.dto;

import de.torrono.browser.cef.QueryData;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
public class QueryOutMessage extends Message {
    private long queryId;
    /**
     * Null when the query was canceled.
     */
    private QueryData data;
    private boolean canceled;
}
