package star.scenefile;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Locale;
import java.util.Vector;

import vtk.vtkActor;
import vtk.vtkAssembly;
import vtk.vtkImageData;
import vtk.vtkProp;
import vtk.vtkProp3D;
import vtk.vtkProp3DCollection;
import vtk.vtkPropCollection;
import vtk.vtkProperty;
import vtk.vtkProperty2D;
import vtk.vtkUnsignedCharArray;

/**
 * Abstract class for items that are drawn in a scene and can be saved to a
 * scene file.  Images and legends are graphics items.
 */
public abstract class GraphicsItem extends SceneItem {

    /**
     * Anything above this opacity is visible.
     */
    public static final double VISIBILITY_THRESHOLD = 0.001;

    /**
     * Attribute name under which the visibility is stored in the scene file.
     */
    private static final String XML_ATTRIB_VISIBILITY = "visibility";

    /**
     * Actor opacities are multiplied by the visibility - it is a scalar that
     * scales the base opacity of each actor.
     */
    private double _visibility = 1.0;

    /**
     * Be sure to give this a name, otherwise file saving will have issues.
     * @param name Name for the item in a scene.
     */
    public GraphicsItem(String name) {
        super(name);
    }

    /**
     * If this GraphicsItem has a 3D actor that it draws in the main 3D window,
     * then return it.  Return null if there is no 3D actor, such as if only a 2D
     * actor is layered in the 2D pass.
     */
    protected abstract vtkProp3D getActor();

    /**
     * If this GraphicsItem has a 2D actor that it draws in the 2D
     * (foreground) pass, then return it.  Return null otherwise.
     */
    protected abstract vtkProp get2DActor();

    /**
     * If this GraphicsItem has a 2D actor, and it gets drawn in the background
     * pass, then return it.  Return null otherwise.
     */
    protected vtkProp get2DBackgroundActor() {
        return null;
    }

    /**
     * Update the actor owned by this GraphicsItem based on a Transform in the
     * scene, a color map, clipping planes, and opacity.  Opacity refers to the
     * overall scene opacity and does not count local item opacity.
     */
    protected abstract void update(Transform t, Colormap c, double opacity, Vector<ClippingPlane> clips);

    /**
     * Update the 2D actor owned by this GraphicsItem, if one exists.
     *
     * The resulting 2D actor will be drawn over everything else in the scene.
     */
    protected abstract void update2D(Colormap c, double opacity);

    /**
     * Returns this item if it owns the given actor.
     * @param currentProp An actor that has been picked.
     * @return A vector holding this item if it owns currentProp, otherwise null.
     */
    public Vector<GraphicsItem> findThisActorsItem(vtkProp currentProp) {
        // Matched by reference, not by equality, and only against the 3D actor and the foreground
        // 2D actor.
        if(currentProp == getActor() || currentProp == get2DActor()) {
            Vector<GraphicsItem> v = new Vector<GraphicsItem>();
            v.add(this);
            return v;
        }
        // Returns null rather than an empty vector when there is no match, so callers must check
        // for null.
        return null;
    }

    /**
     * Sets the visibility to a double between 0 and 1.
     */
    public void setVisibility(double vis) {
        _visibility = vis;
    }

    /**
     * Returns the visibility (a double between 0 and 1).
     */
    public double getVisibility() {
        return _visibility;
    }

    /**
     * Returns true if the visibility is at or below the visibility threshold.
     */
    public boolean hasHiddenItems() {
        // Compares only this item's own visibility and not any actor's opacity. For example, 0.001
        // counts as hidden and 0.0011 does not.
        return (_visibility <= VISIBILITY_THRESHOLD);
    }

    /**
     * Passes down to the 3-arg version of setMyOpacity using the actor's own
     * property.
     */
    protected void setMyOpacity(vtkActor a, double opacity) {
        setMyOpacity(a, a.GetProperty(), opacity);
    }

    /**
     * Sets the opacity of a prop, scaled by the visibility.  If the prop is a
     * vtkAssembly, all of its parts, however deeply nested, are handled
     * recursively as well.  Props at or below the visibility threshold are
     * hidden and made unpickable.
     */
    protected void setMyOpacity(vtkProp a, vtkProperty p, double opacity) {
        // Parts are handled before the assembly itself. Each part gets the unscaled opacity
        // argument and applies _visibility once in its own call, so scaling does not compound with
        // depth. For example, opacity 0.5 with visibility 0.5 gives 0.25 at every level.
        if(a instanceof vtkAssembly) {
            vtkProp3DCollection parts = ((vtkAssembly)a).GetParts();
            parts.InitTraversal();
            for(vtkProp3D part = parts.GetNextProp3D(); part != null; part = parts.GetNextProp3D()) {
                // An actor part gets the opacity on its own property; other parts pass p on.
                setMyOpacity(part, part instanceof vtkActor ? ((vtkActor)part).GetProperty() : p, opacity);
            }
        }
        // Worked example: opacity 0.8 with visibility 0.5 gives 0.4. Opacity 0.002 with visibility
        // 0.4 gives 0.0008, which falls at or below the threshold and is hidden.
        opacity *= _visibility;
        if(opacity <= VISIBILITY_THRESHOLD) {
            // A hidden prop is also made unpickable so it cannot be selected by clicking. The
            // property's opacity is left as it was in this branch.
            a.SetVisibility(0);
            a.SetPickable(0);
        } else {
            a.SetVisibility(1);
            a.SetPickable(1);
            p.SetOpacity(opacity);
        }
        // Marks the prop as changed so the next render picks up the new visibility and opacity.
        a.Modified();
    }

   /**
     * Same as setMyOpacity(vtkProp a, vtkProperty p, double opacity), but
     * performs the operation on vtkProperty2D objects rather than
     * vtkProperty objects.
     */
    protected void setMyOpacity(vtkProp a, vtkProperty2D p, double opacity) {
        // Uses the same scaling as the 3D version, but does not recurse into assemblies and does
        // not call Modified.
        opacity *= _visibility;
        if(opacity <= VISIBILITY_THRESHOLD){
            // Make the actor invisible.
            // Pickable is not changed, as it doesn't work in 2D.
            a.SetVisibility(0);
	} else {
            // Set opacity of the actor
            a.SetVisibility(1);
            p.SetOpacity(opacity);
        }
    }

    /**
     * For VTK picking, subclasses should add their pickable actors here.
     * @param pc VTK actor collection where any selectable actors should be added.
     */
    public void getSelectableActors(vtkPropCollection pc) { /*Do nothing.*/ }

    /**
     * This writes the item to file and returns an SVElement that represents
     * this item in the scene file's XML.
     * @param out Writer that additional data can be added to.
     * @param e Containing xml element for this item.
     * @param path Location of the destination file on disk
     * @return An XML element that encodes this object.
     */
    public SVElement write(SceneFileWriter out, SVElement e, String path) throws Exception {
        // The parent's attributes are written first, and the visibility attribute is added to the
        // element it returns.
        e = super.write(out, e, path);
        // Below is mandatory.
        e.setAttribute(XML_ATTRIB_VISIBILITY, String.format(Locale.US, "%.2f", _visibility));
        return e;
    }

    /**
     * Read in component data using the XML tree.
     * @param in Reader object which has the ability to get component data that
     * has been saved in the output file, via in.get(name of input).
     * @param e Description of this object that was written out to the XML file.
     */
    public void read(SceneFileReader in, SVElement e) throws Exception {
        super.read(in, e);
        // The attribute is required here; write always stores it.
        _visibility = e.getDoubleAttribute(XML_ATTRIB_VISIBILITY);
    }

    /**
     * Helper function which sets up a vtkImageData from a BufferedImage.
     * For images of type TYPE_3BYTE_BGR the pixel bytes are reordered with
     * convertBGRtoRGB() and placed in the given array.
     *
     * @param image  java.awt.image.BufferedImage.
     *
     * @param imageData Place to put image data.
     *
     * @param imgData Array for storing image data.
     *
     * @param flipImage Not used.
     *
     * @return Returns the imageData parameter, with the dimensions of the image.
     */
    public static vtkImageData constructImageData(BufferedImage image, vtkImageData imageData,
                                                  vtkUnsignedCharArray imgData,
                                                  boolean flipImage){
      // With no image, imageData is returned unchanged and its dimensions are not set.
      if(image == null){
        return imageData;
      }

	// Parameters of the BufferedImage:
      int width = image.getWidth();
      int height = image.getHeight();

      // Set image cut dimensions
      // Don't like that the z value is 1, but it works for now.
      imageData.SetDimensions(width, height, 1);

      // Copy image info
      byte [] jpixels;
      if(image.getType() == BufferedImage.TYPE_3BYTE_BGR) {
          // getData returns the raster's backing array, so the reordering below changes the
          // BufferedImage's own pixel bytes.
          jpixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
          convertBGRtoRGB(jpixels, imgData);
      }

      // Marks the image data changed so downstream consumers see the new dimensions.
      imageData.Modified();

      return imageData;
    }

    /**
     * Reorders the bytes of each pixel in jpixels in place and hands the
     * array to ia.  Run this method if the image is in BGR format instead of
     * RGB.
     */
    public static void convertBGRtoRGB(byte [] jpixels, vtkUnsignedCharArray ia){
      byte temp1, temp3;
      // Integer division means trailing bytes past the last full triple are not touched. For
      // example, with 10 bytes, 3 triples are reordered and the last byte is left as it was.
      for(int i=0; i<jpixels.length/3; i++){
        temp1 = jpixels[3*i];
        temp3 = jpixels[3*i+2];
        jpixels[3*i] = temp3;
        jpixels[3*i+2] = temp1;
      }
      if(jpixels != null){
        // The same array, now reordered, is handed to ia.
        ia.SetJavaArray(jpixels);
      }
    }
}
