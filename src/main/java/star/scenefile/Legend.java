package star.scenefile;

import java.util.Vector;

import vtk.vtkProp;
import vtk.vtkProp3D;
import vtk.vtkScalarBarActor;

/**
 * A Legend is a GraphicsItem that displays scene colormaps.  It has a color
 * mapping object (Colormap) which determines what range is represented by the
 * legend.  Its settings are stored in the scene file using XML.
 *
 */
public class Legend extends GraphicsItem {

    public static final String XML_ENTITY = "legend";

    // XML tags.
    private static final String XML_ATTRIB_X = "x";
    private static final String XML_ATTRIB_Y = "y";
    private static final String XML_ATTRIB_WIDTH = "width";
    private static final String XML_ATTRIB_HEIGHT = "height";
    private static final String XML_ATTRIB_TITLE_HEIGHT = "titleHeight";
    private static final String XML_ATTRIB_HORIZ = "isHoriz";
    private static final String XML_ATTRIB_FONT = "font";
    private static final String XML_ATTRIB_BOLD = "bold";
    private static final String XML_ATTRIB_ITALIC = "italic";
    private static final String XML_ATTRIB_SHADOW = "shadow";
    private static final String XML_ATTRIB_TEXTCOLOR = "textColor";
    private static final String XML_ATTRIB_TEXTPRECEEDS = "textPreceeds";
    private static final String XML_ATTRIB_NLABELS = "nLabels";
    private static final String XML_ATTRIB_MAX_NCOLORS = "nColors";
    private static final String XML_ATTRIB_LABEL_FORMAT = "labelFormat";

    private static final int VERSION = 1;

    // String-storable font ids.
    private static final String FONT_ARIAL = "Arial";
    private static final String FONT_COURIER = "Courier";
    private static final String FONT_TIMES = "Times";
    private static final String[] VTKFONTID_TO_STRING = {FONT_ARIAL, FONT_COURIER, FONT_TIMES};

    private vtkScalarBarActor _actor = new vtkScalarBarActor();
    private Font _font = new Font();

    // Ivars for some optional parameters:
    private boolean _textPreceeds = false;

    /**
     * This constructor uses default values for all optional options.
     * @param name Name of the new Legend.
     */
    public Legend(String name) {
        super(name);
        // Default title
        _actor.SetTitle("unset");
        _actor.SetTextPosition(_textPreceeds ? 0 : 1);
    }

    @Override
    public vtkProp3D getActor() {
        return null;
    }

    @Override
    public vtkProp get2DActor() {
        return _actor;
    }

    @Override
    public void update(Transform t, Colormap c, double opacity, Vector<ClippingPlane> clips) {/* Do nothing. This is a 2D legend. */}

    @Override
    public void update2D(Colormap c, double opacity) {
        // c is dereferenced, so a Legend needs a non-null Colormap on every 2D update.
        _actor.SetLookupTable(c.getLookupTable());
        _actor.SetTitle(c.getTitle());

        // The title comes from the colormap, while the font
        // belongs to the legend.
        _actor.SetTitleTextProperty(_font.getVtkProperty());
        _actor.SetLabelTextProperty(_font.getVtkProperty());

        // Set visibility of the actor
        if(opacity <= GraphicsItem.VISIBILITY_THRESHOLD){
            // Make the actor invisible.
            _actor.SetVisibility(0);
        } else {
            _actor.SetVisibility(1);
        }
    }

    /* Private ivar accessing methods. */
    public double[] getPosition() {
        return _actor.GetPosition();
    }
    public void setPosition(double x, double y) {
        _actor.SetPosition(x, y);
    }

    public double[] getSize() {
        // Returns a new array on each call, so changing it does not resize the actor.
        return new double[]{_actor.GetWidth(), _actor.GetHeight()};
    }
    public void setSize(double width, double height) {
        _actor.SetWidth(width);
        _actor.SetHeight(height);
    }

   /**
     * Returns the VTK orientation of the legend (0 is horizontal).
     */
    public int getOrientation() {
        return _actor.GetOrientation();
    }

    /**
     * @param horiz Should the colormap display legend in horizontal orientation?
     */
    public void setOrientation(boolean horiz) {
        if(horiz)
            _actor.SetOrientationToHorizontal();
        else
            _actor.SetOrientationToVertical();
    }

    /** Get the font. */
    public Font getFont() {
        return _font;
    }

    /** Set font of the colormap. */
    public void setFont(Font f) {
        _font = f;
    }

    /**
     * Get whether the text is displayed before the legend.
     */
    public boolean getTextPreceeding() {
        return _textPreceeds;
    }

    /**
     * Set whether the text is displayed before the legend.
     */
    public void setTextPreceeding( boolean tp) {
        // VTK's text positions: 0 precedes the bar, 1 succeeds it (as in the constructor).
        _actor.SetTextPosition(tp ? 0 : 1);
        _textPreceeds = tp;
    }

    /**
     * Get the number of labels displayed on the legend.
     */
    public int getNumberOfLabels() {
        return _actor.GetNumberOfLabels();
    }

    /**
     * Set the number of labels displayed on the legend.
     */
    public void setNumberOfLabels(int n) {
        _actor.SetNumberOfLabels(n);
    }

    /**
     * Get the maximum number of colors that represent the color scale.
     */
    public int getMaxNumberOfColors() {
        return _actor.GetMaximumNumberOfColors();
    }

    /**
     * Set the maximum number of colors that represent the color scale.
     */
    public void setMaxNumberOfColors(int i) {
        _actor.SetMaximumNumberOfColors(i);
    }


    /**
     * Get the string describing the number format
     */
    public String getLabelFormat() {
        return _actor.GetLabelFormat();
    }

    /**
     * Set the string describing the number format of the labels.
     */
    public void setLabelFormat(String lf) {
        _actor.SetLabelFormat(lf);
    }


    /**
     * Get the height of the title, as VTK 9's title ratio (relative to the tick labels)
     */
    public double getTitleHeight() {
        return _actor.GetTitleRatio();
    }

    /**
     * Sets the height of the title, as VTK 9's title ratio (relative to the tick labels).
     */
    public void setTitleHeight(double hf) {
        _actor.SetTitleRatio(hf);
    }

    @Override
    public SVElement write(SceneFileWriter out, SVElement e, String path) throws Exception {
        if(e == null) {
            e = new SVElement(XML_ENTITY);
        }
        e = super.write(out, e, path);
        e.setAttribute("version", VERSION);
        e.setAttribute(XML_ATTRIB_X, _actor.GetPosition()[0]);
        e.setAttribute(XML_ATTRIB_Y, _actor.GetPosition()[1]);
        e.setAttribute(XML_ATTRIB_WIDTH, _actor.GetWidth());
        e.setAttribute(XML_ATTRIB_HEIGHT, _actor.GetHeight());
        e.setAttribute(XML_ATTRIB_TITLE_HEIGHT, _actor.GetTitleRatio());
        // Stored as a boolean because an orientation of 0 means horizontal. read maps it back
        // through setOrientation.
        e.setAttribute(XML_ATTRIB_HORIZ, _actor.GetOrientation() == 0);
        e.setAttribute(XML_ATTRIB_TEXTPRECEEDS, _textPreceeds);
	e.setAttribute(XML_ATTRIB_NLABELS, _actor.GetNumberOfLabels());
	e.setAttribute(XML_ATTRIB_LABEL_FORMAT, _actor.GetLabelFormat());
	e.setAttribute(XML_ATTRIB_MAX_NCOLORS, _actor.GetMaximumNumberOfColors());
        // The font is written as a child element, and read looks for a child named "font".
        e.addContent(_font.write(out, e, path));
        return e;
    }

    @Override
    public void read(SceneFileReader in, SVElement e) throws Exception {
        // The version is checked before super.read, so a newer file fails before any state is
        // changed.
        if(e.getIntAttribute("version") > VERSION) {
            throw new FutureVersionException();
        }
        super.read(in, e);
        setPosition(e.getDoubleAttribute(XML_ATTRIB_X),e.getDoubleAttribute(XML_ATTRIB_Y));
        setSize(e.getDoubleAttribute(XML_ATTRIB_WIDTH), e.getDoubleAttribute(XML_ATTRIB_HEIGHT));
        setOrientation(e.getBooleanAttribute(XML_ATTRIB_HORIZ));
        setTextPreceeding(e.getBooleanAttribute(XML_ATTRIB_TEXTPRECEEDS));
        setLabelFormat(e.getStringAttribute(XML_ATTRIB_LABEL_FORMAT));
        setTitleHeight(e.getDoubleAttribute(XML_ATTRIB_TITLE_HEIGHT));

	// The label count and color count are optional. When an attribute is absent, the actor keeps
	// its current value.
	if(e.getStringAttribute(XML_ATTRIB_NLABELS) != null){
	  setNumberOfLabels(e.getIntAttribute(XML_ATTRIB_NLABELS));
        }

        if(e.getStringAttribute(XML_ATTRIB_MAX_NCOLORS) != null){
	  setMaxNumberOfColors(e.getIntAttribute(XML_ATTRIB_MAX_NCOLORS));
        }

        // Every child named "font" is read, and the last one read replaces the earlier ones.
        for(SVElement child : e.getChildren()) {
            if(child.getName().compareTo(Font.XML_ENTITY) == 0) {
                Font f = new Font();
                f.read(in, child);
                setFont(f);
            }
        }
    }

}
