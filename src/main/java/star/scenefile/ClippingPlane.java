/*
 * Holds a plane as an origin and a normal, by default through the origin with normal +Z. It
 * converts the plane to a VTK plane and saves both vectors as tuple attributes.
 */
package star.scenefile;

import vtk.vtkPlane;

/**
 * A clipping plane defined by an origin and a normal.
 */
public class ClippingPlane implements Savable
{
  public static final String XML_ENTITY = "clip";
  private static final String XML_ATTRIB_ORIGIN = "origin";
  private static final String XML_ATTRIB_NORMAL = "normal";

  private static final int VERSION = 1;

  private double[] _origin = { 0, 0, 0 };
  private double[] _normal = { 0, 0, 1 };

  public vtkPlane getVTKPlane()
  {
    // A new vtkPlane is built on each call, so later set calls don't change planes already handed
    // out.
    vtkPlane p = new vtkPlane();
    p.SetOrigin(_origin);
    p.SetNormal(_normal);
    return p;
  }

  public void set(double[] origin, double[] normal)
  {
    // The arrays are stored as given, not copied, so later edits by the caller show up here.
    _origin = origin;
    _normal = normal;
  }

  public SVElement write(SceneFileWriter out, SVElement e, String path)
          throws java.lang.Exception
  {
    if(e == null) {
      e = new SVElement(XML_ENTITY);
    }
    e.setTupleAttribute(XML_ATTRIB_ORIGIN, _origin);
    e.setTupleAttribute(XML_ATTRIB_NORMAL, _normal);
    return e;
  }

  public void read(SceneFileReader in, SVElement e) throws java.lang.Exception
  {
    if(e.getIntAttribute("version", 0) > VERSION) {
      throw new FutureVersionException();
    }
    set(e.getTupleAttribute(XML_ATTRIB_ORIGIN), e.getTupleAttribute(XML_ATTRIB_NORMAL));
  }
}
