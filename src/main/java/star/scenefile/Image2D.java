package star.scenefile;

import java.util.Vector;

import vtk.vtkImageResample;
import vtk.vtkLogoRepresentation;
import vtk.vtkProp;
import vtk.vtkProp3D;
import vtk.vtkPropCollection;
import vtk.vtkRenderer;

/**
 * An Image2D is a 2D GraphicsItem.  Image objects at runtime can be loaded with
 * vtkImageData, and they can be drawn over (or behind) everything else in the scene.
 *
 */
public class Image2D extends Image {

    public static final String XML_ENTITY = "image2d";

    // XML tags.
    private static final String XML_ATTRIB_COORDINATE_SYSTEM = "coordSys";
    private static final String XML_ATTRIB_UNPADDED_COLS = "unpaddedCols";
    private static final String XML_ATTRIB_HEIGHT = "height";

    private static final int VERSION = 1;

    // Values are the matching VTK coordinate system ids.
    public static enum CoordinateSystem {
        DISPLAY (0),
        NORMALIZED_DISPLAY (1),
        VIEWPORT(2),
        NORMALIZED_VIEWPORT(3),
        VIEW(4),
        WORLD(5);

        private int vtkval;
        private CoordinateSystem(int v) {vtkval = v;}
        public int getVtkValue() { return vtkval; }

        // Same as built-in valueOf, but it uses the ordinal
        // instead of a string.
        public static CoordinateSystem convertFromInt(int i) {
            // Indexes by ordinal, so an out-of-range value throws ArrayIndexOutOfBoundsException.
            // Ordinals match the VTK ids only because of the declaration order above.
            return CoordinateSystem.values()[i];
        }
    }

    private CoordinateSystem _coordSys = CoordinateSystem.NORMALIZED_DISPLAY;
    private vtkLogoRepresentation _actor = null;
    private vtkImageResample _filter = null;

    // Height of the image as a fraction of the render window height.
    private double _height;

    // This lets us determine how to scale the image in StartEvent.
    // The _unpaddedHeight is the height of the image in pixels
    // before it was padded.
    private int _unpaddedHeight = 0;

    // This is used to store a reference back to the observer
    // that we add to the RenderWindow.
    private int _observerTag = -1;
    private vtkRenderer _renderer = null;

    // Keeps track of the last render window size
    private int [] _lastWindowSize = {0, 0};


    /**
     * Common constructor for 2D and 3D image.
     */
    public Image2D(String name) {
        super(name);
    }

    /**
     * A 2D image has no actor in the main 3D window.
     */
    @Override
    protected vtkProp3D getActor() {
        return null;
    }

    /**
     * Return the actor that allows this graphics image to be drawn in a 2D layer
     * over the scene.  Only return the 2D actor if it is drawn in the foreground.
     */
    @Override
    protected vtkProp get2DActor() {
        // Let the SVScene know what plane our image is using.
        if(getMode() == Mode.FOREGROUND) {
            return _actor;
        }
        return null;
    }

    @Override
    protected vtkProp get2DBackgroundActor() {
        // Let the SVScene know what plane our image is using.
        if(getMode() == Mode.BACKGROUND) {
            return _actor;
        }
        return null;
    }

    /**
     * 2D images have no 3D actor to update.
     */
    @Override
    protected void update(Transform t, Colormap c, double opacity, Vector<ClippingPlane> clips) {
        /* Do nothing. This is 2D image. */
    }

    /**
     * Create the 2D actor owned by this graphical image, if it does not exist yet.
     */
    @Override
    protected void update2D(Colormap c, double opacity) {
        // If we haven't recorded a vtkImageData, then
        // skip this entire operation.
        if(_image == null) {
            // Without image data no actor is built, so both 2D getters keep returning null.
            return;
        }

        // Initialize the actor object.  Only create when we know we have
        // some data in our _image object.
	if(_actor == null) {
            // The actor is built only once. Later calls do not change its mode, position,
            // coordinate system or opacity.
            if(getMode() != Mode.FOREGROUND && getMode() != Mode.BACKGROUND) {
                // Don't construct anything if not rendered as 2D.
                return;
            }

            // Create the actor and connect our image to it:
            _filter = new vtkImageResample();
            // A resample filter sits between the image and the actor so StartEvent can magnify the
            // image when the window is resized.
            _filter.SetInputData(_image);
            _filter.SetInterpolationModeToCubic();
            _actor = new vtkLogoRepresentation();

            // Don't display border:
            _actor.SetShowBorderToOff();
            _actor.GetBorderProperty().SetColor(1, 0, 0);

            // Hide the last of the representation's 2D actors.
            // This is necessary to remove an extra black
            // usually displayed first.
            vtkPropCollection props = new vtkPropCollection();
            _actor.GetActors2D(props);
            props.InitTraversal();
            props.GetLastProp().SetVisibility(0);

            // Define position within window and location
            _actor.GetImageProperty().SetDisplayLocationToForeground();
            _actor.SetPosition(getPosition()[0], getPosition()[1]);
            _actor.GetPositionCoordinate().SetCoordinateSystem(_coordSys.getVtkValue());

            // Add image to the actor
            _actor.SetImage(_filter.GetOutput());
            // Proportional resize is turned off, so the displayed size comes from the filter's
            // magnification.
            _actor.SetProportionalResize(0);

	    // You have to set the opacity _after_ setImage
            // has been called, otherwise it won't have any effect.
            setMyOpacity(_actor, _actor.GetImageProperty(), opacity * getOpacity());

            // A 2D image is never selectable by picking.
            _actor.SetPickable(0);
        }
    }

    @Override
    public void prepareForRenderWindowAdd(vtkRenderer r) {
      // this preps the actor
      update2D(null, 1.0);

      // Uses the vtkRenderer to set the coordinate systems
      // and make them agree with the one used in the render window
      if(_actor != null){
        // The Position coordinate sets the lower left corner of the image:
        _actor.GetPositionCoordinate().SetViewport(r);

        // The Position2 coordinate is used as the dimensions in X and Y:
        _actor.GetPosition2Coordinate().SetViewport(r);

      }

      // Add event observer, in place of the one from an earlier add:
      if(_observerTag != -1 && _renderer.GetRenderWindow() != null){
        _renderer.GetRenderWindow().RemoveObserver(_observerTag);
      }
      _observerTag = r.GetRenderWindow().AddObserver("StartEvent", this, "StartEvent");
      // StartEvent returns early until both _renderer and _actor are set.
      _renderer = r;
    }

    /**
     * Called on the render window's StartEvent.  Rescales the image to keep its
     * height at the stored fraction of the render window when the window size
     * has changed.
     */
    public void StartEvent(){

      // Don't do anything if there is no renderer.
      if(_renderer == null || _actor == null) {return;}

      // don't resize the image if the renderer size has not changed:
      int [] dims = _renderer.GetRenderWindow().GetSize();
      // Resizing is skipped when the window size is unchanged since the last event.
      if(dims[0] == _lastWindowSize[0] &&  dims[1] == _lastWindowSize[1]){
        return;
      }

      // Compute and set magnification
      double image_size = _height*dims[1];

      // Image height magnification factor:
      // the desired height of the image in pixels
      // divided by the unpadded height in pixels.
      double imag2d_mag_y = image_size/_unpaddedHeight;

      // test for closeness to 1:
      double closeEnough = .05;
      // Worked example: _height 0.25 in an 800-pixel window asks for 200 pixels. With an unpadded
      // height of 190 the factor is 1.053 and is used as is. With 195 it is 1.026 and is snapped
      // to 1.
      if(imag2d_mag_y >= (1-closeEnough) && imag2d_mag_y <= (1+closeEnough)){
        imag2d_mag_y = 1;
      }
      // Set image filter magnification:
      _filter.SetAxisMagnificationFactor(0, imag2d_mag_y);
      _filter.SetAxisMagnificationFactor(1, imag2d_mag_y);
      // The z axis is not scaled because the image has a single slice.
      _filter.SetAxisMagnificationFactor(2, 1);
      _filter.Update();
      // VTK 9's logo representation fits the image into its Position2 box, so the box is sized to
      // the magnified image, in the normalized viewport units of that coordinate.
      int[] imageDims = _filter.GetOutput().GetDimensions();
      _actor.SetPosition2((double)imageDims[0]/dims[0], (double)imageDims[1]/dims[1]);
      // The filter has run with the new magnification; the actor is marked changed so this
      // render draws it.
      _actor.Modified();

      // save dims to avoid unnecessary resizing
      _lastWindowSize = dims;
    }

    // ivar stuff:
    public void setCoordinateSystem(CoordinateSystem in) {
        _coordSys = in;
    }

    /**
     * Sets the image height as a fraction of the render window height.
     */
    public void setHeight(double normalizedHeight){
      _height = normalizedHeight;
    }

    /**
     * Set the height of the image in pixels before padding.
     */
    public void setUnpaddedImgHeight(int uh){
      _unpaddedHeight = uh;
    }

    @Override
    public SVElement write(SceneFileWriter out, SVElement e, String path) throws Exception {
        // With no containing element, a new element of this entity type is created, and the parent
        // classes write into it.
        if(e == null) {
            e = new SVElement(XML_ENTITY);
        }
        e = super.write(out, e, path);
        e.setAttribute("version", VERSION);
        e.setAttribute(XML_ATTRIB_UNPADDED_COLS, _unpaddedHeight);
        // The constant's name is stored, not its ordinal or VTK id. read restores it with
        // Enum.valueOf, so renaming a constant makes older files unreadable.
        e.setAttribute(XML_ATTRIB_COORDINATE_SYSTEM, _coordSys.toString());
        e.setAttribute(XML_ATTRIB_HEIGHT, _height);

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
        String csName = e.getStringAttribute(XML_ATTRIB_COORDINATE_SYSTEM);
        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException for a missing one.
        setCoordinateSystem(Enum.valueOf(CoordinateSystem.class, csName));

        // Image height in render window (fraction).
        _height = e.getDoubleAttribute(XML_ATTRIB_HEIGHT);

        // Image height (before padding)
        _unpaddedHeight = e.getIntAttribute(XML_ATTRIB_UNPADDED_COLS);
    }

}
