/*
 * Builds a debugging window that shows a scene's object graph as a Swing tree, with the selected
 * object's getter values in a table below it. reload walks the Scene by reflection: makeNode
 * creates a node for each SceneItem and recurses into assembly children, then addChildren calls
 * the getters that ClassCache supplies and wraps each result in a node chosen by its kind. A set
 * of class names on the current path, copied at each level, keeps a class from being expanded
 * again beneath itself. updateTable reads the selection from the tree, so reload must build _tree
 * first; the constructor runs reload before the window can deliver any event.
 */
package star.viewer;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Observable;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import star.scenefile.AssemblyItem;
import star.scenefile.GraphicsItem;
import star.scenefile.Scene;
import star.scenefile.SceneItem;

import vtk.vtkActor;
import vtk.vtkAssembly;
import vtk.vtkDataArray;
import vtk.vtkDataSet;
import vtk.vtkDataSetAttributes;
import vtk.vtkMapper;
import vtk.vtkObject;
import vtk.vtkProp3D;
import vtk.vtkProp3DCollection;

public class SceneTree extends JFrame implements MouseListener {
	/**
	 * Digit count handed to PropertyTable when the precision box is ticked; -1 is passed instead
	 * when it is cleared.
	 */
	private static int PRECISION = 3;

	private Scene _scene;

	private SceneTreeNode _root;

	private JTree _tree;

	private JSplitPane _splitter;

	private JCheckBox _limitPrecision;

	// NOTE:  Observables need to notify via setChanged() + notifyObservers().
	private static class ChangedObservable extends Observable {
		@Override
		public void notifyObservers() { super.setChanged(); super.notifyObservers();}
	}

	/**
	 * Handed to every PropertyTable that updateTable creates, and exposed to outside observers
	 * through getChangedObservable.
	 */
	private ChangedObservable _observable = new ChangedObservable();

	public SceneTree(Scene s) {
		_scene = s;
		
		Box vbox = Box.createVerticalBox();
		
		_splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, null, null);
		// Vertical split, so the tree sits on top and takes 60% of any extra height; the table
		// sits below.
		_splitter.setResizeWeight(.6);
		vbox.add(_splitter);
		
		Box buttons = Box.createHorizontalBox();
		_limitPrecision = new JCheckBox("Limit floating point precision?", true);
		_limitPrecision.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateTable();
			}
		});
		buttons.add(_limitPrecision);
		buttons.add(Box.createHorizontalGlue());
		
		JButton reload = new JButton("Reload");
		reload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				reload();
			}
		});
		buttons.add(reload);
		
		buttons.setAlignmentX(0f);
		vbox.add(buttons);
		
		getContentPane().add(vbox);

		setTitle("Debug - STAR-View+ Objects");
	    setPreferredSize(new Dimension(400, 600));
		
		// Builds the tree before pack so that the preferred size includes it.
		reload();
		
		pack();
	}
	
	public Observable getChangedObservable() { return _observable; }
	
	/**
	 * Each top-level build starts with an empty visited set, so a reload never inherits state from
	 * an earlier one.
	 */
	private SceneTreeNode makeNode(SceneItem s, SceneTreeNode parent, String name) {
		TreeSet<String> visited = new TreeSet<String>();
		return makeNode(s, parent, name, visited);
	}

	private static SceneTreeNode makeNode(SceneItem s, SceneTreeNode parent, String name, TreeSet<String> origVisited) {
		SceneTreeNode child = null;
		try {
			@SuppressWarnings("rawtypes")
			Class clazz = s.getClass();
			Debug.println("makeNode("+s.getName()+"):  clazz: " + clazz);
			// Uses a fresh copy of the set, so the class added here is seen only by this node's
			// descendants and not by its siblings.
			TreeSet<String> visited = addVisitedClass(origVisited, clazz); 
			child = new SceneItemNode(s, parent, name);
			if (s instanceof AssemblyItem) {
				// Assembly children are added before the getter-derived children, so they appear
				// first under the node.
				for (GraphicsItem g : ((AssemblyItem) s).getChildren()) {
					child.addChild(makeNode(g, child, g.getName(), visited));
				}
			}
			addChildren(child, s, visited);
		} catch (Exception e) {
			System.out.println("*** Couldn't create node ***");
			e.printStackTrace(System.out);
			Debug.println("*** Couldn't create node ***");
			Debug.println("   " + e);
			// If building the node throws, a red ErrorNode with the exception text takes its
			// place. If even that fails, null is returned, and addChild silently ignores it.
			try {
				child = new ErrorNode(parent, e.toString());
			} catch (Exception ee) {}
		}
		return child;
	}

	/**
	 * Adds one child per getter result that is non-null and whose class is not already on the
	 * path. SceneItems recurse through makeNode, VTK objects become VTKObjectNodes, and other
	 * star.scenefile objects become leaf AnyObjectNodes. Results of any other type are dropped.
	 */
	public static void addChildren(SceneTreeNode node, Object obj, TreeSet<String> visited) {
		Debug.println("addChildren(" + node.toString() + ")");
		@SuppressWarnings("rawtypes")
		Class clazz = obj.getClass();
		for (Method m : ClassCache.get(clazz).getChildGetters(visited)) {
			if (!m.isAccessible()) {
				m.setAccessible(true);
			}
			Object o = null;
			try {
				// A getter that throws leaves o null, so that property is skipped rather than
				// aborting the whole node.
				o = m.invoke(obj);
			} catch (Exception e) {
				System.out.println(e);
				System.out.println("    " + m);
				Debug.println(e.toString());
				Debug.println("    " + m);
			}
			Debug.println("   " + m.getName() + "() = " + ((o == null) ? "null" : o.getClass().toString()));
			// The check matches on Class.toString, such as "class star.scenefile.Scene", which is
			// the same form addVisitedClass stores.
			if (o != null && visited.contains(o.getClass().toString())) {
				o = null;
			}
			if (o != null) {
				TreeSet<String> visited2 = addVisitedClass(visited, o.getClass());
				if (o instanceof SceneItem) {
					SceneItem item = (SceneItem) o;
					// A getter that returns its own object is skipped, so the tree never nests a
					// node inside itself.
					if (item == obj) {
						item = null;
					}
					if (item != null) { 
						Debug.println("Adding property: " + m);
						node.addChild(makeNode(item, node, getPropertyName(m), visited2));
					}
				} else if (o instanceof vtkObject) {
					vtkObject vtkobj= (vtkObject) o;
					VTKObjectNode vtknode = new VTKObjectNode(vtkobj, node, "<html><i>" + getPropertyName(m) + "</i></html>", visited2);
					node.addChild(vtknode);
				} else if (o.getClass().getName().indexOf("star.scenefile.") == 0) {
					node.addChild(new AnyObjectNode(o, node, getPropertyName(m))); 
				}
			}
		}
	}
	
	/**
	 * Strips the three-character "get" prefix. For example, "getMapper" becomes "Mapper".
	 */
	private static String getPropertyName(Method m) {
		return m.getName().substring(3);
	}
	
	private static TreeSet<String> addVisitedClass(TreeSet<String> origVisited, Class clazz) {
		TreeSet<String> visited = new TreeSet<String>();
		visited.addAll(origVisited);
		visited.add(clazz.toString());
		return visited;
	}

	@SuppressWarnings("rawtypes")
	public String getVTKClass(Class clazz) {
		if (clazz != null) {
			if (clazz.isPrimitive() ||
				clazz.isEnum() ||
				clazz.isArray() ||
				clazz.getName().equals("java.lang.Object")) 
			{
				return null;
			} else if (clazz.getPackage().getName().indexOf("vtk.") == 0) {
					return clazz.getSimpleName();
			}
			return getVTKClass(clazz.getSuperclass());
		}
		return null;
	}
	
	public void reload() {
		try {
			// The finally block restores the default cursor even when building the tree throws.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			_root = makeNode(_scene, null, _scene.getName());
			_tree = new JTree(_root);
			_tree.addMouseListener(this);
			// Replaces the whole top pane with a new tree, so any previous selection and expansion
			// state is lost.
			_splitter.setLeftComponent(new JScrollPane(_tree));
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
	}
	
	public void updateTable() {
		JTable table = null;
		TreePath selPath = _tree.getSelectionPath();
		SceneTreeNode node = null;
		Object item = null;
		if (selPath != null) {
			node = (SceneTreeNode) selPath.getLastPathComponent();
			if (node != null) {
				item = node.getItem();
			}
		}
		if (item != null) {
			@SuppressWarnings("rawtypes")
			Class clazz = item.getClass();
			// The table is built from the getters of the item's runtime class, which ClassCache
			// looks up for the node.
			Vector<Method> getters = node.getGetterMethods(clazz);
			if (getters == null) {
				getters = new Vector<Method>();
			}
			int precision = -1;
			if (_limitPrecision.isSelected()) {
				precision = PRECISION;
			}
			table = new JTable(new PropertyTable(item, getters, precision, _observable));
			table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		}
		// When nothing is selected, or the node has no item as with ErrorNode, table stays null.
		// The bottom pane is then replaced by an empty scroll pane, which clears the old table.
		_splitter.setRightComponent(new JScrollPane(table));
	}

	public void mouseClicked(MouseEvent e) {
	}
	public void mouseEntered(MouseEvent e) {
	}
	public void mouseExited(MouseEvent e) {
	}
	public void mousePressed(MouseEvent e) {
		// Only the first press of a multi-click refreshes the table, so a double-click rebuilds it
		// once rather than twice.
		if (e.getClickCount() == 1) {
			updateTable();
		}
	}
	public void mouseReleased(MouseEvent e) {
	}
	
	/**
	 * Base tree node holding its parent and an ordered list of children for JTree. Subclasses
	 * supply the inspected object through getItem and the label through toString.
	 */
	private static abstract class SceneTreeNode implements javax.swing.tree.TreeNode {
		private SceneTreeNode _parent;
		
		private Vector<SceneTreeNode> _children = new Vector<SceneTreeNode>();
		
		public SceneTreeNode(SceneTreeNode parent) {
			_parent = parent;
		}
		
		public void addChild(SceneTreeNode child) {
			// Null children are ignored, which lets failed builds return null without adding gaps.
			if (child != null) {
				_children.add(child);
			}
		}
		
		public abstract Object getItem();

		@SuppressWarnings("rawtypes")
		protected boolean isPrintable(Class clazz) {
			if (clazz.isPrimitive() ||
				clazz.isEnum() ||
				clazz.getName().equals("java.lang.Byte") ||
				clazz.getName().equals("java.lang.Short") ||
				clazz.getName().equals("java.lang.Integer") ||
				clazz.getName().equals("java.lang.Long") ||
				clazz.getName().equals("java.lang.Float") ||
				clazz.getName().equals("java.lang.Double") ||
				clazz.getName().equals("java.lang.String")) 
			{
				return true;
			}
			return false;
		}
		
		@SuppressWarnings("rawtypes")
		protected boolean isChildObject(Class clazz) {
			// True for classes under star. but outside star.scenefile. For example, star.viewer.X
			// passes while star.scenefile.Y does not.
			String name = clazz.getName();
			return name.indexOf("star.") == 0 && name.indexOf("star.scenefile.") == -1;
		}

		@SuppressWarnings("rawtypes")
		protected Vector<Method> getGetterMethods(Class clazz) {
			return ClassCache.get(clazz).getGetterMethods();
		}

		public boolean getAllowsChildren()     { return true; }
		public Enumeration children()          { return _children.elements(); }
		public TreeNode getChildAt(int idx)    { return _children.get(idx); }
		public int getChildCount()             { return _children.size(); }
		public int getIndex(TreeNode node)     { return _children.indexOf(node); }
		public TreeNode getParent()            { return _parent; }
		/**
		 * A node counts as a leaf whenever it has no children, even though getAllowsChildren
		 * always returns true.
		 */
		public boolean isLeaf()                { return getChildCount() == 0; }
	}

	private static class ErrorNode extends SceneTreeNode implements javax.swing.tree.TreeNode {
		private String _name;
		
		public ErrorNode(SceneTreeNode parent, String name) {
			super(parent);
			_name = name;
		}

		public Object getItem()                { return null; }
		/**
		 * The label is wrapped in HTML so that JTree renders it in red.
		 */
		public String toString()               { return "<html><font color=\"#ff0000\">"+_name+"</font></html>"; }
	}
	
	private static class AnyObjectNode extends SceneTreeNode implements javax.swing.tree.TreeNode {
		private String _name;
		private Object _node;
		
		public AnyObjectNode(Object node, SceneTreeNode parent, String name) {
			super(parent);
			_node = node;
			_name = name;
		}

		public Object getItem()                { return _node; }
		public String toString()               { return _name; }
	}

	private static class SceneItemNode extends SceneTreeNode implements javax.swing.tree.TreeNode {
		private String _name = null;
		private SceneItem _node;

		private Vector<SceneTreeNode> _children = new Vector<SceneTreeNode>();
		
		public SceneItemNode(SceneItem node, SceneTreeNode parent) {
			super(parent);
			_node = node;
		}

		public SceneItemNode(SceneItem node, SceneTreeNode parent, String name) {
			super(parent);
			_node = node;
			_name = name;
		}

		public Object getItem()                { return _node; }
		/**
		 * An explicit name passed in at construction takes priority over the item's own name.
		 */
		public String toString()               { return (_name != null) ? _name : _node.getName(); }
	}
	
	private static class VTKObjectNode extends SceneTreeNode implements javax.swing.tree.TreeNode {
		vtkObject _obj;
		String _name;
		
		/**
		 * Children are built eagerly in this constructor by following fixed VTK links. An actor
		 * leads to its mapper and property, a mapper to its input dataset, a dataset to its cell
		 * and point data, an assembly to its parts, and attribute data to each non-null array.
		 */
		public VTKObjectNode(vtkObject obj, SceneTreeNode parent, String name, TreeSet<String> visited) {
			super(parent);
			_obj = obj;
			_name = name;
			// An actor without a mapper, or a mapper without input, gives a node with no children.
			if (obj == null) {
				return;
			}
			// The extended set is passed on to each child, but it is not consulted anywhere in
			// this constructor.
			TreeSet<String> visited2 = SceneTree.addVisitedClass(visited, obj.getClass());
			if (obj instanceof vtkActor) {
				vtkActor a = (vtkActor) obj;
				addChild(new VTKObjectNode(a.GetMapper(), this, "[mapper]", visited2));
				addChild(new VTKObjectNode(a.GetProperty(), this, "[property]", visited2));
			} else if (obj instanceof vtkMapper) {
				vtkMapper m = (vtkMapper) obj;
				addChild(new VTKObjectNode(m.GetInputAsDataSet(), this, "[input]", visited2));
			} else if (obj instanceof vtkDataSet) {
				vtkDataSet ds = (vtkDataSet) obj;
				addChild(new VTKObjectNode(ds.GetCellData(), this, "[cellData]", visited2));
				addChild(new VTKObjectNode(ds.GetPointData(), this, "[pointData]", visited2));
			} else if (obj instanceof vtkAssembly) {
				vtkProp3DCollection ac = ((vtkAssembly) obj).GetParts();
				// The traversal must be reset before GetNextProp3D, which returns null once the
				// parts are exhausted and so ends the loop.
				ac.InitTraversal();
				for (vtkProp3D a = ac.GetNextProp3D(); a != null; a = ac.GetNextProp3D()) {
					addChild(new VTKObjectNode(a, this, "Actor", visited2));
				}
			} else if (obj instanceof vtkDataSetAttributes) {
				vtkDataSetAttributes dsa = (vtkDataSetAttributes) obj;
				for (int i = 0; i < dsa.GetNumberOfArrays(); i++) {
					vtkDataArray da = dsa.GetArray(i);
					if (da != null) {
						addChild(new VTKObjectNode(da, this, da.GetName(), visited2));
					}
				}
			}
		}

		public Object getItem()                { return _obj; }
		/**
		 * Grey HTML distinguishes VTK nodes from scene items, and the name may already contain the
		 * italic markup added by addChildren.
		 */
		public String toString()               { return "<html><font color=\"#888888\">"+_name+"</font></html>"; }
	}
}
