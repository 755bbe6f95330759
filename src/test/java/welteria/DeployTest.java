package welteria;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import welteria.actions.DeployPreviousAction;

@ExtendWith(StandIn.class)
class DeployTest {
	static IProject project;

	@BeforeAll
	static void createProject() throws Exception {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("webapp");
		project.create(null);
		project.open(null);
		project.getFolder("WebContent").create(true, true, null);
		project.getFile("WebContent/index.html").create(new ByteArrayInputStream("<p>hi</p>".getBytes()), true, null);
	}

	@AfterAll
	static void deleteProject() throws Exception {
		project.delete(true, null);
	}

	@BeforeEach
	void signIn() {
		StandIn.account("dev@example.com", "secret");
	}

	// Opens the Deploy dialog for the project given (or none, and then types the project's name),
	// chooses the environment, types the context and presses Deploy; gives the contexts that the
	// dialog listed for the environment.
	private String[] deployThroughDialog(IProject given, String domain, String context) throws Exception {
		DeployAppDialog dialog = new DeployAppDialog(given, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		for (Text text : StandIn.find(dialog.getShell(), Text.class)) {
			if (given == null && text.getToolTipText() != null)
				text.setText(project.getName());
		}
		Table table = StandIn.find(dialog.getShell(), Table.class).get(0);
		StandIn.waitFor(() -> table.getItemCount() == 2);
		for (int i = 0; i < table.getItemCount(); i++) {
			if (table.getItem(i).getText().equals(domain))
				table.setSelection(i);
		}
		table.notifyListeners(SWT.Selection, new Event());
		Combo combo = StandIn.find(dialog.getShell(), Combo.class).get(0);
		String[] listed = combo.getItems();
		combo.setText(context);
		StandIn.press(dialog.getShell(), IDialogConstants.OK_ID);
		return listed;
	}

	// The contexts of the environment in the list as last loaded.
	private static List<String> contexts(String domain) {
		List<String> contexts = new ArrayList<String>();
		for (Context context : JelasticSession.getInstance().getEnvironmentList().getEnvironmentByDomain(domain))
			contexts.add(context.optString("context"));
		return contexts;
	}

	@Test
	void deploysThroughTheDialogThenDeployPreviousRepeatsIt() throws Exception {
		StandIn.workbench("ide.IDE", null, "openEditor", StandIn.activePage(), project.getFile("WebContent/index.html"), "org.eclipse.ui.DefaultTextEditor");
		assertArrayEquals(new String[] { "ROOT" }, deployThroughDialog(project, "shop", "shopapp"));
		String deployed = "Project webapp was deployed to shop under context shopapp.";
		assertEquals(List.of(deployed), StandIn.messages);
		// The deploy loads the list again, so the cloud's new context shows without a reload.
		StandIn.waitFor(() -> contexts("shop").equals(List.of("ROOT", "shopapp")));
		IEclipsePreferences stored = new ProjectScope(project).getNode("WelteRia");
		assertEquals("shop a1f3 webapp shopapp", stored.get("deployed_last_host", "") + " " + stored.get("deployed_last_appid", "")
				+ " " + stored.get("deployed_last_project", "") + " " + stored.get("deployed_last_context", ""));

		StandIn.messages.clear();
		new DeployPreviousAction().run(null);
		assertEquals(List.of(deployed), StandIn.messages);
	}

	@Test
	void deploysAProjectChosenInTheDialogOpenedWithoutOne() throws Exception {
		deployThroughDialog(null, "shop", "chosen");
		assertEquals("Project webapp was deployed to shop under context chosen.", StandIn.messages.get(StandIn.messages.size() - 1));
		assertEquals("chosen", new ProjectScope(project).getNode("WelteRia").get("deployed_last_context", ""));
	}

	@Test
	void refusesAnEnvironmentThatIsNotRunning() throws Exception {
		deployThroughDialog(project, "blog", "blogapp");
		assertTrue(StandIn.messages.get(0).contains("Selected environment is not running."));
		// The refused dialog stays open for another choice; close it.
		for (Shell shell : Display.getCurrent().getShells()) {
			if (shell.getText().startsWith("Deploy Project"))
				shell.close();
		}
		StandIn.reload();
		assertEquals(List.of(), contexts("blog"));
	}

	@Test
	void failedDeployDoesNotRunTheCallback() {
		StandIn.account("dev@example.com", "wrong");
		boolean[] ran = { false };
		new JelasticDeployer("webapp", "", "a1f3", "shop", "failed", () -> ran[0] = true).run();
		assertFalse(ran[0]);
		assertTrue(StandIn.messages.get(0).contains("Can't sign in"), StandIn.messages.toString());
	}
}
