/*
 * Shows a dialog that picks a workspace project, an application context and a Jelastic
 * environment, then deploys the project there. Building the dialog lays out a three-column form
 * and schedules a job that loads the session's environment list; updateCallback then rebuilds the
 * table rows from that list, and the reload link reruns it through a refresh job. Listeners on the
 * text field, combo, browse button and table copy the user's choices into selectedProject,
 * currentContext and currentEnvToDeploy. okPressed reads those fields, checks that the chosen
 * environment is running, closes the dialog and runs JelasticDeployer, whose callback saves the
 * choices in project preferences.
 */
package welteria;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import welteria.data.EnvironmentStatus;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.service.prefs.BackingStoreException;

public class DeployAppDialog extends TitleAreaDialog {
	private Text projectText;
	/**
	 * Domain of the environment picked in the table; it stays null until a row is selected and
	 * survives table reloads, so the Deploy button keeps its state after a refresh.
	 */
	private String currentEnvToDeploy = null;
	/**
	 * Sent to the deployer as is, so the empty string is what deploys when the user never types or
	 * picks a context.
	 */
	private String currentContext = "";
	
	/**
	 * Set in okPressed before the deployer starts and read again by the deployer's callback when
	 * it saves preferences.
	 */
	private String appid;
	
	private String selectedProject;
	private Button chooseProjectButton;
	private Combo contextCombo;
	

	private Table table;
	private Button deployButton;
	private Link reloadTableLink;
	private IProject project;

	
	public IProject getProject(){
		return project;
	}
	
	public DeployAppDialog(IProject project, Shell parentShell) {
		super(parentShell);
		// With a null project the error is shown, but the dialog is still built with project and
		// selectedProject left null, so the user must browse for a project.
		if (project == null) {
			ErrorDialog.openError(getShell(),
					"Error", "Deploy app error", new Status(IStatus.ERROR,"Jelastic Eclipse Plugin", IStatus.OK,"Project is not set. Open any file from this project", null));
		}
		else {
			this.project = project;
			if (this.project != null)
				selectedProject = project.getName();
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Deploy Project to Jelastic Cloud Platform");
		setHelpAvailable(false);

	}


	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// Reuses the standard OK button as Deploy and disables it; the table selection listener
		// and updateCallback enable it once an environment domain is known.
		deployButton = getButton(IDialogConstants.OK_ID);
		deployButton.setText("Deploy");
		deployButton.setEnabled(false);
		getShell().setDefaultButton(deployButton);
	}

	@Override
	protected Control createContents(Composite parent) {
		// super.createContents builds both the dialog area and the button bar, so every widget and
		// deployButton exists before the calls below use them.
		Control contents = super.createContents(parent);

		setTitle("Deploy project");
		try (InputStream stream = getClass().getClassLoader()
				.getResource("icons/panel/jelastic.png").openStream()) {
			// The title image belongs to this dialog, so a dispose listener on the shell frees it
			// when the dialog closes; if the resource cannot be read, the stack trace is printed
			// and the dialog just has no title image.
			Image image = new Image(null, stream);
			setTitleImage(image);
			getShell().addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					image.dispose();
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}

		// initializeControls runs before the listeners are added, so filling projectText here does
		// not fire its modify listener; selectedProject was already set by the constructor.
		initializeControls();
		addEventHandlers();
		fieldChanged();
		return contents;

	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(parent, SWT.NULL);

		GridData containerGridData = new GridData(GridData.FILL_HORIZONTAL);

		container.setLayoutData(containerGridData);

		GridLayout gridLayout = new GridLayout();
		// Rows fill the three columns as label, text and Browse button; then label and a combo
		// spanning two; then a spacer spanning all three; then a table label spanning two beside
		// the reload link; and finally the table spanning three.
		gridLayout.numColumns = 3;
		gridLayout.marginHeight = 8;
		gridLayout.marginWidth = 8;
		gridLayout.makeColumnsEqualWidth = false;

		container.setLayout(gridLayout);

		// project text

		Label projectLabel = new Label(container, SWT.NULL);
		projectLabel.setText("Project:");

		projectText = new Text(container, SWT.BORDER);
		projectText.setToolTipText("Select project to deploy. Make sure it's web project.");
		projectText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		chooseProjectButton = new Button(container, SWT.NONE);
		chooseProjectButton.setText("Browse...");

		// context combo
		
		GridData comboGrid = new GridData(GridData.FILL_HORIZONTAL);
		comboGrid.horizontalSpan = 2;
		comboGrid.horizontalAlignment = GridData.FILL;
		
		Label contextLabel = new Label(container, SWT.NONE);
		contextLabel.setText("Context:");
		
		contextCombo = new Combo(container, SWT.DROP_DOWN | SWT.BORDER); 
		contextCombo.setToolTipText("Enter your context name or select environment to get existing contexts.");
		contextCombo.setLayoutData(comboGrid);
		
		// some space
		
		new Label(container, SWT.NULL).setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, true, 3, 1));
		
		// environment table
		
		Label tableLabel = new Label(container, SWT.NULL);
		tableLabel.setText("Select environment to deploy:");
		tableLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, true, 2, 1));

		reloadTableLink = new Link(container, SWT.NONE);
		reloadTableLink.setText("<a href=\"#\">Reload list</a>");
		reloadTableLink.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false,
				1, 1));

		GridData tableGridData = new GridData(GridData.FILL_BOTH);
		tableGridData.horizontalSpan = 3;
		tableGridData.minimumHeight = 150;
		// The table asks for at least 150 pixels of height even when it has few rows.
		tableGridData.heightHint = 150;

		table = new Table(container, SWT.MULTI | SWT.BORDER);
		table.setToolTipText("Choose environment with Java support to deply to.");
		table.setHeaderVisible(true);
		table.setLinesVisible(true);


		domainColumn = new TableColumn(table, SWT.NONE);
		domainColumn.setText("Environment domain");
		table.setSortColumn(domainColumn);
		typeColumn = new TableColumn(table, SWT.NONE);
		typeColumn.setText("Type");
		statusColumn = new TableColumn(table, SWT.NONE);
		statusColumn.setText("Status");
		domainColumn.pack();
		typeColumn.pack();
		statusColumn.pack();
		domainColumn.setResizable(true);
		typeColumn.setResizable(true);
		statusColumn.setResizable(true);
	
		
		table.setLayoutData(tableGridData);
		
		
		// Loading runs as a scheduled job and fills the table later through updateCallback, so the
		// table is empty when the dialog first appears.
		JelasticSession.getInstance().getEnvironmentList()
				.getEnvironmentsJob(updateCallback).schedule();
		
		// Added to parent rather than container, so the note sits below the whole form grid.
		Label notice = new Label(parent, SWT.LEFT);
		notice.setText("  Note: Only Java web projects are supported by this plug-in for now.");
		notice.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, true, 2, 1));
		
		return container;
	}
	
	public void updateTableColumnSize(){
		domainColumn.pack();
		typeColumn.pack();
		statusColumn.pack();
		// The domain column takes all width left after the other two are packed; for example a
		// client width of 400 with Type at 50 and Status at 70 gives Domain 280.
		domainColumn.setWidth(table.getClientArea().width - typeColumn.getWidth() - statusColumn.getWidth());
	}
	
	
	TableColumn domainColumn, typeColumn, statusColumn;
	private Runnable updateCallback = new Runnable() {

		@Override
		public void run() {	
			// Rebuilds every row from the session's environment list, so rows from an earlier load
			// never remain.
			table.removeAll();
			for (Environment env: JelasticSession.getInstance().getEnvironmentList()){			
				try {
					// The row is created before the JSON is read, so an environment whose status
					// or domain cannot be read leaves a blank row, shows an error dialog and the
					// loop goes on with the next one.
					TableItem item = new TableItem(table, SWT.NONE);
					int statusCode = env.getInt("status");
					EnvironmentStatus status = EnvironmentStatus.forValue(statusCode);
					String statusString = "";

					//translate status
					switch (status){
					case ENV_STATUS_TYPE_RUNNING: statusString = "Running"; break;
					case ENV_STATUS_TYPE_DOWN: statusString = "Stopped"; break;
					case ENV_STATUS_TYPE_LAUNCHING:	statusString = "Launching"; break;
					case ENV_STATUS_TYPE_SLEEP: statusString = "Sleeping"; break;
					case ENV_STATUS_TYPE_UNKNOWN: statusString = "Unknown"; break;
					case ENV_STATUS_TYPE_CREATING: statusString = "Creating"; break;
					case ENV_STATUS_TYPE_CLONING: statusString = "Cloning"; break;
					case ENV_STATUS_TYPE_NOT_EXISTS: statusString = "Not exists"; break;
					case ENV_STATUS_TYPE_EXPORTING: statusString = "Exporting"; break;
					case ENV_STATUS_TYPE_MIGRATING: statusString = "Migrating"; break;
					case ENV_STATUS_TYPE_BROKEN: statusString = "Broken"; break;
					case ENV_STATUS_TYPE_UPDATING: statusString = "Updating"; break;
					case ENV_STATUS_TYPE_STOPPING: statusString = "Stopping"; break;
					// Going to sleep is shown with the same Sleeping label as a sleeping
					// environment.
					case ENV_STATUS_TYPE_GOING_TO_SLEEP: statusString = "Sleeping"; break;
					default: statusString = "Unknown";
					}

					// The first column holds the domain, which the selection listener later reads
					// back as the key for getEnvironmentByDomain; the Type column always reads
					// Java.
					item.setText(new String[]{env.getString("domain"),"Java",statusString});
					updateTableColumnSize();
					deployButton = getButton(IDialogConstants.OK_ID);
					deployButton.setEnabled(currentEnvToDeploy != null);
				} catch (JSONException e) {
					Status status = new Status(IStatus.ERROR,
					"Jelastic Eclipse Plugin", IStatus.OK,
					"Unknown response", null);
					ErrorDialog.openError(getShell(),
							"Error", "Jelastic dashboard error", status);
				}
			}
			table.setSortColumn(table.getColumn(0));
		}
	};

	@Override
	protected void okPressed() {
		// Both a project name and an environment domain must be set; otherwise an error dialog is
		// shown, nothing is deployed and the dialog stays open.
		if ((selectedProject != null) && (currentEnvToDeploy!=null)) {
			appid = "";
			try {
				// Looks up the chosen environment by domain from the session list and takes its
				// appid, which identifies the target for the deployer and is saved by the
				// callback.
				appid = JelasticSession.getInstance().getEnvironmentList()
						.getEnvironmentByDomain(currentEnvToDeploy)
						.getString("appid");
				int status = JelasticSession.getInstance()
					.getEnvironmentList().getEnvironmentByDomain(currentEnvToDeploy).getInt("status");
				// Any status other than running stops the deploy with a "not running" error.
				if (EnvironmentStatus.forValue(status) != EnvironmentStatus.ENV_STATUS_TYPE_RUNNING){
					ErrorDialog.openError(getShell(),
							"Error","Deploy app error", new Status(
									IStatus.ERROR, "Jelastic Eclipse Plugin",
							IStatus.OK, "Selected environment is not running.", null));
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Status status = new Status(IStatus.ERROR,
						"Jelastic Eclipse Plugin", IStatus.OK, e.getMessage(),
						null);
				ErrorDialog.openError(getShell(),
						"Error", "Error deploying app to environment", status);
				return;
			}
			super.okPressed();
			// Closes the dialog, then runs the deployer in this thread. Its callback stores the host,
			// appid, project and context in this project's preferences under the plugin node, or in
			// the chosen project's when the dialog was opened without one.
			new JelasticDeployer(selectedProject, "", appid,
					currentEnvToDeploy, currentContext, new Runnable() {
						// Remember parameters, used for deployment
						@Override
						public void run() {
							// Uses the dialog's project when it has one, otherwise resolves the
							// chosen name in the workspace root, so the keys land in the project
							// that was deployed.
							IScopeContext projectScope = new ProjectScope(project != null ? project
									: ResourcesPlugin.getWorkspace().getRoot().getProject(selectedProject));
							IEclipsePreferences projectNode = projectScope
									.getNode("WelteRia");
							if (projectNode != null) {
								projectNode.put("deployed_last_host",
										currentEnvToDeploy);
								projectNode.put("deployed_last_appid", appid);
								projectNode
										.put("deployed_last_project", selectedProject);
								projectNode.put("deployed_last_context", currentContext);
							}
							try {
								// Flushing writes the four keys to the project's preference store;
								// a write failure is only printed and the deploy itself is not
								// affected.
								projectNode.flush();
							} catch (BackingStoreException e) {
								e.printStackTrace();
							}
						}
					}).run();
		} else {
			ErrorDialog.openError(getShell(), "Error", "Deploy app error",
					new Status(IStatus.ERROR, "Jelastic Eclipse Plugin",
							IStatus.OK, "Project or environment are not set.",
							null));
		}
	}

	private void addEventHandlers() {
		// add modify listener
		
		contextCombo.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// Tracks every edit, whether typed or picked from the list, so currentContext
				// always matches the combo text at the time Deploy is pressed.
				currentContext = contextCombo.getText();
			}
		});
		
		
		projectText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// The project handle is resolved from the workspace root by name and its name
				// taken back, so selectedProject ends up equal to the typed text.
				selectedProject = ResourcesPlugin.getWorkspace().getRoot()
						.getProject(projectText.getText()).getName();
			}
		});
		chooseProjectButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IJavaProject chosenProject = chooseProject();
				if (chosenProject != null) {
					selectedProject = chosenProject.getElementName();
					if (selectedProject != null)
						projectText.setText(selectedProject);
				}
			}

		});
		
		table.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The table allows multiple selection, but only the first selected row is used,
				// and getText returns its first column, the domain.
				TableItem[] items = table.getSelection();				
				if(items.length > 0) {
					currentEnvToDeploy = items[0].getText();					
					try {
						deployButton = getButton(IDialogConstants.OK_ID);
						// Deploy is enabled as soon as a row is chosen, before its contexts are
						// read, so a failure reading contexts still leaves the button usable.
						deployButton.setEnabled(true);
						
						
						EnvironmentList envs = JelasticSession.getInstance().getEnvironmentList();
						JSONObject selectedEnv = envs.getEnvironmentByDomain(currentEnvToDeploy);
						JSONArray contextArray = selectedEnv.getJSONArray("contexts");
						
						// With no contexts the combo keeps whatever items it held before, which
						// may be another environment's contexts.
						if (contextArray.length() == 0)
							return;
						
						ArrayList<String> contextNames = new ArrayList<String>();
						for (int i = 0; i < contextArray.length(); i++){
							contextNames.add(contextArray.getJSONObject(i).getString("context"));
						}
						contextCombo.removeAll();
						// Each entry in the contexts array gives its context string; for example
						// contexts named ROOT and shop become the two combo items.
						contextCombo.setItems(contextNames.toArray(new String[contextNames.size()]));
		           
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				
			}
		});
		
		reloadTableLink.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				JelasticSession.getInstance().getEnvironmentList()
				.refreshJob(updateCallback).schedule();
			}
		});
	}

	private IJavaProject chooseProject() {
		IJavaProject[] javaProjects;
		try {
			javaProjects = JavaCore.create(
					ResourcesPlugin.getWorkspace().getRoot()).getJavaProjects();

		} catch (JavaModelException e) {
			// A failure to read the Java model yields an empty list, so the chooser opens with no
			// choices rather than failing.
			javaProjects = new IJavaProject[] {};
		}

		List<IJavaProject> webProjects = new ArrayList<IJavaProject>();
		// Every Java project in the workspace is offered, with no further check on project type.
		for (IJavaProject javaProject : javaProjects)
				webProjects.add(javaProject);

		ILabelProvider labelProvider = new JavaElementLabelProvider(
				JavaElementLabelProvider.SHOW_DEFAULT);
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(
				getShell(), labelProvider);
		dialog.setTitle("Project Selection");
		dialog.setMessage("Choose a project to deploy");
		dialog.setElements(webProjects.toArray(new IJavaProject[] {}));
		// Preselects the project the dialog was opened for, so pressing OK at once in the chooser
		// keeps the current project.
		dialog.setInitialSelections(new Object[] { JavaCore.create(project) });
		dialog.setHelpAvailable(false);

		if (dialog.open() == Window.OK) {
			// Only the first result is used; a cancelled chooser returns null and the caller
			// leaves selectedProject unchanged.
			return (IJavaProject) dialog.getFirstResult();
		}
		return null;
	}

	private void fieldChanged() {
		validateFields();
		updateControls();
	}


	private void initializeControls() {
		if (project != null) {
			projectText.setText(project.getName());
		}
	}

	private void updateControls() {

	}

	@SuppressWarnings("unused")
	private void validateFields() {

	}

}
