/*
 * Draws a two-colour gradient as a 2D overlay spanning the window, through a VTK 2D actor rather
 * than a 3D prop. update2D, called directly or from set, builds polygon data in normalised display
 * coordinates with per-point colours that the mapper blends: a four-corner square for the linear
 * modes, or rings around a centre for RADIAL, while SOLID hides the actor. The two colours and the
 * mode are the state that set, read and update2D share, and write and read persist them alongside
 * the base-class attributes.
 */
package star.scenefile;

import java.awt.Color;
import java.util.Vector;

import vtk.vtkActor2D;
import vtk.vtkCellArray;
import vtk.vtkCoordinate;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper2D;
import vtk.vtkProp;
import vtk.vtkProp3D;
import vtk.vtkUnsignedCharArray;

public class Gradient extends GraphicsItem {
   public static final String XML_ENTITY = "gradient";
   private static final String XML_ATTRIB_TOP_COLOR = "topColor";
   private static final String XML_ATTRIB_BOTTOM_COLOR = "bottomColor";
   private static final String XML_ATTRIB_MODE = "mode";
   private static final int VERSION = 1;

   public static enum Mode { SOLID, TOP_BOTTOM, BOTTOM_TOP, LEFT_RIGHT,
                             RIGHT_LEFT, RADIAL };
   private Color _topColor, _bottomColor;
   private Mode _mode = Mode.SOLID;
   
   private vtkActor2D _actor = null;
   private vtkPoints _quadpts = new vtkPoints();
   private vtkCellArray _quadpolys = new vtkCellArray();
   private vtkPoints _radpts = null;
   private vtkCellArray _radpolys = null;
   private vtkPolyData _pd = new vtkPolyData();
   private vtkPolyDataMapper2D _mapper = new vtkPolyDataMapper2D();
   private vtkUnsignedCharArray _colors = new vtkUnsignedCharArray();
   private vtkCoordinate _tc = new vtkCoordinate();
   /**
    * Together these fix the radial mesh: the centre is point 0 and ring r, step i is stored at
    * index 1 + r*20 + i.
    */
   private int _numRings = 4;
   private int _numRadialSteps = 20;
   
   public Gradient(String name) {
      super(name);
   }
   
   /**
    * Returns null because the gradient has no 3D prop and draws only through the 2D actor.
    */
   protected vtkProp3D getActor() {
      return null;
   }

   protected vtkProp get2DActor() {
      return _actor;
   }

   protected void update(Transform t, Colormap map, double alpha,
                         Vector<ClippingPlane> clipset) {
   }

   /**
    * Both colours must already be set, by set or read; a null colour throws NullPointerException
    * when its channels are read.
    */
   protected void update2D(Colormap map, double alpha) {
      if (_actor == null) {
         _actor = new vtkActor2D();
      }
      
      if (_mode == Mode.SOLID) {
         _actor.SetVisibility(0);
      } else {
         _actor.SetVisibility(1);
      }
         
      // AWT channels stay in 0–255, the range the unsigned-char colour array holds.
      double[] c1 = {_topColor.getRed(), _topColor.getGreen(), _topColor.getBlue()};
      double[] c2 = {_bottomColor.getRed(), _bottomColor.getGreen(), _bottomColor.getBlue()};
      
      _quadpts.SetNumberOfPoints(4);
      _pd.Initialize();
      _colors.Initialize();
      _colors.SetName("Colors");
      _colors.SetNumberOfComponents(3);
      _colors.SetNumberOfTuples(4);
      _pd.SetPoints(_quadpts);
      _pd.SetPolys(_quadpolys);
      _pd.GetPointData().SetScalars(_colors);
      // Unit square in normalised display coordinates, spanning the whole window: 0 bottom-left, 1
      // bottom-right, 2 top-right, 3 top-left.
      _quadpts.SetPoint(0, 0, 0, 0);
      _quadpts.SetPoint(1, 1, 0, 0);
      _quadpts.SetPoint(2, 1, 1, 0);
      _quadpts.SetPoint(3, 0, 1, 0);
      _quadpolys.Initialize();
      _quadpolys.InsertNextCell(4);
      _quadpolys.InsertCellPoint(0);
      _quadpolys.InsertCellPoint(1);
      _quadpolys.InsertCellPoint(2);
      _quadpolys.InsertCellPoint(3);
      _colors.InsertTuple3(0, 70, 130, 180);
      _colors.InsertTuple3(1, 70, 130, 180);
      _colors.InsertTuple3(2, 255, 255, 255);
      _colors.InsertTuple3(3, 255, 255, 255);
      _tc.SetCoordinateSystemToNormalizedDisplay();
      _mapper.SetTransformCoordinate(_tc);
      _mapper.SetInputData(_pd);
      _actor.SetMapper(_mapper);
      _actor.PickableOff();
      _actor.GetProperty().SetDisplayLocationToForeground();
      
      // The linear modes colour the four corners and let the mapper blend them across the square;
      // SOLID matches no case and leaves the actor hidden.
      if (_mode != Mode.RADIAL) {
         _colors.SetNumberOfTuples(4);
         _pd.SetPoints(_quadpts);
         _pd.SetPolys(_quadpolys);
         _pd.GetPointData().SetScalars(_colors);
         
         switch (_mode) {
            // Bottom corners 0 and 1 take the bottom colour and top corners 2 and 3 the top
            // colour.
            case TOP_BOTTOM:
               _colors.SetNumberOfTuples(4);
               _colors.SetTuple3(0, c2[0], c2[1], c2[2]);
               _colors.SetTuple3(1, c2[0], c2[1], c2[2]);
               _colors.SetTuple3(2, c1[0], c1[1], c1[2]);
               _colors.SetTuple3(3, c1[0], c1[1], c1[2]);
               _colors.Modified();
               break;
            // Reversed: top colour along the bottom edge, bottom colour along the top.
            case BOTTOM_TOP:
               _colors.SetNumberOfTuples(4);
               _colors.SetTuple3(0, c1[0], c1[1], c1[2]);
               _colors.SetTuple3(1, c1[0], c1[1], c1[2]);
               _colors.SetTuple3(2, c2[0], c2[1], c2[2]);
               _colors.SetTuple3(3, c2[0], c2[1], c2[2]);
               _colors.Modified();
               break;               
            // Left corners 0 and 3 take the top colour and right corners 1 and 2 the bottom
            // colour.
            case LEFT_RIGHT:
               _colors.SetNumberOfTuples(4);
               _colors.SetTuple3(0, c1[0], c1[1], c1[2]);
               _colors.SetTuple3(3, c1[0], c1[1], c1[2]);
               _colors.SetTuple3(1, c2[0], c2[1], c2[2]);
               _colors.SetTuple3(2, c2[0], c2[1], c2[2]);
               _colors.Modified();
               break;               
            // Mirror of LEFT_RIGHT: right edge in the top colour, left edge in the bottom colour.
            case RIGHT_LEFT:
               _colors.SetNumberOfTuples(4);
               _colors.SetTuple3(1, c1[0], c1[1], c1[2]);
               _colors.SetTuple3(2, c1[0], c1[1], c1[2]);
               _colors.SetTuple3(0, c2[0], c2[1], c2[2]);
               _colors.SetTuple3(3, c2[0], c2[1], c2[2]);
               _colors.Modified();
               break;
         }
      } else if (_mode == Mode.RADIAL) {
         // With 4 rings of 20 steps this is 81 points.
         int npts = _numRings * _numRadialSteps + 1; 
         _colors.SetNumberOfTuples(npts);
         // Points are allocated once at full size and only overwritten afterwards; the ring and
         // step counts are never reassigned, so that size stays valid.
         if (_radpts == null) {
            _radpts = new vtkPoints();
            _radpolys = new vtkCellArray();
            // Set the number of points to the final result
            _radpts.SetNumberOfPoints(npts);
         }
         // The cells are built anew on every update, like the quad's.
         _radpolys.Initialize();
         _pd.SetPoints(_radpts);
         _pd.SetPolys(_radpolys);
         _pd.GetPointData().SetScalars(_colors);

         double CenterX = 0.5;
         double CenterY = 0.5;
         double dX = 0.5;
         double dY = 0.5;
            
         // Half-diagonal of the unit square, about 0.7071, widened 2% to about 0.7212, so even the
         // flat edges of the 20-sided outer ring (about 0.7123 from the centre) lie beyond the
         // window corners.
         double Radius = Math.sqrt(dX * dX + dY * dY) * 1.02;
         double dTheta = 2 * Math.PI / _numRadialSteps;
         double[] coord = new double[3];
         coord[2] = 0;

         // Set the center point to color 1
         coord[0] = CenterX;
         coord[1] = CenterY;
         _radpts.SetPoint(0, coord[0], coord[1], coord[2]);
         _colors.SetTuple3(0, c1[0], c1[1], c1[2]);
         
         // Create triangles around the center point.
         int ptIndex = 1;
         for (int ring=0; ring<_numRings; ring++) {
            // t runs 0.25, 0.5, 0.75, 1, so the outermost ring is exactly the bottom colour and
            // ring 0 mixes three parts top colour with one part bottom.
            double t = (double)(ring+1) / _numRings;
            double RingRadius = Radius * t;
            double theta = 0.0;
            double cR = (1.0-t)*c1[0]+t*c2[0];
            double cG = (1.0-t)*c1[1]+t*c2[1];
            double cB = (1.0-t)*c1[2]+t*c2[2];
            for (int i=0; i<_numRadialSteps; i++, theta += dTheta) {
               coord[0] = Math.cos(theta)*RingRadius + CenterX;
               coord[1] = Math.sin(theta)*RingRadius + CenterY;
               _radpts.SetPoint(ptIndex, coord[0], coord[1], coord[2]);
               _colors.SetTuple3(ptIndex, cR, cG, cB);
               ptIndex++;
               // Ring 0 fans triangles out from the centre; the last step wraps back to point 1,
               // so step 19 gives triangle 0, 20, 1.
               if (ring == 0) {
                  // Inside most ring
                  _radpolys.InsertNextCell(3);
                  _radpolys.InsertCellPoint(0);
                  _radpolys.InsertCellPoint(i+1);
                  int id1 = (i+1 < _numRadialSteps) ? (i+2) : (1);
                  _radpolys.InsertCellPoint(id1);
               } else {
                  // Each quad joins inner point id1, outer id2, next outer id3 and next inner id4;
                  // at the last step both wrap, so ring 1 step 19 gives 20, 40, 21, 1.
                  _radpolys.InsertNextCell(4);
                  int id1 = i+(ring-1)*_numRadialSteps+1;
                  _radpolys.InsertCellPoint(id1);
                  int id2 = i+ring*_numRadialSteps+1;
                  _radpolys.InsertCellPoint(id2);
                  int id3 = (i+1<_numRadialSteps) ? (id2+1) : (id2-_numRadialSteps+1);
                  _radpolys.InsertCellPoint(id3);
                  int id4 = (i+1<_numRadialSteps) ? (id1+1) : (id1-_numRadialSteps+1);
                  _radpolys.InsertCellPoint(id4); 
               }
            }
         }
      }

   }   
   
   /**
    * If the actor already exists the geometry is rebuilt at once; before the first update2D call
    * only the fields change and the actor is built later.
    */
   public void set(Color top, Color bottom, Mode mode) {
      _topColor = top;
      _bottomColor = bottom;      
      _mode = mode;

      if (_actor != null) {
         if (mode == Mode.SOLID) {
            _actor.SetVisibility(0);
         } else {
            update2D(null, 1.0);
            _actor.SetVisibility(1);            
         }
      }

   }
   
   public SVElement write(SceneFileWriter out, SVElement e, String path) throws Exception {
      if (e == null) {
         e = new SVElement(XML_ENTITY);
      }
      e = super.write(out, e, path);
      e.setAttribute("version", VERSION);
      e.setAttribute(XML_ATTRIB_TOP_COLOR, _topColor);
      e.setAttribute(XML_ATTRIB_BOTTOM_COLOR, _bottomColor);
      e.setAttribute(XML_ATTRIB_MODE, _mode.toString());
      return e;
   }

   public void read(SceneFileReader in, SVElement e) throws Exception {
      if (e.getIntAttribute("version")  > VERSION) {
         throw new FutureVersionException();
      }
      super.read(in, e);
      _topColor = e.getColorAttribute(XML_ATTRIB_TOP_COLOR);
      _bottomColor = e.getColorAttribute(XML_ATTRIB_BOTTOM_COLOR);
      // The mode is stored by enum name, and Enum.valueOf throws IllegalArgumentException for a
      // name that matches no Mode constant.
      _mode = Enum.valueOf(Mode.class, e.getStringAttribute(XML_ATTRIB_MODE));
   }
}
