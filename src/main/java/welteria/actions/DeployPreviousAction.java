/*
 * Redeploys the most recent deployment of the project whose file is open in the active editor,
 * reading host, app id, context and project name from that project's "WelteRia" preference node
 * and passing them to JelasticDeployer. When no file editor is active or any of the four stored
 * values is empty, it falls back to running DeployAction instead.
 */
package welteria.actions;

import welteria.JelasticDeployer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public class DeployPreviousAction implements IWorkbenchWindowActionDelegate {


    public void dispose() {
    }

    public void init(IWorkbenchWindow window) {
    }
    
    public static IProject getCurrentSelectedProject()
    {
    	// Only an editor whose input is a workspace file yields a project; any other editor, or no
    	// editor, gives null.
    	IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
    	if(editor != null && editor.getEditorInput() instanceof IFileEditorInput){
    	  IFileEditorInput input = (IFileEditorInput)editor.getEditorInput();
    	  return input.getFile().getProject();
    	}
    	return null;
    }

    public void run(IAction action) {
      IProject currentSelectedProject = getCurrentSelectedProject();
    	
      // Without a project there are no stored deployment settings to read, so the full deploy
      // action runs instead.
      if(currentSelectedProject == null)
      {
    	  new DeployAction().run(action);
    	  return;
      }
      
      IScopeContext projectScope = new ProjectScope(currentSelectedProject);
      IEclipsePreferences projectNode = projectScope.getNode("WelteRia");

      String environment ="";
      String appid="";
      String context = "";
      String project = "";
	  // Each value defaults to an empty string, so a missing node or key ends up in the fallback
	  // check below.
	  if (projectNode != null) {
		  environment = projectNode.get("deployed_last_host", "");
		  appid = projectNode.get("deployed_last_appid", "");
	      context = projectNode.get("deployed_last_context", "");
	      project = projectNode.get("deployed_last_project", "");
	  }
	  
	  // All four values must be present; a partly stored record goes to DeployAction rather than
	  // deploying with blanks.
	  if(environment.isEmpty() || appid.isEmpty() || context.isEmpty() || project.isEmpty())
	  {
    	  new DeployAction().run(action);
    	  return;
	  }
      JelasticDeployer deployer = new JelasticDeployer(project, "", appid, environment, context, null);
      deployer.run();
    }

    public void selectionChanged(IAction action, ISelection selection) {
    }

}
