package welteria;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Test extension: runs the cloud stand-in of stubs/ on a free port for a test class, points the
 * preferences at it, and closes the plug-in's message dialogs, keeping their texts in
 * {@link #messages}.
 */
final class StandIn implements BeforeAllCallback, AfterAllCallback {
	static final List<String> messages = new ArrayList<String>();
	private static Process process;
	private static final Listener CLOSER = event -> {
		if (event.widget instanceof Shell shell && shell.getData() instanceof IconAndMessageDialog dialog) {
			List<String> texts = new ArrayList<String>();
			for (Label label : find(shell, Label.class)) {
				if (!label.getText().isEmpty())
					texts.add(label.getText());
			}
			messages.add(String.join("\n", texts));
			shell.getDisplay().asyncExec(dialog::close);
		}
	};

	@Override
	public void beforeAll(ExtensionContext context) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		process = new ProcessBuilder("python3", System.getProperty("welteria.stubs") + "/jelastic_cloud.py",
				String.valueOf(port)).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		System.setProperty("welteria.providers", "http://localhost:" + port + "/providers");
		Activator.getDefault().getPreferenceStore().setValue("apphost", "http://localhost:" + port);
		account("dev@example.com", "secret");
		Display.getCurrent().addFilter(SWT.Show, CLOSER);
		ErrorDialog.AUTOMATED_MODE = false;
	}

	@Override
	public void afterAll(ExtensionContext context) {
		process.destroy();
		Display.getCurrent().removeFilter(SWT.Show, CLOSER);
	}

	static void account(String login, String password) {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.setValue("login", login);
		store.setValue("password", password);
		JelasticSession.getInstance().clearSession();
		messages.clear();
	}

	// Loads the environment list again from the cloud.
	static EnvironmentList reload() throws InterruptedException {
		Job job = JelasticSession.getInstance().getEnvironmentList().refreshJob(() -> {});
		job.schedule();
		job.join();
		return JelasticSession.getInstance().getEnvironmentList();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			if (!Display.getCurrent().readAndDispatch())
				Thread.sleep(10);
		}
	}

	/**
	 * Calls a method of type org.eclipse.ui.TYPE by reflection (target null for a static one). A
	 * plain reference to package org.eclipse.ui from the tests would make Tycho's generated test
	 * fragment import it from org.eclipse.ui.workbench alone, which hides the part that
	 * org.eclipse.ui.ide holds (IFileEditorInput) from the plug-in's own classes.
	 */
	static Object workbench(String type, Object target, String method, Object... args) throws Exception {
		next: for (Method candidate : Class.forName("org.eclipse.ui." + type).getMethods()) {
			if (!candidate.getName().equals(method) || candidate.getParameterCount() != args.length)
				continue;
			for (int i = 0; i < args.length; i++) {
				if (!candidate.getParameterTypes()[i].isInstance(args[i]))
					continue next;
			}
			return candidate.invoke(target, args);
		}
		throw new NoSuchMethodException(method);
	}

	static Object activePage() throws Exception {
		Object workbench = workbench("PlatformUI", null, "getWorkbench");
		return workbench("IWorkbenchWindow", workbench("IWorkbench", workbench, "getActiveWorkbenchWindow"), "getActivePage");
	}

	static <T> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite)
				found.addAll(find((Composite) child, type));
		}
		return found;
	}

	// Presses the dialog button of that id, as a click does.
	static void press(Shell shell, int id) {
		for (Button button : find(shell, Button.class)) {
			if (Integer.valueOf(id).equals(button.getData()))
				button.notifyListeners(SWT.Selection, new Event());
		}
	}
}
