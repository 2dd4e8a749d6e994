// Stand-in for the GaldaNixCore engine (EmulatorCore.FBNeoEnvHandler's natives), as a Robolectric shadow: the IPS patch files FBNeo is given for the game's romset.
package shadows.cores;

import com.galdanix.runtime.EmulatorCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The patch paths set last are kept until they are cleared or others are set. */
@Implements(EmulatorCore.FBNeoEnvHandler.class)
public class ShadowFBNeoEnvHandler {
    private final List<String> ipsPaths = new ArrayList<>();

    @Implementation
    protected synchronized void setIpsPaths(String[] paths) {
        ipsPaths.clear();
        ipsPaths.addAll(Arrays.asList(paths));
    }

    @Implementation
    protected synchronized void clearIpsPaths() {
        ipsPaths.clear();
    }

    public synchronized List<String> getIpsPaths() {
        return new ArrayList<>(ipsPaths);
    }
}
