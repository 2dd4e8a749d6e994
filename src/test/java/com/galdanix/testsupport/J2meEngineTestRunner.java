package com.galdanix.testsupport;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * Robolectric's runner, except that the J2ME engine's classes (javax.microedition.*, but the khronos GL classes
 * Android has) load inside the sandbox. Robolectric leaves every javax.* class to the outer class loader, where it
 * would see other android.* classes than the game screen that implements its interfaces; on a device the engine and
 * the screen share one class loader.
 */
public class J2meEngineTestRunner extends RobolectricTestRunner {

    private static final String ENGINE = "javax.microedition.";

    public J2meEngineTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration config = super.createClassLoaderConfig(method);
        return new InstrumentationConfiguration(
                field(config, "classNameTranslations"), field(config, "interceptedMethods"),
                field(config, "instrumentedPackages"), field(config, "instrumentedClasses"),
                field(config, "classesToNotAcquire"), field(config, "packagesToNotAcquire"),
                field(config, "classesToNotInstrument"), field(config, "packagesToNotInstrument"),
                field(config, "classesToNotInstrumentRegex")) {
            @Override
            public boolean shouldAcquire(String name) {
                return (name.startsWith(ENGINE) && !name.startsWith(ENGINE + "khronos."))
                        || super.shouldAcquire(name);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(InstrumentationConfiguration config, String name) {
        try {
            Field field = InstrumentationConfiguration.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(config);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
