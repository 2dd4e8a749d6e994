// Stand-in for the J2ME engine (javax.microedition, not available here): a screen with a title, soft commands and the Android view that shows it.
package javax.microedition.lcdui;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.microedition.util.IJ2meGameActivity;

/**
 * Holds what the game screen reads from the current displayable: its title, its commands (in
 * priority order, lowest value first) and its view, built on first use with the context of the
 * game screen registered in ViewHandler. A picked command is passed to the command listener.
 */
public abstract class Displayable {

    private String title;
    private final List<Command> commands = new ArrayList<>();
    private CommandListener commandListener;
    private View displayableView;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void addCommand(Command command) {
        if (command == null) {
            throw new NullPointerException("command is null");
        }
        synchronized (commands) {
            if (!commands.contains(command)) {
                commands.add(command);
            }
        }
    }

    public void removeCommand(Command command) {
        synchronized (commands) {
            commands.remove(command);
        }
    }

    /**
     * A copy of the commands, sorted by priority; commands of equal priority keep the order they
     * were added in.
     */
    public Command[] getCommands() {
        List<Command> sorted;
        synchronized (commands) {
            sorted = new ArrayList<>(commands);
        }
        Collections.sort(sorted, Comparator.comparingInt(Command::getPriority));
        return sorted.toArray(new Command[0]);
    }

    public void setCommandListener(CommandListener listener) {
        this.commandListener = listener;
    }

    /**
     * Picks the command whose hashCode() equals id. Returns false when this displayable holds no
     * such command; otherwise the listener, if any, is told and true is returned.
     */
    public boolean menuItemSelected(int id) {
        Command picked = null;
        synchronized (commands) {
            for (Command command : commands) {
                if (command.hashCode() == id) {
                    picked = command;
                    break;
                }
            }
        }
        if (picked == null) {
            return false;
        }
        CommandListener listener = commandListener;
        if (listener != null) {
            listener.commandAction(picked, this);
        }
        return true;
    }

    /**
     * The view showing this displayable, built on the first call and kept afterwards.
     */
    public View getDisplayableView() {
        if (displayableView == null) {
            displayableView = createDisplayableView();
        }
        return displayableView;
    }

    /**
     * Detaches the view from whatever layout holds it, so it can be added to another one. The view
     * itself is kept.
     */
    public void clearDisplayableView() {
        if (displayableView != null) {
            Views.detach(displayableView);
        }
    }

    /**
     * Builds the view: an empty frame here, a SurfaceView for a Canvas.
     */
    View createDisplayableView() {
        return Views.newFrame();
    }

    /**
     * Every call into Android view classes sits in this nested class, which the JVM loads only when
     * a view is really built or detached; the rest of the engine stays plain Java.
     */
    static final class Views {

        private Views() {
        }

        static View newFrame() {
            return new FrameLayout(context());
        }

        static SurfaceView newSurface() {
            return new SurfaceView(context());
        }

        static View asView(SurfaceView view) {
            return view;
        }

        static void detach(View view) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        }

        private static Context context() {
            IJ2meGameActivity activity = ViewHandler.getActivity();
            if (activity == null) {
                throw new IllegalStateException("No game screen: create the MicroLoader first");
            }
            return activity.getContext();
        }
    }
}
