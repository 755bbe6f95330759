/*
 * Drives the view and its preference page through the workbench UI from start to end. It opens the
 * view, waits for its tree to list two environments and checks them with their children. It then
 * opens the preference dialog, checks that the page rejects bad input, that OK keeps the dialog
 * open for one password and closes it for another, and that the tree then reloads. Finally it
 * hides the view.
 */
package welteria;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(StandIn.class)
class ViewTest {
	// The tree's rows, each with its children in brackets.
	private static String rows(TreeItem[] items) {
		List<String> rows = new ArrayList<String>();
		for (TreeItem item : items)
			rows.add(item.getText() + (item.getItemCount() > 0 ? " " + rows(item.getItems()) : ""));
		return rows.toString();
	}

	// Types into a field editor's text as a person does: the key release makes it validate.
	private static void type(Text text, String value) {
		text.setText(value);
		text.notifyListeners(SWT.KeyUp, new Event());
	}

	@Test
	void listsTheEnvironmentsWithContextsAndNodesAndFollowsTheAccountOfThePreferences() throws Exception {
		StandIn.account("dev@example.com", "secret");
		StandIn.workbench("IWorkbenchPage", StandIn.activePage(), "showView", "welteria.JelasticView");
		JelasticView view = JelasticView.instance;
		StandIn.waitFor(() -> view.treeViewer.getTree().getItemCount() == 2);
		// Expanding first makes the child items exist for rows to read.
		view.treeViewer.expandAll();
		assertEquals("[shop [ROOT, tomcat7, mysql5], blog [tomcat7]]", rows(view.treeViewer.getTree().getItems()));

		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null,
				"welteria.preferences.JelasticPreferencesPage", null, null);
		// With blocking off, open returns at once and the test can keep driving the dialog.
		dialog.setBlockOnOpen(false);
		dialog.open();
		assertEquals(List.of("Local stand-in cloud", "Custom..."),
				List.of(StandIn.find(dialog.getShell(), Combo.class).get(0).getItems()));
		IPreferencePage jelastic = (IPreferencePage) dialog.getSelectedPage();
		List<Text> fields = StandIn.find((Composite) jelastic.getControl(), Text.class);
		Text login = fields.get(0), password = fields.get(1);
		type(login, "not an email");
		assertEquals(false, jelastic.isValid());
		type(login, "ops@example.com");
		type(password, "");
		assertEquals(false, jelastic.isValid());
		type(password, "wrong");
		// With the password "wrong", OK leaves the dialog open.
		StandIn.press(dialog.getShell(), IDialogConstants.OK_ID);
		assertEquals(false, dialog.getShell() == null);
		type(password, "other");
		StandIn.press(dialog.getShell(), IDialogConstants.OK_ID);
		assertEquals(null, dialog.getShell());
		// The tree reloads for the new account.
		StandIn.waitFor(() -> rows(view.treeViewer.getTree().getItems()).startsWith("[wiki"));

		StandIn.workbench("IWorkbenchPage", StandIn.activePage(), "hideView", view);
		// Hiding the view clears the static instance.
		assertEquals(null, JelasticView.instance);
	}
}
