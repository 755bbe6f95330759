package welteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view of the account's environments: each by domain, under it its contexts by name and its
 * nodes by node type.
 */
public class JelasticView extends ViewPart {
	// The open view, null once it is closed.
	public static JelasticView instance;
	public TreeViewer treeViewer;

	@Override
	public void createPartControl(Composite parent) {
		treeViewer = new TreeViewer(parent);
		treeViewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				List<Object> environments = new ArrayList<Object>();
				for (Environment environment : (EnvironmentList) input)
					environments.add(environment);
				return environments.toArray();
			}

			@Override
			public Object[] getChildren(Object element) {
				List<Object> children = new ArrayList<Object>();
				if (element instanceof Environment) {
					for (Context context : (Environment) element)
						children.add(context);
					try {
						children.addAll(Arrays.asList(((Environment) element).getNodeList().getNodes()));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return children.toArray();
			}

			@Override
			public Object getParent(Object element) {
				if (element instanceof Context)
					return ((Context) element).getParent();
				if (element instanceof Environment)
					return ((Environment) element).getParent();
				return null;
			}

			@Override
			public boolean hasChildren(Object element) {
				return getChildren(element).length > 0;
			}
		});
		treeViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				String key = element instanceof Environment ? "domain" : element instanceof Context ? "context" : "nodeType";
				return ((JSONObject) element).optString(key);
			}
		});
		instance = this;
		JelasticSession.getInstance().getEnvironmentList().getEnvironmentsJob(new Runnable() {
			@Override
			public void run() {
				if (!treeViewer.getControl().isDisposed())
					treeViewer.setInput(JelasticSession.getInstance().getEnvironmentList());
			}
		}).schedule();
	}

	@Override
	public void setFocus() {
		treeViewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		instance = null;
		super.dispose();
	}
}
