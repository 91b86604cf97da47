package star.scenefile;

import vtk.vtkMatrix4x4;
import vtk.vtkRenderer;

/*
 *  The CoordinateSystemItem is a specialized AxesItem suitable for display
 *  as a 3D Coordinate System.
 */
public class CoordinateSystemItem extends AxesItem {
   public static final String XML_ENTITY = "coordinatesystem";
   private static final String XML_ATTRIB_ORIGIN = "origin";
   private static final String XML_ATTRIB_XAXIS = "xaxis";
   private static final String XML_ATTRIB_YAXIS = "yaxis";
   private static final String XML_ATTRIB_ZAXIS = "zaxis";
   private static final String XML_ATTRIB_XLABEL = "xlabel";
   private static final String XML_ATTRIB_YLABEL = "ylabel";
   private static final String XML_ATTRIB_ZLABEL = "zlabel";
   private static final int VERSION = 1;
   
   public CoordinateSystemItem(String name) {
      super(name);
      _anchoredToWindow = false;
   }
   
   /*
    *  This method, called when the vtkRenderWindow begins rendering,
    *  performs a coordinate transform on the anchor point to keep the
    *  scale of the axes item constant in pixels.
    */
   public void StartRender() {
      // StartRender is a window StartEvent observer, so it can fire before a renderer or window is
      // attached; it then does nothing.
      if (_renderer == null || _renderer.GetRenderWindow() == null) {
         return;
      }
      // When the window renders in tiles, display coordinates are tile pixels rather than screen
      // pixels, so the last position and scale are kept unchanged.
      int[] ts = _renderer.GetRenderWindow().GetTileScale();
      if (ts[0] != 1 || ts[1] != 1) {
         return;
      }

      // Anchored mode pins the origin to display pixel (40,40), at the depth the z-buffer holds
      // there. The origin is recomputed on every render.
      if (_anchoredToWindow) {
         _renderer.SetDisplayPoint(40, 40, _renderer.GetZ(40,40));
         _renderer.DisplayToWorld();
         _origin = _renderer.GetWorldPoint();
      }
      _axesActor.SetPosition(_origin);
      double scale = calculateSize(_origin);
      _axesActor.SetScale(scale);
      _axesActor.Modified();
      // Records the scale applied this frame.
      _size = scale;
   }
   
   /*  
    * Get the display coordinates of this world point
    * Inc X by 30 pixels
    * Get the new world coords.
    * Take the distance between the two world coords as the size of the icon.
    */
   protected double calculateSize(double[] pos) {
      _renderer.SetWorldPoint(pos[0], pos[1], pos[2], 1);
      _renderer.WorldToDisplay();
      double[] displaypt = _renderer.GetDisplayPoint();
      displaypt[0] += AXIS_PIXEL_SIZE;
      _renderer.SetDisplayPoint(displaypt[0], displaypt[1], displaypt[2]);
      _renderer.DisplayToWorld();
      double[] worldpt = _renderer.GetWorldPoint();
      // Converts the homogeneous result to a 3D point. When w is 0 the point is used as returned.
      if (worldpt[3] != 0.0) {
         worldpt[0] /= worldpt[3];
         worldpt[1] /= worldpt[3];
         worldpt[2] /= worldpt[3];
         worldpt[3] = 1.0;
      }

      // This is the squared distance, hence the square root below.
      double distance2 = _math.Distance2BetweenPoints(pos, worldpt);
      return Math.sqrt(distance2);
   }
  
   /*
    * This is an override of the function in the GraphicsItem base class.
    * It hooks the observer that will alter size/scale to keep constant size.
    */
   public void prepareForRenderWindowAdd(vtkRenderer r) {
      // Add the observer that will change size of the action, in place of the one from an
      // earlier add
      if (_observerTag != NOT_OBSERVING && _renderer.GetRenderWindow() != null) {
         _renderer.GetRenderWindow().RemoveObserver(_observerTag);
      }
      _observerTag = r.GetRenderWindow().AddObserver("StartEvent", this, "StartRender");
      // The observer is registered before _renderer is set. A StartEvent in between returns early
      // on the null check.
      _renderer = r;
      _axesActor.SetXAxisLabelText(_axisNames[0]);
      _axesActor.SetYAxisLabelText(_axisNames[1]);
      _axesActor.SetZAxisLabelText(_axisNames[2]);
      // Labels, frame and origin are copied into the actor only here. Values loaded by read reach
      // the actor on the next call.
      vtkMatrix4x4 mat = new vtkMatrix4x4();
      MathUtils.loadFrame(_xAxis, _yAxis, _zAxis, _origin, mat);
      _axesActor.SetUserMatrix(mat);
      _axesActor.Modified();
   }

   public SVElement write(SceneFileWriter out, SVElement e, String path) throws Exception {
      if (e == null) {
         e = new SVElement(XML_ENTITY);
      }
      e = super.write(out, e, path);
      // Set after super.write so the stored version is this class's, even if the base writes the
      // same attribute.
      e.setAttribute("version", VERSION);
      
      e.setTupleAttribute(XML_ATTRIB_ORIGIN, _origin);
      e.setTupleAttribute(XML_ATTRIB_XAXIS, _xAxis);
      e.setTupleAttribute(XML_ATTRIB_YAXIS, _yAxis);
      e.setTupleAttribute(XML_ATTRIB_ZAXIS, _zAxis);
      e.setAttribute(XML_ATTRIB_XLABEL, _axisNames[0]);
      e.setAttribute(XML_ATTRIB_YLABEL, _axisNames[1]);
      e.setAttribute(XML_ATTRIB_ZLABEL, _axisNames[2]);
      return e;
   }

   public void read(SceneFileReader in, SVElement e) throws Exception {
      // Checked before super.read, so a newer file is rejected before any field changes.
      if (e.getIntAttribute("version") > VERSION) {
         throw new FutureVersionException();
      }
      super.read(in, e);
      _origin = e.getTupleAttribute(XML_ATTRIB_ORIGIN);
      _xAxis = e.getTupleAttribute(XML_ATTRIB_XAXIS);
      _yAxis = e.getTupleAttribute(XML_ATTRIB_YAXIS);
      _zAxis = e.getTupleAttribute(XML_ATTRIB_ZAXIS);
      _axisNames[0] = e.getAttribute(XML_ATTRIB_XLABEL);
      _axisNames[1] = e.getAttribute(XML_ATTRIB_YLABEL);
      _axisNames[2] = e.getAttribute(XML_ATTRIB_ZLABEL);
   }
}
