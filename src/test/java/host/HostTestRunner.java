package host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import standin.StandInServers;

/**
 * Robolectric, with the stand-in servers (package standin) started before the app and left to the
 * JVM's own class loader, so that every test of the run talks to the same servers; Apache
 * HttpClient too, so that all of its classes come from its jar.
 */
public class HostTestRunner extends RobolectricTestRunner {

    public HostTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            StandInServers.start();
        } catch (java.io.IOException e) {
            throw new InitializationError(e);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("standin.")
                // Apache HttpClient whole from its own jar, not partly from android-all
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
