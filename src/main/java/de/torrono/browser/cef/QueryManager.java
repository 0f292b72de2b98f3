/*
 * Static registry that links router queries to their consumers. MessageRouterHandlerAdapter
 * accepts only message types registered here and adds each accepted query, and listeners are told
 * about it. A query stays stored until successQuery, failureQuery or cancelQuery removes it.
 * Success and failure answer through the stored CEF callback, while cancellation notifies the
 * listeners instead.
 */
package de.torrono.browser.cef;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class QueryManager {
    /**
     * Pending queries keyed by id, held in concurrent collections so several threads can use them
     * without explicit locks.
     */
    private static final ConcurrentHashMap<Long, Query> map = new ConcurrentHashMap<>();
    private static final Set<QueryListener> listeners = new CopyOnWriteArraySet<>();
    private static final Set<String> registeredMessageTypes = new CopyOnWriteArraySet<>();


    public static void registerMessageType(String messageType) {
        registeredMessageTypes.add(messageType);
    }

    public static void unregisterMessageType(String messageType) {
        registeredMessageTypes.remove(messageType);
    }

    public static boolean isMessageTypeRegistered(String messageType) {
        return registeredMessageTypes.contains(messageType);
    }

    public static void addQuery(Query query) {
        map.put(query.queryId(), query);
        // Listeners are notified after the query is stored, so they can already look it up by id.
        listeners.forEach(l -> l.onQuery(query.queryId(), query.data()));
    }

    public static void cancelQuery(long queryId) {
        // Removing first means a second cancel, or a cancel after success or failure, finds
        // nothing and notifies no one.
        Optional.ofNullable(map.remove(queryId))
                .ifPresent(q -> listeners.forEach(l -> l.onQueryCanceled(queryId)));
    }

    /**
     * An id that is no longer pending is ignored, so each stored callback is answered at most once
     * through this class.
     */
    public static void successQuery(long queryId, String response) {
        Optional.ofNullable(map.remove(queryId))
                .map(Query::callback)
                .ifPresent(c -> c.success(response));
    }

    public static void failureQuery(long queryId, int errorCode, String errorMessage) {
        Optional.ofNullable(map.remove(queryId))
                .map(Query::callback)
                .ifPresent(c -> c.failure(errorCode, errorMessage));
    }

    public static Optional<QueryData> getQueryData(long queryId) {
        return Optional.ofNullable(map.get(queryId)).map(Query::data);
    }

    public static void addListener(QueryListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(QueryListener listener) {
        listeners.remove(listener);
    }

}
