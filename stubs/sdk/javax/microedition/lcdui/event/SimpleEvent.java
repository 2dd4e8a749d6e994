// Stand-in for the J2ME engine (javax.microedition, not available here): an event the engine runs later on the UI thread.
package javax.microedition.lcdui.event;

/**
 * A piece of work posted through ViewHandler.postEvent; process() runs when the event is handled.
 */
public abstract class SimpleEvent {

    public abstract void process();
}
