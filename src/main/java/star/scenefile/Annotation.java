package star.scenefile;

/**
 * A special graphics element that has a mode (2D or 3D), a position, and an alpha value.
 */
public abstract class Annotation extends GraphicsItem
{
  /**
   * Mode is stored by its constant name, so renaming a constant stops older files from loading.
   */
  public static enum Mode { FOREGROUND, BACKGROUND, THREE_D};
  
  private static final String XML_ATTRIB_MODE = "mode";
  private static final String XML_ATTRIB_POSITION = "position";
  private static final String XML_ATTRIB_ALPHA = "alpha";

  private Mode _mode;
  private double[] _position;
  private double _alpha;

  public Annotation(String name)
  {
    super(name);
    _mode = Mode.FOREGROUND;
    // Defaults: origin position and full opacity.
    _position = new double[]{ 0, 0, 0 };
    _alpha = 1.0;
  }

  /**
   * Set the visibility of this module in 2D mode or 3D mode.
   * @param mode Mode setting
   */
  public void setMode(Mode mode)
  {
    _mode = mode;
  }
  /**
   * Get the 2D or 3D mode of this module's visibility.
   * @return Mode
   */
  public Mode getMode()
  {
    return _mode;
  }

  /**
   * Set the position of this module.
   * @param pos Position (x, y, z)
   */
  public void setPosition(double[] pos)
  {
    // The caller's array is kept as is, not copied, so later changes to it move this annotation.
    _position = pos;
  }
  /**
   * Get the position of this module.
   * @return Position (x, y, z)
   */
  public double[] getPosition()
  {
    return _position;
  }

  /**
   * Set the opacity of this module.
   * @param alpha Opacity
   */
  public void setOpacity(double alpha)
  {
    _alpha = alpha;
  }
  /**
   * Get the opacity of this module.
   * @return Opacity
   */
  public double getOpacity()
  {
    return _alpha;
  }

  public SVElement write(SceneFileWriter out, SVElement e, String path) throws java.lang.Exception
  {
    e = super.write(out, e, path);
    e.setAttribute(XML_ATTRIB_MODE, _mode.toString());
    e.setTupleAttribute(XML_ATTRIB_POSITION, _position);
    e.setAttribute(XML_ATTRIB_ALPHA, _alpha);
    return e;
  }

  public void read(SceneFileReader in, SVElement e) throws java.lang.Exception
  {
    super.read(in, e);
    // write stores the enum's toString(), which is the constant name here. valueOf throws on any
    // other string.
    _mode = Enum.valueOf(Mode.class, e.getStringAttribute(XML_ATTRIB_MODE));
    _position = e.getTupleAttribute(XML_ATTRIB_POSITION);
    _alpha = e.getDoubleAttribute(XML_ATTRIB_ALPHA);
  }
}
