/*
 * Builds a VTK axes actor with three italic, shadowed, non-bold caption labels and exposes those
 * captions as a separate 2D prop assembly. update sets the opacity of the shafts and tips, and
 * update2D that of the caption text, each from the inherited alpha times this item's visibility.
 * Only the caption text color is saved and restored. setTextColor applies one color to all three
 * captions, so write reads it from the X caption alone.
 */
package star.scenefile;

import java.awt.Color;
import java.util.Vector;

import vtk.vtkAxesActor;
import vtk.vtkMath;
import vtk.vtkProp;
import vtk.vtkProp3D;
import vtk.vtkPropAssembly;
import vtk.vtkRenderer;

/**
 * A vtkAxesActor showing the X, Y, and Z coordinate axes for a view.
 */
public class AxesItem extends GraphicsItem
{
  public static final String XML_ENTITY = "axes";

  // attributes
  private static final String XML_ATTRIB_TEXT_COLOR = "textColor";

  private static final int VERSION = 1;

  protected static final int NOT_OBSERVING = -1;
  /**
   * Label text in X, Y, Z order; setAxesLabels overwrites this array in place.
   */
  protected String[] _axisNames = { "X", "Y", "Z" };
  protected vtkAxesActor _axesActor = new vtkAxesActor();
  /**
   * Groups the caption actors owned by the axes actor itself, so get2DActor returns the same
   * captions the 3D actor labels.
   */
  protected vtkPropAssembly _labelActor = new vtkPropAssembly();

  protected int _observerTag = NOT_OBSERVING;
  protected vtkRenderer _renderer = null;
  protected vtkMath _math = new vtkMath();
  protected double _size = 0;

  protected final int AXIS_PIXEL_SIZE = 30;

  /**
   * setAxes and setOrigin copy into these arrays rather than keeping the caller's arrays.
   */
  protected double[] _xAxis = { 1, 0, 0 };
  protected double[] _yAxis = { 0, 1, 0 };
  protected double[] _zAxis = { 0, 0, 1 };
  protected double[] _origin = { 0, 0, 0 };
  protected boolean _anchoredToWindow = true;

  public AxesItem(String name)
  {
    super(name);
    _axesActor.SetXAxisLabelText(_axisNames[0]);
    _axesActor.SetYAxisLabelText(_axisNames[1]);
    _axesActor.SetZAxisLabelText(_axisNames[2]);

    _axesActor.GetXAxisCaptionActor2D().GetCaptionTextProperty().ShadowOn();
    _axesActor.GetYAxisCaptionActor2D().GetCaptionTextProperty().ShadowOn();
    _axesActor.GetZAxisCaptionActor2D().GetCaptionTextProperty().ShadowOn();

    _axesActor.GetXAxisCaptionActor2D().GetCaptionTextProperty().BoldOff();
    _axesActor.GetYAxisCaptionActor2D().GetCaptionTextProperty().BoldOff();
    _axesActor.GetZAxisCaptionActor2D().GetCaptionTextProperty().BoldOff();

    _axesActor.GetXAxisCaptionActor2D().GetCaptionTextProperty().ItalicOn();
    _axesActor.GetYAxisCaptionActor2D().GetCaptionTextProperty().ItalicOn();
    _axesActor.GetZAxisCaptionActor2D().GetCaptionTextProperty().ItalicOn();

    _axesActor.GetXAxisCaptionActor2D().SetHeight(0.005);
    _axesActor.GetYAxisCaptionActor2D().SetHeight(0.005);
    _axesActor.GetZAxisCaptionActor2D().SetHeight(0.005);

    _labelActor.AddPart(_axesActor.GetXAxisCaptionActor2D());
    _labelActor.AddPart(_axesActor.GetYAxisCaptionActor2D());
    _labelActor.AddPart(_axesActor.GetZAxisCaptionActor2D());
  }

  protected void
  update(Transform t, Colormap map, double alpha, Vector<ClippingPlane> clipset)
  {
    // Example: inherited alpha 0.5 and visibility 0.5 make shafts and tips 25% opaque; the
    // captions are handled separately in update2D.
    alpha *= getVisibility();
    _axesActor.GetXAxisShaftProperty().SetOpacity(alpha);
    _axesActor.GetYAxisShaftProperty().SetOpacity(alpha);
    _axesActor.GetZAxisShaftProperty().SetOpacity(alpha);

    _axesActor.GetXAxisTipProperty().SetOpacity(alpha);
    _axesActor.GetYAxisTipProperty().SetOpacity(alpha);
    _axesActor.GetZAxisTipProperty().SetOpacity(alpha);
  }

  protected void
  update2D(Colormap map, double alpha)
  {
    alpha *= getVisibility();
    _axesActor.GetXAxisCaptionActor2D().GetCaptionTextProperty().SetOpacity(alpha);
    _axesActor.GetYAxisCaptionActor2D().GetCaptionTextProperty().SetOpacity(alpha);
    _axesActor.GetZAxisCaptionActor2D().GetCaptionTextProperty().SetOpacity(alpha);
  }

  protected vtkProp get2DActor()
  {
    return _labelActor;
  }

  protected vtkProp3D getActor()
  {
    return _axesActor;
  }

  public void setTextColor(Color c)
  {
    float[] rgb = { 1, 1, 1 };
    // getColorComponents overwrites rgb with the red, green and blue parts as floats from 0 to 1.
    // The alpha of c is not used.
    c.getColorComponents(rgb);
    double[] drgb = { rgb[0], rgb[1], rgb[2] };

    _axesActor.GetXAxisCaptionActor2D().GetCaptionTextProperty().SetColor(drgb);
    _axesActor.GetYAxisCaptionActor2D().GetCaptionTextProperty().SetColor(drgb);
    _axesActor.GetZAxisCaptionActor2D().GetCaptionTextProperty().SetColor(drgb);
  }

  public void
  setAxes(double[] xAxis, double[] yAxis, double[] zAxis)
  {
    // Exactly the first three entries of each array are copied: shorter arrays throw, and longer
    // ones are truncated.
    System.arraycopy(xAxis, 0, _xAxis, 0, 3);
    System.arraycopy(yAxis, 0, _yAxis, 0, 3);
    System.arraycopy(zAxis, 0, _zAxis, 0, 3);
  }

  public void setAxesLabels(String[] names)
  {
    // names needs at least three entries; after copying, each one becomes an axis label.
    System.arraycopy(names, 0, _axisNames, 0, 3);
    _axesActor.SetXAxisLabelText(_axisNames[0]);
    _axesActor.SetYAxisLabelText(_axisNames[1]);
    _axesActor.SetZAxisLabelText(_axisNames[2]);
  }

  public void setOrigin(double[] o)
  {
    System.arraycopy(o, 0, _origin, 0, 3);
  }

  public SVElement
  write(SceneFileWriter out, SVElement e, String path)
          throws java.lang.Exception
  {
    if(e == null) {
      e = new SVElement(XML_ENTITY);
    }
    e = super.write(out, e, path);
    e.setAttribute("version", VERSION);
    // The X caption's color stands for all three because setTextColor sets them together; alpha is
    // written as 1.0.
    e.setColorAttribute(XML_ATTRIB_TEXT_COLOR, _axesActor.GetXAxisCaptionActor2D().GetCaptionTextProperty().GetColor(), 1.0);
    return e;
  }

  public void read(SceneFileReader in, SVElement e) throws Exception
  {
    if(e.getIntAttribute("version") > VERSION) {
      throw new FutureVersionException();
    }
    super.read(in, e);
    setTextColor(e.getColorAttribute(XML_ATTRIB_TEXT_COLOR));
  }
}
