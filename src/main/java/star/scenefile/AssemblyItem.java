/*
 * Groups child graphics items under one VTK 3D assembly and two 2D prop assemblies (foreground and
 * background), and pushes shared settings down to them. The public update and update2D calls start
 * a recursive pass with alpha 1 and this item's active colormap. At each level alpha is multiplied
 * by the item's visibility, the item's own transform is chosen over the inherited one, and the VTK
 * parts are rebuilt from the children's actors. write and read mirror each other: children,
 * colormaps, legend and transform become child elements, and read rebuilds them by element name.
 */
package star.scenefile;

import java.util.HashMap;
import java.util.Vector;

import vtk.vtkAssembly;
import vtk.vtkProp;
import vtk.vtkProp3D;
import vtk.vtkProp3DCollection;
import vtk.vtkPropAssembly;
import vtk.vtkPropCollection;
import vtk.vtkRenderer;

/**
 * A vtkAssembly representation of collection of GraphicsItems. This assembly has global
 * properties that apply to all the actors in the collection:
 * <ul>
 * <li>Geometric transform</li>
 * <li>Colormaps</li>
 * <li>Opacity</li>
 * <li>Orientation marker</li>
 * <li>2D legend</li>
 * </ul>
 * The AssemblyItem also maintains a list of GraphicsItems contained within the assembly.
 */
public class
AssemblyItem extends GraphicsItem
{
  private static final String XML_ENTITY = "assembly";
  private static final int VERSION = 1;
  
  // VTK representation of collection of items in the scene
  private vtkAssembly _assembly = new vtkAssembly();
  /**
   * Holds the children's foreground 2D props plus the legend; get2DActor reports it as null while
   * it is empty.
   */
  private vtkPropAssembly _assembly2D = new vtkPropAssembly();
  private vtkPropAssembly _assembly2Dbackground = new vtkPropAssembly();

  // current legend
  private Legend _legend = null;
  /**
   * Key into _colormaps used by getActiveColormap; null or an unknown name falls back to another
   * map.
   */
  private String _activeArray = null;

  // grouped module items
  private Vector<GraphicsItem> _items = new Vector<GraphicsItem>();
  /**
   * Keyed by Colormap name, so adding a second map with the same name replaces the first.
   */
  private HashMap<String, Colormap> _colormaps = new HashMap<String, Colormap>();
  private Transform _transform = null;
  /**
   * Filled only by read, from an axes element; it is not in _items, so update does not touch it.
   */
  private AxesItem _orientationMarker = null;

  public AssemblyItem(String name)
  {
    super(name);
  }

  public AxesItem getOrientationMarker()
  {
    return _orientationMarker;
  }

  /**
   * Returns the chain of items owning p, innermost first and this assembly last, or null when
   * neither the assembly itself nor any child's subtree holds p. Example: if a child's call
   * returns [child], the result is [child, this], and a parent assembly appends itself in turn.
   * Children are searched in insertion order and the first match wins.
   */
  public Vector<GraphicsItem> findThisActorsItem(vtkProp p)
  {
    if(p == _assembly) {
      Vector<GraphicsItem> v = new Vector();
      v.add(this);
      return v;
    }
    else {
      for(GraphicsItem gi: _items) {
        Vector<GraphicsItem> v = gi.findThisActorsItem(p);
        if(v != null) {
          v.add(this);
          return v;
        }
      }
      return null;
    }
  }

  public vtkProp3D getActor()
  {
    return _assembly;
  }

  public vtkProp get2DActor()
  {
    // An empty prop assembly is reported as null, so a parent's update2D skips it instead of
    // adding an empty part.
    if(_assembly2D.GetNumberOfPaths() == 0) {
      return null;
    }
    else {
      return _assembly2D;
    }
  }

  public vtkProp get2DBackgroundActor()
  {
    if(_assembly2Dbackground.GetNumberOfPaths() == 0) {
      return null;
    }
    else {
      return _assembly2Dbackground;
    }
  }

  public void
  update(Vector<ClippingPlane> clipset)
  {
    // Starts the 3D pass with full opacity and this item's own transform, which may be null.
    update(_transform, getActiveColormap(), 1.0, clipset);
  }

  protected void
  update(Transform t, Colormap map, double alpha, Vector<ClippingPlane> clipset)
  {
    // Children inherit the parent's map; this item's own active map is used only when none was
    // passed.
    if(map == null) {
      map = getActiveColormap();
    }

    // Use our transform if we have one
    Transform thisTrans;
    if(_transform != null) {
      thisTrans = _transform;
    }
    // Otherwise, use the parent's
    else {
      thisTrans = t;
    }

    // Supply this opacity and colormap to the children and
    // add all the children's props to this actor
    alpha *= getVisibility();
    // Multiplying by visibility compounds down the tree: parent alpha 0.5 and visibility 0.4 give
    // children 0.2. All current parts are removed before re-adding, so repeated updates don't
    // stack duplicate children.
    vtkProp3DCollection ac = _assembly.GetParts();
    ac.InitTraversal();
    for(vtkProp3D part = ac.GetNextProp3D(); part != null; part = ac.GetNextProp3D()) {
      _assembly.RemovePart(part);
    }

    // A child whose getActor returns null is still updated but adds no part.
    for(GraphicsItem g: _items) {
      g.update(thisTrans, map, alpha, clipset);
      vtkProp3D actor = g.getActor();
      if(actor != null) {
        _assembly.AddPart(actor);
      }
    }
  }

  public void
  update2D()
  {
    update2D(getActiveColormap(), 1.0);
  }

  protected void
  update2D(Colormap map, double alpha)
  {
    if(map == null) {
      map = getActiveColormap();
    }

    alpha *= getVisibility();

    // clear out the 2D assemblies to start
    vtkPropCollection pc = _assembly2D.GetParts();
    // Both 2D assemblies are emptied first, so each call rebuilds them from the children's current
    // props.
    pc.InitTraversal();
    for(vtkProp p = pc.GetNextProp(); p != null; p = pc.GetNextProp()) {
      _assembly2D.RemovePart(p);
    }
    pc = _assembly2Dbackground.GetParts();
    pc.InitTraversal();
    for(vtkProp p = pc.GetNextProp(); p != null; p = pc.GetNextProp()) {
      _assembly2Dbackground.RemovePart(p);
    }

    // Supply this visibility and colormap to the children and
    // add all the children's props to this actor
    Vector<vtkProp> props = new Vector();
    Vector<vtkProp> propsBackground = new Vector();
    // Props are collected and added only after every child has updated, and each list keeps child
    // order.
    for(GraphicsItem g: _items) {
      g.update2D(map, alpha);
      vtkProp p = g.get2DActor();
      vtkProp pbg = g.get2DBackgroundActor();
      if(p != null) {
        props.add(p);
      }
      if(pbg != null) {
        propsBackground.add(pbg);
      }
    }

    for(vtkProp p: props) {
      _assembly2D.AddPart(p);
    }
    for(vtkProp p: propsBackground) {
      _assembly2Dbackground.AddPart(p);
    }

    // add the 2D actor if we have one
    if(map != null && _legend != null) {
      // The legend needs a colormap and is otherwise left as it was. It is shown at opacity 1, not
      // the inherited alpha, only while both it and this assembly have positive visibility;
      // otherwise it is updated at opacity 0 and removed from the foreground assembly.
      if(_legend.getVisibility() > 0 && getVisibility() > 0) {
        _legend.update2D(map, 1.0);
        _assembly2D.AddPart(_legend.get2DActor());
      }
      else {
        _legend.update2D(map, 0.0);
        _assembly2D.RemovePart(_legend.get2DActor());
      }
    }
  }

  public Colormap getActiveColormap()
  {
    Colormap map = null;
    // The named map is preferred; otherwise the first value of the HashMap is used, which for
    // several maps doesn't follow insertion order. The result is null when there are no colormaps.
    if(_activeArray != null && _colormaps.get(_activeArray) != null) {
      map = _colormaps.get(_activeArray);
    }
    else {
      if(!_colormaps.isEmpty()) {
        map = (Colormap) _colormaps.values().toArray()[0];
      }
    }
    return map;
  }

  public Vector<GraphicsItem> getChildren()
  {
    return _items;
  }

  /**
   * Add a generic graphics element to the collection.
   *
   * @param g GraphicsItem
   */
  public void add(GraphicsItem g)
  {
    // The assertion only fires with assertions enabled; otherwise a null child is skipped.
    assert g != null : "Trying to add null child to star.scenefile.AssemblyItem";
    if(g != null) {
      _items.add(g);
    }
  }

  public void addColormap(Colormap map)
  {
    _colormaps.put(map.getName(), map);
  }

  public void setVisibility(double v)
  {
    // Each direct child's visibility is reset to 1, so afterwards only this assembly's value
    // scales its children, through the alpha passed in update.
    super.setVisibility(v);
    for(GraphicsItem g: _items) {
      g.setVisibility(1);
    }
  }

  /**
   * Return true if we contain non-visible members.
   *
   * @return True if visibility has not been set to full on
   */
  public boolean hasHiddenItems()
  {
    boolean hasHidden = super.hasHiddenItems();
    for(GraphicsItem g: _items) {
      hasHidden |= g.hasHiddenItems();
    }
    return hasHidden;
  }

  /**
   * Get a list of actors that the user can interact with through picking.
   *
   * @param pc vtkPropCollection
   */
  public void getSelectableActors(vtkPropCollection pc)
  {
    for(GraphicsItem g: _items) {
      g.getSelectableActors(pc);
    }
  }

  public Transform getTransform()
  {
    return _transform;
  }

  public void setTransform(Transform t)
  {
    _transform = t;
  }

  public Legend getLegend()
  {
    return _legend;
  }

  public void setLegend(Legend legend)
  {
    _legend = legend;
  }

  public String getActiveArrayName()
  {
    return _activeArray;
  }

  public void setActiveArrayName(String name)
  {
    _activeArray = name;
  }

  public void prepareForRenderWindowAdd(vtkRenderer r)
  {
    for(GraphicsItem g: _items) {
      g.prepareForRenderWindowAdd(r);
    }
  }

  /**
   * Children are written under path "name" when path is empty, otherwise "path/name"; path "scene"
   * and name "pipe" give "scene/pipe". Element order is children, then colormaps, legend and
   * transform.
   */
  public SVElement
  write(SceneFileWriter out, SVElement e, String path)
          throws java.lang.Exception
  {
    if(e == null) {
      e = new SVElement(XML_ENTITY);
    }

    // write out the version
    e = super.write(out, e, path);
    e.setAttribute("version", VERSION);

    // save out the child items
    String newPath;
    if("".equals(path)) {
      newPath = getName();
    }
    else {
      newPath = path + "/" + getName();
    }
    for(GraphicsItem gi: _items) {
      e.addContent(gi.write(out, null, newPath));
    }

    for(Colormap cmap: _colormaps.values()) {
      e.addContent(cmap.write(out, null, newPath));
    }

    if(_legend != null) {
      e.addContent(_legend.write(out, null, newPath));
    }

    if(_transform != null) {
      e.addContent(_transform.write(out, null, newPath));
    }

    return e;
  }

  public void read(SceneFileReader in, SVElement e) throws Exception
  {
    // A version newer than VERSION is rejected before any state changes.
    if(e.getIntAttribute("version") > VERSION) {
      throw new FutureVersionException();
    }
    super.read(in, e);

    // read the child items
    for(SVElement child: e.getChildren()) {
      // Colormaps, the legend, transforms, the axes marker and coordinate systems are read in
      // place. The other known kinds are only constructed here, then read and added below. Unknown
      // element names are ignored, and when several transform elements appear, the last one read
      // wins.
      GraphicsItem gi = null;
      if(child.getName().compareTo(Colormap.XML_ENTITY) == 0) {
        Colormap cmap = new Colormap("");
        cmap.read(in, child);
        addColormap(cmap);
      }
      else if(child.getName().compareTo(Legend.XML_ENTITY) == 0) {
        Legend leg = new Legend("");
        leg.read(in, child);
        setLegend(leg);
      }
      else if(child.getName().compareTo(GeometryTransform.XML_ENTITY) == 0) {
        GeometryTransform t = new GeometryTransform();
        t.read(in, child);
        setTransform(t);
      }
      else if(child.getName().compareTo(RepeatTransform.XML_ENTITY) == 0) {
        RepeatTransform t = new RepeatTransform();
        t.read(in, child);
        setTransform(t);
      }
      else if(child.getName().compareTo(ReflectTransform.XML_ENTITY) == 0) {
        ReflectTransform t = new ReflectTransform();
        t.read(in, child);
        setTransform(t);
      }
      else if(child.getName().compareTo(AxesItem.XML_ENTITY) == 0) {
        _orientationMarker = new AxesItem("");
        _orientationMarker.read(in, child);
      }
      else if(child.getName().compareTo(CoordinateSystemItem.XML_ENTITY) == 0) {
        CoordinateSystemItem coord = new CoordinateSystemItem("");
        coord.read(in, child);
        add(coord);
      }

      else if(child.getName().compareTo(Image2D.XML_ENTITY) == 0) {
        gi = new Image2D("");
      }
      else if(child.getName().compareTo(Image3D.XML_ENTITY) == 0) {
        gi = new Image3D("");
      }
      else if(child.getName().compareTo(GeometryItem.XML_ENTITY) == 0) {
        gi = new GeometryItem("");
      }
      else if(child.getName().compareTo(VectorGlyphs.XML_ENTITY) == 0) {
        gi = new VectorGlyphs("");
      }
      else if(child.getName().compareTo(Streamlines.XML_ENTITY) == 0) {
        gi = new Streamlines("");
      }
      else if(child.getName().compareTo(AssemblyItem.XML_ENTITY) == 0) {
        gi = new AssemblyItem("");
      }

      if(gi != null) {
        gi.read(in, child);
        add(gi);
      }
    }
  }
}
