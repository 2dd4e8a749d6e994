// Stand-in for the J2ME engine (javax.microedition, not available here): receives the soft command the player picked.
package javax.microedition.lcdui;

/**
 * Told by Displayable.menuItemSelected which command was picked on which displayable.
 */
public interface CommandListener {

    void commandAction(Command command, Displayable displayable);
}
