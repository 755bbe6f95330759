package welteria.actions;

import welteria.DeployAppDialog;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * Workbench action that opens the Deploy dialog for the project of the file in the active editor.
 */
public class DeployAction implements IWorkbenchWindowActionDelegate {

	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
	}

	public void run(IAction action) {
		new DeployAppDialog(DeployPreviousAction.getCurrentSelectedProject(),
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).open();
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
}
