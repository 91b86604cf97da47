package star.scenefile;

import vtk.vtkImageData;
import vtk.vtkUnsignedCharArray;

/**
 * An Image is a GraphicsItem.  Image objects at runtime can be loaded with
 * vtkImageData.  When an image is saved, its scalar data is written as a
 * byte array.
 *
 */
public abstract class Image extends Annotation {

    // XML tags.
    private static final String XML_ATTRIB_IMG_ROWS = "rows";
    private static final String XML_ATTRIB_IMG_COLS = "cols";
    private static final String XML_ATTRIB_DATA = "data";

    /**
     * These are static, so every Image shares them. read sets them immediately before calling
     * setImage(byte[]), which depends on them.
     */
    private static int _imgCols = 0;
    private static int _imgRows = 0;

    protected vtkImageData _image = null;

    /**
     * Common constructor for 2D and 3D Images.
     */
    public Image(String name) {
        super(name);
    }

    /**
     * If a vtkImageData is available outside of the scene
     * file, it can be set here to construct the Image.
     */
    public void setImage(vtkImageData im) {
        _image = im;
    }

    /**
     * To construct an image from the stream.
     */
    public void setImage(byte[] imageBinary) {
        if(imageBinary == null)
            return;
        // A fresh vtkImageData replaces any previous one, even when the dimensions are unknown and
        // no scalars get allocated.
        _image = new vtkImageData();
        // The number of components is derived from the data size.
        if (_imgCols != 0 && _imgRows != 0 ){
            // The product is computed in long so large dimensions cannot overflow int. For
            // example, 50000 x 50000 = 2.5e9, which exceeds Integer.MAX_VALUE.
            long pixels = (long)_imgCols * _imgRows;
            // The byte count must be a whole multiple of the pixel count, and that multiple
            // becomes the component count. For example, a 4 x 3 image with 36 bytes gets 3
            // components, while 40 bytes is rejected.
            if (_imgCols < 0 || _imgRows < 0 || pixels > imageBinary.length
                    || imageBinary.length % pixels != 0) {
                // Cleared so a failed load does not leave a half-built image behind.
                _image = null;
                throw new IllegalArgumentException("Image data size does not match its dimensions");
            }
            // Unsigned char scalars (VTK type 3) with that many components.
            _image.AllocateScalars(3, (int)(imageBinary.length/pixels));
            ((vtkUnsignedCharArray)_image.GetPointData().GetScalars()).SetJavaArray(imageBinary);
        }
    }

    /**
     * Handle image-specific information.
     */
    public SVElement write(SceneFileWriter out, SVElement e, String path) throws Exception {
        e = super.write(out, e, path);
        // Requires _image to be set; there is no null check before it is dereferenced.
        int[] dims = _image.GetDimensions();
        e.setAttribute(XML_ATTRIB_IMG_ROWS, dims[0]);
        e.setAttribute(XML_ATTRIB_IMG_COLS, dims[1]);

        // The data key is built from the path and the item name, so two items with the same name
        // under one path produce the same key.
        String file = path + "/" + this.getName() + ".image.byte[]";
        out.add(file,((vtkUnsignedCharArray)_image.GetPointData().GetScalars()).GetJavaArray());

        e.setAttribute(XML_ATTRIB_DATA, file);
        return e;
    }

    @Override
    public void read(SceneFileReader in, SVElement e) throws Exception {
        super.read(in, e);
	_imgCols = e.getIntAttribute(XML_ATTRIB_IMG_COLS);
	_imgRows = e.getIntAttribute(XML_ATTRIB_IMG_ROWS);
        setImage(in.get(e.getStringAttribute(XML_ATTRIB_DATA)));

	// Restores the dimensions in the order they were written:
	// rows hold the first dimension, cols the second.
	if(_image != null){
	    _image.SetDimensions(_imgRows, _imgCols, 1);
        }
    }

}
