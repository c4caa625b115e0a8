/*
 * ChatConnection.emit passes every acknowledgement argument here unchanged and in order.
 */
package unnamed;

/**
 * Receives the acknowledgement arguments the chat server sends back for an emitted event.
 */
public interface ResponseListener {
    void onResponse(Object... response);
}
