// Installs the Android Keystore stand-in (DeviceKeyStore) before each Robolectric test's application starts: each test is a new device.
package shadows.device;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.security.Security;

public class DeviceKeyStorePlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        if (Security.getProvider(DeviceKeyStore.NAME) == null) {
            Security.addProvider(new DeviceKeyStore());
        }
        DeviceKeyStore.forgetKeys();
    }
}
