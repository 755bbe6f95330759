/*
 * Preference page for login, password, provider host and custom host, stored in the activator's
 * preference store. The provider combo lists the session's providers plus a "Custom..." entry
 * whose value is empty; if loading fails, it shows one disabled entry and enables the custom host
 * field. propertyChange revalidates login and password, switches and fills the custom host when
 * the provider changes, and clears the cached session on any value change. Apply and OK also clear
 * the session and refresh the open environment view, and OK succeeds only if a session can then be
 * obtained.
 */
package welteria.preferences;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import welteria.Activator;
import welteria.JelasticSession;
import welteria.JelasticView;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a preference page that is contributed to the Preferences dialog. By
 * subclassing <samp>FieldEditorPreferencePage</samp>, we can use the field support built into JFace
 * that allows us to create a page that is small and knows how to save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They are stored in the preference store of the
 * plug-in's activator.
 */

public class JelasticPreferencesPage
    extends FieldEditorPreferencePage
    implements IWorkbenchPreferencePage {
	private StringFieldEditor jelasticLogin;
	private StringFieldEditor jelasticCustomHost;
	private PasswordFieldEditor jelasticPassword;
	private ComboFieldEditor jelasticHost;
	private String hostValue;
	
	/**
	 * Provider JSON objects with "name" and "host" keys, filled in createFieldEditors and searched
	 * in propertyChange for the selected host.
	 */
	ArrayList<JSONObject> providerList;

	public JelasticPreferencesPage() {
		super(GRID);
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription("User-specific settings");
		
	}

	/**
	 * Creates the field editors. Field editors are abstractions of the common GUI blocks needed to
	 * manipulate various types of preferences. Each field editor knows how to save and restore
	 * itself.
	 */
	public void createFieldEditors() {
		jelasticLogin = new StringFieldEditor("login",
		    "&Login:", getFieldEditorParent());
		jelasticPassword = new PasswordFieldEditor("password",
			    "&Password:", getFieldEditorParent());
		boolean makeActive = false;
		try {
			providerList = JelasticSession.getInstance().getProviderList();
			// One row per provider plus one extra row; with two providers this is a 3x2 array with
			// "Custom..." at index 2.
			String[][] entryNamesAndValues = new String[providerList.size()+1][2];
			for(int i = 0; i < providerList.size(); i++)
			{
				entryNamesAndValues[i][0] = providerList.get(i).getString("name");
				entryNamesAndValues[i][1] = providerList.get(i).getString("host");
			}	
			entryNamesAndValues[providerList.size()][0] = "Custom...";
			entryNamesAndValues[providerList.size()][1] = "";
			// An empty provider list throws here and lands in the catch path, which shows the
			// disabled placeholder combo.
			hostValue =  providerList.get(0).getString("host");
			 jelasticHost = new ComboFieldEditor("apphost",
                    "&Provider", entryNamesAndValues,getFieldEditorParent());
		}catch(Exception e){
			  e.printStackTrace();
	   	      String[][] entryNamesAndValues = new String[1][2];
	   	      entryNamesAndValues[0][0] = "Can't load provider list";
	   	      entryNamesAndValues[0][1] = "";
	   	      jelasticHost = new ComboFieldEditor("apphost",
	   	         "&Host", entryNamesAndValues,getFieldEditorParent());
	   	      jelasticHost.setEnabled(false, getFieldEditorParent());
	   	      makeActive = true;
		}
	    
        
		jelasticCustomHost = new StringFieldEditor("customapphost",
		    "&Custom host:", getFieldEditorParent());
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// An empty stored host means "Custom..." was chosen, so the custom field is editable then,
		// or when no provider list exists.
		if(store.getString("apphost").isEmpty() || makeActive)
		{
			jelasticCustomHost.setEnabled(true, getFieldEditorParent());
		}else{
			jelasticCustomHost.setEnabled(false, getFieldEditorParent());
		}
		addField(jelasticLogin);
		addField(jelasticHost);
		addField(jelasticPassword);
		addField(jelasticCustomHost); 
		// The page loads the stored values after this method, so the stored custom host replaces
		// this provider host. In the failure path hostValue may still be null.
		jelasticCustomHost.setStringValue(hostValue);
	}

    @Override
    protected void checkState() {
	// Runs the base field checks first and keeps their verdict if they already failed.
	super.checkState();
	
	if(!isValid())
	{
		return;
	}
        
	// An empty login returns without further checks, so the page keeps the validity set by the
	// base checks.
	if(jelasticLogin.getStringValue().isEmpty())
	{
		return;
	}
	String email = jelasticLogin.getStringValue();
	
	Pattern pattern;
	Matcher matcher;
	
	String EMAIL_PATTERN = "^(\\w+)([\\-+.\\'][\\w]+)*@(\\w[\\-\\w]*\\.){1,5}([A-Za-z]){2,6}$";
	
	pattern = Pattern.compile(EMAIL_PATTERN);
	matcher = pattern.matcher(email);
	
	setValid(matcher.matches());
	
	if(!isValid())
	{
		return;
	}
	
	// The password is checked only once the email is valid, and it must be non-empty.
	setValid(!jelasticPassword.getStringValue().isEmpty());
	
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent event) {
	super.propertyChange(event);
	
	if(event.getProperty().equals("field_editor_value")) {
	   if(event.getSource() == jelasticLogin || event.getSource() == jelasticPassword ) {
	       
	       checkState();
	   }
	   if(event.getSource() == jelasticHost)
	   {
		   // The "Custom..." entry has an empty value, which leads to the else branch below.
		   if(!event.getNewValue().toString().isEmpty())
		   {
			   JSONObject provider = null;
			   jelasticCustomHost.setEnabled(false, getFieldEditorParent());
			   String selectedHost = (String) event.getNewValue();
			   if(selectedHost == null)
				   return;
			   
			   if(selectedHost.isEmpty())
				   return;
			   
			   try {
			          // The loop does not stop at a match, so with duplicate hosts the last
			          // matching provider wins.
			          for(JSONObject obj : providerList)
				      {
			        	  if(obj.getString("host").compareTo(selectedHost) == 0)
			        	  {
			        		  provider = obj;
			        	  }
				      }
			          if(provider == null)
			        	  return;
			        	  
			          // The chosen provider's host is copied into the custom host field, so that
			          // field mirrors the selected provider.
			          jelasticCustomHost.setStringValue(provider.getString("host"));
			      }catch(JSONException e) {
				    e.printStackTrace();
				    return;
			      }
		   }else{
			   IPreferenceStore store = Activator.getDefault().getPreferenceStore();
			   // The empty host is written to the store right away, before Apply or OK.
			   store.putValue("apphost", "");
			   jelasticCustomHost.setEnabled(true, getFieldEditorParent());
		   }
	   }
	   
	   // Dropping the cached session after any value change makes the next request log in with the
	   // edited settings.
	   JelasticSession.getInstance().clearSession();    
	}
    }

	public void init(IWorkbench workbench) {
	}
	
	/**
	 * Does nothing unless a session exists and the view is open; the reload callback posts the
	 * tree update to the UI thread with asyncExec, and the view is checked again there because it
	 * may have closed by then.
	 */
	private void refreshView() {
		
		String session = JelasticSession.getInstance().getSession();
		if(session == null)
			return;
		
		if(JelasticView.instance == null)
			return;
		    
		    JelasticSession.getInstance().getEnvironmentList().refreshJob(new Runnable() {
			@Override
			public void run() {
				Display.getDefault().asyncExec(new Runnable() {
                                        @Override
					public void run() {
						if (JelasticView.instance != null) 
						{
							  
							JelasticView.instance.treeViewer.setInput(JelasticSession.getInstance().getEnvironmentList());
						}
					}});
			}
		    }).schedule();
	}

	@Override
	public void performApply() {
		super.performApply();
		JelasticSession.getInstance().clearSession();
		refreshView();
	}

	@Override
	public boolean performOk() {
		boolean result = super.performOk();
		JelasticSession.getInstance().clearSession();
		refreshView();
		// OK reports success only when the base save succeeded and getSession(true) returns a
		// non-null session; otherwise it returns false.
		if(result && JelasticSession.getInstance().getSession(true) != null)
		{
				return true;
		}
		return false;
	}
}
