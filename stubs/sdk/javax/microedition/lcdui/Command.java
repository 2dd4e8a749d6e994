// Stand-in for the J2ME engine (javax.microedition, not available here): a soft command with a label, a type and a priority.
package javax.microedition.lcdui;

/**
 * A command shown as a button by the game screen. Its identity hash code is the id the screen
 * passes back to Displayable.menuItemSelected, so hashCode() is not overridden.
 */
public class Command {

    public static final int SCREEN = 1;
    public static final int BACK = 2;
    public static final int CANCEL = 3;
    public static final int OK = 4;
    public static final int HELP = 5;
    public static final int STOP = 6;
    public static final int EXIT = 7;
    public static final int ITEM = 8;

    private final String label;
    private final int commandType;
    private final int priority;

    public Command(String label, int commandType, int priority) {
        if (label == null) {
            throw new NullPointerException("label is null");
        }
        this.label = label;
        this.commandType = commandType;
        this.priority = priority;
    }

    public String getLabel() {
        return label;
    }

    public int getCommandType() {
        return commandType;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * The text the game screen puts on the command's button.
     */
    public String getAndroidLabel() {
        return label;
    }
}
