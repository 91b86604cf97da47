/*
 * Holds one transform (scaling and rotation about a chosen origin, then translation) and hands it
 * out as a flat 4x4 matrix. setTransform stores the parameters and caches the matrix that
 * calcMatrix builds for a single step, and getNthMatrix returns that cache whatever step is asked
 * for. write and read round-trip the parameters through a scene-file element, and read goes
 * through setTransform so the cache is rebuilt.
 */
package star.scenefile;

public class GeometryTransform extends Transform {
   public static final String XML_ENTITY = "transform";
   private static final String XML_ATTRIB_ROT_AXIS = "rotAxis"; // vector: unit normal
   private static final String XML_ATTRIB_ROT_ORIGIN = "rotOrigin"; // point: origin of rotation
   private static final String XML_ATTRIB_ROT_ANGLE = "rotAngle"; // degrees
   private static final String XML_ATTRIB_TRANSLATION = "translation"; // vector, at time steps
   private static final String XML_ATTRIB_SCALE = "scale"; // vector (Sx, Sy, Sz)
   private static final int VERSION = 1; 

   private double[] _rotationAxis = {0,0,1};
   private double[] _rotationOrigin = {0,0,0};
   private double _rotationAngle = 0;
   private double[] _translation = {0,0,0};
   private double[] _scale = {1,1,1};
   /**
    * Null until setTransform or read runs, so getNthMatrix returns null before then.
    */
   private double[] _matrix = null;
   
   public void setTransform(double rotationAngleDeg, double[] rotationAxis, 
                            double[] rotationOrigin, double[] translation,
                            double[] scale) {
      _rotationAngle = rotationAngleDeg;
      // Only the axis is normalised; the other arrays are kept as the caller's own references, so
      // later changes to them do not reach the cached matrix.
      _rotationAxis = MathUtils.normalize(rotationAxis);
      _rotationOrigin = rotationOrigin;
      _translation = translation;
      _scale = scale;
      // Step 1 applies the transform once; calcMatrix multiplies angle and translation by the
      // step, so step 2 would double both.
      _matrix = calcMatrix(1);
   }
   
   public int getRepeats() {
      return 0;
   }
   
   public double[] getNthMatrix(int n) {
      return _matrix;
   }

   protected double[] calcMatrix(int nth) {
      // Matrices are row-major 16-element arrays with the translation in elements 3, 7 and 11.
      double[] moveToOrigin = {1, 0, 0, -_rotationOrigin[0],
                               0, 1, 0, -_rotationOrigin[1],
                               0, 0, 1, -_rotationOrigin[2],
                               0, 0, 0, 1 };
      double[] moveBack = {1, 0, 0, _rotationOrigin[0],
                           0, 1, 0, _rotationOrigin[1],
                           0, 0, 1, _rotationOrigin[2],
                           0, 0, 0, 1 };
      double[] scale = { _scale[0], 0, 0, 0,
                           0, _scale[1], 0, 0,
                           0, 0, _scale[2], 0, 
                           0, 0, 0, 1 };
      double[] rot = MathUtils.rotationMatrix(_rotationAxis, nth * _rotationAngle);
      double[] trans = { 1, 0, 0, nth * _translation[0],
                         0, 1, 0, nth * _translation[1],
                         0, 0, 1, nth * _translation[2],
                         0, 0, 0, 1 };
      // Matrix products do not commute, so reordering these steps changes the transform. VTK
      // applies the matrix to column vectors, so the rightmost factor acts first: moveToOrigin,
      // then scale, rot, trans and moveBack.
      double[] m = MathUtils.multMatrix4(scale, moveToOrigin);
      m = MathUtils.multMatrix4(rot, m);
      // Translation comes after rotation, so it moves along world axes and is not turned by the
      // rotation.
      m = MathUtils.multMatrix4(trans, m);
      m = MathUtils.multMatrix4(moveBack, m);
      return m;
   }
   
   public SVElement write(SceneFileWriter out, SVElement e, String path) throws Exception {
      if (e == null) {
         e = new SVElement(XML_ENTITY);
      }
      e.setAttribute("version", VERSION);
      e.setAttribute(XML_ATTRIB_ROT_ANGLE, _rotationAngle);
      e.setTupleAttribute(XML_ATTRIB_ROT_AXIS, _rotationAxis);
      e.setTupleAttribute(XML_ATTRIB_ROT_ORIGIN, _rotationOrigin);
      e.setTupleAttribute(XML_ATTRIB_TRANSLATION, _translation);
      e.setTupleAttribute(XML_ATTRIB_SCALE, _scale);
      return e;
   }

   public void read(SceneFileReader in, SVElement e) throws Exception {
      if (e.getIntAttribute("version", 0)  > VERSION) {
         throw new FutureVersionException();
      }
      // Going through setTransform renormalises the stored axis and rebuilds the cached matrix.
      setTransform(e.getDoubleAttribute(XML_ATTRIB_ROT_ANGLE), 
                   e.getTupleAttribute(XML_ATTRIB_ROT_AXIS),
                   e.getTupleAttribute(XML_ATTRIB_ROT_ORIGIN),
                   e.getTupleAttribute(XML_ATTRIB_TRANSLATION),
                   e.getTupleAttribute(XML_ATTRIB_SCALE));
   }
}
