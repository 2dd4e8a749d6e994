// Stand-in for the J2ME engine (javax.microedition, not available here): the error a Player reports.
package javax.microedition.media;

public class MediaException extends Exception {

    public MediaException() {
        super();
    }

    public MediaException(String message) {
        super(message);
    }
}
