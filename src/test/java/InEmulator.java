import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;

// Runs each test method inside MicroEmulator's headless device: the game is started once, as
// the emulator starts it, and the test class is loaded again by the MIDlet's class loader so that
// its methods reach the game's classes as the running game has them.
public final class InEmulator extends BlockJUnit4ClassRunner {
	/**
	 * Shared by every test class and method, so the game is started only once for the whole run.
	 */
	private static ClassLoader midletLoader = null;

	public InEmulator(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	protected Statement methodInvoker(final FrameworkMethod method, Object test) {
		return new Statement() {
			public void evaluate() throws Throwable {
				// The instance JUnit passes in is not used: the class is looked up again through
				// the game's loader and initialised there, so its static state is the game's.
				Class<?> inside = Class.forName(getTestClass().getName(), true, loader());
				try {
					// Needs a public no-argument constructor and a test method without parameters.
					inside.getMethod(method.getName()).invoke(inside.getConstructor().newInstance());
				} catch (InvocationTargetException e) {
					// Unwraps the reflective wrapper so that assertion failures and test
					// exceptions are reported as themselves.
					throw e.getCause();
				}
			}
		};
	}

	/**
	 * Synchronized so that two threads cannot both start the emulator.
	 */
	private static synchronized ClassLoader loader() throws Exception {
		if (midletLoader == null) {
			// Must be set before the emulator starts.
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] { "Main" });
			// Polls every 10 ms until the MIDlet exists, with no time limit.
			while (MIDletBridge.getCurrentMIDlet() == null) {
				Thread.sleep(10);
			}
			midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		}
		return midletLoader;
	}
}
