/*
 * Stand-in for androidx.room.EmptyResultSetException of room-rxjava2 (not served here): the error a
 * Room query typed Single gives when no row matches.
 */
package androidx.room;

public class EmptyResultSetException extends RuntimeException {
    public EmptyResultSetException(String message) {
        super(message);
    }
}
