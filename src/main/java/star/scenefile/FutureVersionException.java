/*
 * Thrown by readers when a stored element's version is newer than supported.
 */
package star.scenefile;

public class FutureVersionException extends RuntimeException {
}
