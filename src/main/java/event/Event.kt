/*
 * Common shape for every event: a short type code and its serialized JSON.
 */
package event

public interface Event {
    val json: String
    val code: String
}
