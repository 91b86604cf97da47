package star.scenefile;

import java.util.Vector;

import vtk.vtkActor;
import vtk.vtkMath;
import vtk.vtkPlaneSource;
import vtk.vtkPolyDataMapper;
import vtk.vtkProp;
import vtk.vtkProp3D;
import vtk.vtkTexture;
import vtk.vtkTextureMapToPlane;

/**
 * An Image3D is an image drawn as a textured plane in the 3D scene.  The plane
 * is placed at the item's position, with a given size, rotation and normal.
 *
 */
public class Image3D extends Image {

    public static final String XML_ENTITY = "image3d";

    // XML tags.
    private static final String XML_ATTRIB_ROTATION = "rotation";
    private static final String XML_ATTRIB_NORMAL   = "normal";
    private static final String XML_ATTRIB_WIDTH    = "width";
    private static final String XML_ATTRIB_HEIGHT   = "height";

    private static final int VERSION = 1;

    private double _rotation = 0;
    private double[] _normal = {0, 0, 1};
    private double[] _size = {1, 1};

    /**
     * Created up front, so getActor never returns null, even before any image data arrives.
     */
    private vtkActor _actor = new vtkActor();
    private vtkPolyDataMapper _mapper = new vtkPolyDataMapper();

    // class for math utilities:
    private vtkMath math = new vtkMath();

    /**
     * Common constructor for 2D and 3D Image.
     */
    public Image3D(String name) {
        super(name);
    }

    /**
     * Return the actor that allows this graphics image to be drawn in the
     * main 3D window.
     */
    @Override
    protected vtkProp3D getActor() {
        return _actor;
    }

    /**
     * Rebuild the textured plane of this image and apply the global scene
     * opacity.
     */
    @Override
    protected void update(Transform t, Colormap c, double opacity, Vector<ClippingPlane> clips) {
        // If we haven't recorded a vtkImageData, then
        // skip this entire operation.
        if(_image == null) {
            return;
        }

        // Note that this method to create an image will not be as efficient
        // as the 2D one, because everything here will be recomputed every
        // time the item is updated.

        // Map the texture to the plane
        vtkTextureMapToPlane tmap = new vtkTextureMapToPlane();

        // Create the texture
        vtkTexture texture = new vtkTexture();
        texture.InterpolateOn();
        texture.SetInputData(_image);

        vtkPlaneSource aPlane = new vtkPlaneSource();

        double [] c1 = getPosition();
        // Converts degrees to radians. For example, 90 becomes PI/2.
        double theta = _rotation*Math.PI/180.0;
        double [] oo = aPlane.GetOrigin();

        // Determine the final vector orientation:
        double [] v1 = new double[3];
        double [] v2 = new double[3];
        double [] nv1 = new double[3];
        double [] nv2 = new double[3];
        // Worked example: at 90 degrees, v1 = (0,1,0) and v2 = (-1,0,0), two perpendicular vectors
        // in the xy plane.
        v1[0] = Math.cos(theta);
        v1[1] = Math.sin(theta);
        v1[2] = 0;

        v2[0] = -Math.sin(theta);
        v2[1] = Math.cos(theta);
        v2[2] = 0;

        // Normalize:
        math.Normalize(v1);
        // Both vectors are already unit length, so normalizing leaves them unchanged apart from
        // rounding.
        math.Normalize(v2);

        // The final pt1 and pt2 values are the image orientation vector
        // rotated by some angle, and scaled by the numbers in _size:
        for(int i=0; i<3; i++){
          // Width runs along v1 and height along v2, both measured from the plane source's default
          // origin (-0.5,-0.5,0). For example, size 2 x 1 at rotation 0 gives point1 (1.5,-0.5,0)
          // and point2 (-0.5,0.5,0).
          nv1[i] = oo[i] + _size[0]*v1[i];
          nv2[i] = oo[i] + _size[1]*v2[i];
        }

        // Rotate!
        aPlane.SetPoint1(nv1);
        aPlane.SetPoint2(nv2);

        // SetCenter and SetNormal must come after the points, because the points define the
        // plane's shape. Centering then moves it, and the normal turns it about that center.
        aPlane.SetCenter( c1[0], c1[1], c1[2] );
        aPlane.SetNormal( _normal[0], _normal[1], _normal[2] );
        tmap.SetInputConnection(aPlane.GetOutputPort());
        // The texture frame is read from the plane after it has been moved and turned, so the
        // image spans the final plane.
        tmap.SetOrigin(aPlane.GetOrigin());
        tmap.SetPoint1(aPlane.GetPoint1());
        tmap.SetPoint2(aPlane.GetPoint2());

        // Get everything into a mapper:
        _mapper.SetInputConnection(tmap.GetOutputPort());

        // Connect actor, texture and opacity:
        _actor.SetMapper(_mapper);
        _actor.SetTexture(texture);
        // The scene opacity is multiplied by the item's own opacity, and then by the visibility
        // inside setMyOpacity.
        setMyOpacity(_actor, opacity * getOpacity());
    }

    @Override
    protected vtkProp get2DActor() {
        return null;
    }

    @Override
    protected void update2D(Colormap c, double opacity) {/* Do nothing. This is 3D image. */}

    // Ivars for this 3D class
    public void setSize(double width, double height) {
        _size = new double[]{width, height};
    }

    public void setRotation(double r) {
        _rotation = r;
    }

    public void setNormal(double[] n) {
        // Stores the caller's array itself, so later changes to that array alter this item's
        // normal.
        _normal = n;
    }

    @Override
    public SVElement write(SceneFileWriter out, SVElement e, String path) throws Exception {
        if(e == null) {
            e = new SVElement(XML_ENTITY);
        }
        e = super.write(out, e, path);
        e.setAttribute("version", VERSION);
        e.setAttribute(XML_ATTRIB_WIDTH, _size[0]);
        e.setAttribute(XML_ATTRIB_HEIGHT, _size[1]);
	e.setAttribute(XML_ATTRIB_ROTATION, _rotation);
	e.setTupleAttribute(XML_ATTRIB_NORMAL, _normal);
        return e;
    }

    @Override
    public void read(SceneFileReader in, SVElement e) throws Exception {
        if(e.getIntAttribute("version") > VERSION) {
            throw new FutureVersionException();
        }
        super.read(in, e);
        // The width and height attributes are required. A new array is stored rather than
        // overwriting the old one.
        _size = new double[]{e.getDoubleAttribute(XML_ATTRIB_WIDTH), e.getDoubleAttribute(XML_ATTRIB_HEIGHT)};
	_rotation = e.getDoubleAttribute(XML_ATTRIB_ROTATION);
	_normal = e.getTupleAttribute(XML_ATTRIB_NORMAL);
    }
}
