/*
 * Stores colors, a data range, a log10 flag, a ramp name and a title, and turns them into a VTK
 * lookup table on request. write saves the settings as attributes and each color as a child
 * element, and read restores them in the same order.
 */
package star.scenefile;

import java.awt.Color;
import java.util.List;

import vtk.vtkLogLookupTable;
import vtk.vtkLookupTable;
import vtk.vtkUnsignedCharArray;

/**
 * A vtkLookupTable representation of a colormap. Note this is a block of discrete color
 * values. A continuous colormap is calculated from that using a linear, s-curve
 * or square root ramp. This colormap can be applied to either the input data range or
 * log10(data) if the scale is logarithmic.
 */
public class Colormap extends SceneItem
{
  public static final String XML_ENTITY = "colormap";
  private static final String XML_COLOR_ENTITY = "color";

  // attributes
  private static final String XML_ATTRIB_MIN = "min";
  private static final String XML_ATTRIB_MAX = "max";
  private static final String XML_ATTRIB_LOG10 = "log10";
  private static final String XML_ATTRIB_RAMP = "ramp";
  private static final String XML_ATTRIB_TITLE = "title";

  // ramp types  
  public static final String LINEAR = "linear";
  public static final String SCURVE = "scurve";
  public static final String SQRT = "sqrt";

  private static final int VERSION = 1;

  /**
   * Null until colors are set or read; getLookupTable returns null while it is.
   */
  Color[] _colors = null;
  /**
   * Holds min then max; write and getLookupTable both use it, so it must be set before either is
   * called.
   */
  double[] _range;
  boolean _isLog10 = false;
  /**
   * Any value other than SCURVE or SQRT gives a linear ramp.
   */
  String _rampType = LINEAR;
  String _title = "";

  public Colormap(String name)
  {
    super(name);
  }

  public void setColors(Color[] colors)
  {
    _colors = colors;
  }

  public void setColors(byte[] rgba, int numColors)
  {
    Color[] colors = new Color[numColors];
    for(int i = 0; i < numColors; i++) {
      // Input is packed RGBA, four bytes per color, so rgba needs at least 4 * numColors entries.
      // The & 0xff undoes Java's signed bytes: byte -1 becomes 255 and then 1.0.
      int j = i * 4;
      colors[i] = new Color((rgba[j + 0] & 0xff) / 255f,
              (rgba[j + 1] & 0xff) / 255f,
              (rgba[j + 2] & 0xff) / 255f,
              (rgba[j + 3] & 0xff) / 255f);
    }
    setColors(colors);
  }

  public void setRange(double[] range)
  {
    _range = range;
  }

  public void setScaleToLog10()
  {
    _isLog10 = true;
  }

  public void setScaleToLinear()
  {
    _isLog10 = false;
  }

  public void setRamp(String type)
  {
    _rampType = type;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public String getTitle()
  {
    return _title;
  }

  public vtkLookupTable getLookupTable()
  {
    if(_colors == null) {
      return null;
    }

    vtkLookupTable lut = null;
    // The log table maps colors over log10 of the data instead of the data itself.
    if(_isLog10) {
      lut = new vtkLogLookupTable();
    }
    else {
      lut = new vtkLookupTable();
    }
    lut.SetRange(_range);
    lut.SetTable(makeColors());

    // Ramp names are compared exactly, case included.
    if(_rampType.compareTo(SCURVE) == 0) {
      lut.SetRampToSCurve();
    }
    else if(_rampType.compareTo(SQRT) == 0) {
      lut.SetRampToSQRT();
    }
    else {
      lut.SetRampToLinear();
    }
    lut.SetNumberOfTableValues(_colors.length);

    return lut;
  }

  private vtkUnsignedCharArray makeColors()
  {
    byte[] rgba = new byte[_colors.length * 4];
    int j = 0;
    for(int i = 0; i < _colors.length; i++) {
      // Components run 0..255; the byte cast keeps the bit pattern, so 200 is stored as -56 and
      // the unsigned VTK array reads it as 200 again.
      rgba[j++] = (byte)_colors[i].getRed();
      rgba[j++] = (byte)_colors[i].getGreen();
      rgba[j++] = (byte)_colors[i].getBlue();
      rgba[j++] = (byte)_colors[i].getAlpha();
    }

    vtkUnsignedCharArray vtkcolors = new vtkUnsignedCharArray();
    vtkcolors.SetNumberOfComponents(4);
    vtkcolors.SetNumberOfTuples(_colors.length);
    // Four components per tuple and one tuple per color match the packed layout built above.
    vtkcolors.SetJavaArray(rgba);

    return vtkcolors;
  }

  public SVElement write(SceneFileWriter out, SVElement e, String path) throws java.lang.Exception
  {
    if(e == null) {
      e = new SVElement(XML_ENTITY);
    }
    e = super.write(out, e, path);

    e.setAttribute("version", VERSION);
    // _range must be non-null here, or write throws NullPointerException.
    e.setAttribute(XML_ATTRIB_MIN, _range[0]);
    e.setAttribute(XML_ATTRIB_MAX, _range[1]);
    e.setAttribute(XML_ATTRIB_LOG10, _isLog10);
    e.setAttribute(XML_ATTRIB_RAMP, _rampType);
    e.setAttribute(XML_ATTRIB_TITLE, _title);

    // Each color becomes its own child element in order. read treats every child as a color.
    // A colormap whose colors were never set has none.
    if(_colors != null) {
      for(Color c : _colors) {
        SVElement ce = new SVElement(XML_COLOR_ENTITY);
        ce.setText(SVElement.colorString(c));
        e.addContent(ce);
      }
    }

    return e;
  }

  public void read(SceneFileReader in, SVElement e) throws java.lang.Exception
  {
    if(e.getIntAttribute("version") > VERSION) {
      throw new FutureVersionException();
    }
    super.read(in, e);

    _range = new double[] {e.getDoubleAttribute(XML_ATTRIB_MIN), e.getDoubleAttribute(XML_ATTRIB_MAX) };
    _isLog10 = e.getBooleanAttribute(XML_ATTRIB_LOG10);
    _rampType = e.getStringAttribute(XML_ATTRIB_RAMP);
    _title = e.getStringAttribute(XML_ATTRIB_TITLE);

    List<SVElement> children = e.getChildren();
    // A colormap saved without colors reads back without them.
    _colors = children.isEmpty() ? null : new Color[children.size()];
    int i = 0;
    for(SVElement child : children) {
      _colors[i++] = SVElement.getColor(child.getText());
    }
  }
}
