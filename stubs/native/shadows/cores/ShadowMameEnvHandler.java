// Stand-in for the GaldaNixCore engine (EmulatorCore.MameEnvHandler's natives), as a Robolectric shadow: the cheats of the running MAME game read from its cheat XML, and the game's two memory card slots.
package shadows.cores;

import com.galdanix.runtime.EmulatorCore;
import com.galdanix.runtime.utils.FileDirectoryManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Cheats: &lt;core assets of mame&gt;/cheat/&lt;driver&gt;.xml (driver = the ROM's file name without extension), in MAME's
 * cheat format: a cheat with &lt;parameter&gt; items is a value cheat, one with only an "on" script a one-shot, one with a
 * "run" or "off" script an on/off cheat. They are read when first asked for and again on reloadMameCheats; entity pointers
 * are 1, 2, ... in file order. Cards: slots "memcard1"/"memc1" and "memcard2"/"memc2"; a created card is a 2048-byte
 * file, inserted at once.
 */
@Implements(EmulatorCore.MameEnvHandler.class)
public class ShadowMameEnvHandler implements CoreHandlerShadow {
    public static final int CARD_SIZE = 2048;
    private static final String[][] SLOTS = {{"memcard1", "memc1"}, {"memcard2", "memc2"}};

    private ShadowEmulatorCore core;
    private List<Cheat> cheats;
    private final Map<String, String> cards = new LinkedHashMap<>();

    private static final class Cheat {
        String description;
        boolean oneshot;
        boolean onoff;
        final List<String> names = new ArrayList<>();
        final List<String> values = new ArrayList<>();
        int status;
        String current = "";
        int applied;
    }

    @Override
    public void attach(ShadowEmulatorCore owner) {
        core = owner;
    }

    private String driver() {
        String game = core == null ? null : core.getGamePath();
        if (game == null) {
            return "";
        }
        String name = new File(game).getName();
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    private synchronized List<Cheat> cheats() {
        if (cheats == null) {
            cheats = readCheats(new File(FileDirectoryManager.getInstance().getCoreAssetsPath("mame"), "cheat/" + driver() + ".xml"));
        }
        return cheats;
    }

    private static List<Cheat> readCheats(File xml) {
        List<Cheat> list = new ArrayList<>();
        if (!xml.isFile()) {
            return list;
        }
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName("cheat");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                Cheat cheat = new Cheat();
                cheat.description = e.getAttribute("desc");
                NodeList items = e.getElementsByTagName("item");
                for (int j = 0; j < items.getLength(); j++) {
                    Element item = (Element) items.item(j);
                    cheat.names.add(item.getTextContent().trim());
                    cheat.values.add(String.valueOf(Long.decode(item.getAttribute("value"))));
                }
                boolean on = false;
                boolean runOrOff = false;
                NodeList scripts = e.getElementsByTagName("script");
                for (int j = 0; j < scripts.getLength(); j++) {
                    String state = ((Element) scripts.item(j)).getAttribute("state");
                    on |= state.isEmpty() || "on".equals(state);
                    runOrOff |= "run".equals(state) || "off".equals(state) || "change".equals(state);
                }
                cheat.oneshot = cheat.names.isEmpty() && on && !runOrOff;
                cheat.onoff = cheat.names.isEmpty() && runOrOff;
                cheat.current = cheat.values.isEmpty() ? "" : cheat.values.get(0);
                list.add(cheat);
            }
        } catch (Exception e) {
            list.clear();
        }
        return list;
    }

    private Cheat cheat(long ptr) {
        List<Cheat> list = cheats();
        return ptr >= 1 && ptr <= list.size() ? list.get((int) ptr - 1) : null;
    }

    @Implementation
    protected synchronized EmulatorCore.MameEnvHandler.MameCheatInfo[] loadMameCheatsInfo() {
        List<Cheat> list = cheats();
        EmulatorCore.MameEnvHandler.MameCheatInfo[] infos = new EmulatorCore.MameEnvHandler.MameCheatInfo[list.size()];
        for (int i = 0; i < infos.length; i++) {
            Cheat c = list.get(i);
            boolean parameter = !c.names.isEmpty();
            infos[i] = new EmulatorCore.MameEnvHandler.MameCheatInfo(false, c.oneshot, c.onoff, parameter, false, false,
                    c.current, c.names.toArray(new String[0]), c.values.toArray(new String[0]), i + 1, c.description, "",
                    0, 0, 0, 0, c.status);
        }
        return infos;
    }

    @Implementation
    protected synchronized boolean reloadMameCheats() {
        cheats = null;
        return !cheats().isEmpty();
    }

    @Implementation
    protected synchronized boolean activeMameCheat(long ptr) {
        Cheat c = cheat(ptr);
        if (c == null || !c.oneshot) {
            return false;
        }
        c.applied++;
        return true;
    }

    @Implementation
    protected synchronized boolean selectMameCheatNext(long ptr) {
        Cheat c = cheat(ptr);
        if (c == null) {
            return false;
        }
        c.status = 1;
        return true;
    }

    @Implementation
    protected synchronized boolean selectMameCheatPrevious(long ptr) {
        Cheat c = cheat(ptr);
        if (c == null) {
            return false;
        }
        c.status = 0;
        return true;
    }

    @Implementation
    protected synchronized boolean selectMameCheatDefault(long ptr) {
        Cheat c = cheat(ptr);
        if (c == null) {
            return false;
        }
        c.status = 0;
        c.current = c.values.isEmpty() ? "" : c.values.get(0);
        return true;
    }

    @Implementation
    protected synchronized boolean selectMameValue(long ptr, long value) {
        Cheat c = cheat(ptr);
        if (c == null || !c.values.contains(String.valueOf(value))) {
            return false;
        }
        c.current = String.valueOf(value);
        c.status = 1;
        return true;
    }

    // ---- cards ----

    private static boolean isSlot(String instance, String brief) {
        for (String[] slot : SLOTS) {
            if (slot[0].equals(instance) && slot[1].equals(brief)) {
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected synchronized EmulatorCore.MameEnvHandler.MameCardStatus[] loadMameCardStatus() {
        EmulatorCore.MameEnvHandler.MameCardStatus[] status = new EmulatorCore.MameEnvHandler.MameCardStatus[SLOTS.length];
        for (int i = 0; i < SLOTS.length; i++) {
            String path = cards.get(SLOTS[i][0]);
            status[i] = new EmulatorCore.MameEnvHandler.MameCardStatus(SLOTS[i][0], SLOTS[i][1],
                    path == null ? "" : new File(path).getName(), path == null ? "" : path);
        }
        return status;
    }

    /** RetroGameActivity's dialog passes (instance name, brief name, card path). */
    @Implementation
    protected synchronized boolean loadMameCard(String instance, String brief, String path) {
        if (!isSlot(instance, brief) || path == null || !new File(path).isFile()) {
            return false;
        }
        cards.put(instance, path);
        return true;
    }

    @Implementation
    protected synchronized boolean createMameCard(String instance, String brief, String path) {
        if (!isSlot(instance, brief) || path == null) {
            return false;
        }
        try {
            Files.write(new File(path).toPath(), new byte[CARD_SIZE]);
        } catch (IOException e) {
            return false;
        }
        cards.put(instance, path);
        return true;
    }

    @Implementation
    protected synchronized boolean unLoadMameCard(String instance, String brief) {
        return isSlot(instance, brief) && cards.remove(instance) != null;
    }

    @Implementation
    protected synchronized void unloadAllMameCard() {
        cards.clear();
    }

    // ---- read back by tests ----

    /** A cheat's state by its description: "on"/"off" for on/off cheats, the chosen value, or "applied N" for a one-shot. */
    public synchronized String cheatState(String description) {
        for (Cheat c : cheats()) {
            if (c.description.equals(description)) {
                if (c.oneshot) {
                    return "applied " + c.applied;
                }
                return c.onoff ? (c.status == 0 ? "off" : "on") : c.current;
            }
        }
        return null;
    }

    /** The card inserted in a slot (its file path), or null. */
    public synchronized String cardIn(String instance) {
        return cards.get(instance);
    }
}
