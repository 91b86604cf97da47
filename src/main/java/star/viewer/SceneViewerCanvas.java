package star.viewer;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import star.scenefile.AssemblyItem;
import star.scenefile.GraphicsItem;
import star.scenefile.MathUtils;
import star.scenefile.Scene;

import vtk.vtkCamera;
import vtk.vtkFloatArray;
import vtk.vtkLight;
import vtk.vtkLightCollection;
import vtk.vtkMath;
import vtk.vtkNativeLibrary;
import vtk.vtkObject;
import vtk.vtkPanel;
import vtk.vtkPropCollection;
import vtk.vtkPropPicker;
import vtk.vtkRenderWindow;
import vtk.vtkRenderer;
import vtk.vtkRendererCollection;

public class SceneViewerCanvas extends vtkPanel implements MouseListener, MouseMotionListener, MouseWheelListener 
{
   private static final double WHEEL_SCREEN_PERCENTAGE = .05;
   
   /**
    * Empties every renderer of its props and lights while holding the panel lock.
    */
   public void cleanAll() { 
      Lock();
      vtkRendererCollection rc = GetRenderWindow().GetRenderers();
      rc.InitTraversal();
      vtkRenderer ren;
      while((ren = rc.GetNextItem())!=null) {
         ren.RemoveAllViewProps();
         vtkLightCollection lc = ren.GetLights();
         lc.InitTraversal();
         vtkLight lt;
         while((lt=lc.GetNextItem())!=null) ren.RemoveLight(lt);
      }
      UnLock();
   }
   
   public enum Interaction { None, Rotate, Zoom, Pan, Roll };
   public enum Layer { Background, Foreground, Orientation };
   // Window, panels and viewport
   private boolean _badWindow = false;
   private boolean _showFPS = false;
   // Scene
   private Scene _scene = null;
   // Kind of interaction
   private Interaction _interaction = Interaction.None;
   // Position for interaction
   private int _lastX, _lastY;
   // Pointer y of the last wheel zoom (mouseMoved keeps _lastY at the pointer, so the zoom
   // compares against this instead)
   private int _lastWheelY = -1;
   // Position for the first click. Used as the origin of the rotate and zoom interactions
   private int[] _clickPt = null;
   private boolean _hasDragged = false;
   // Camera info when user clicks on the screen (for interaction)
   private vtkCamera _camera = new vtkCamera();
   private double[] _cameraPosAtClick = null;
   private double[] _cameraFocalPtAtClick = null;
   private double[] _cameraUpAtClick = null;
   private double[] _interactionPt = null;
   private double _parallelScaleAtClick = 1;
   
   /**
    * The array index equals the Layer ordinal, and each renderer's layer number equals its index,
    * so a higher layer is drawn over a lower one.
    */
   protected vtkRenderer[] _renderers = new vtkRenderer[]{new vtkRenderer(), new vtkRenderer(), new vtkRenderer()};
   
   private vtkMath _math = new vtkMath();
   
   // Native VTK libraries used by the Java wrappers
   static {
      vtkNativeLibrary.LoadAllNativeLibraries();
   }
   
   public SceneViewerCanvas()
   {
      super();

      // A new render window holds the three layers. All of them share _camera, so they move
      // together. The layer count must cover index 2.
      rw = new vtkRenderWindow();
      for(int i=0;i<_renderers.length;i++) {
         _renderers[i].SetActiveCamera(_camera);
         _renderers[i].SetLayer(i);
         rw.AddRenderer(_renderers[i]);
      }
      // Panel operations that use ren act on the foreground.
      ren = getLayer(Layer.Foreground);
      rw.SetNumberOfLayers(_renderers.length);
      
      // vtkPanel's constructor already registers this panel as its mouse, motion and wheel
      // listener; registering it again would deliver each event twice.
   }      
   /**
    * Turns off the VTK global warning display.
    * @return always true
    */
   public static boolean initVTK() 
   {
      vtkObject obj = new vtkObject();
      obj.GlobalWarningDisplayOff();
      return true;
   }   
   /**
    * Sets the scene to be shown in the canvas.
    * @param s The scene
    */
   public void setScene(Scene s)
   {
      _scene = s;
      s.update();
      s.setupBackgroundRenderer(getLayer(Layer.Background));
      s.setupForegroundRenderer(getLayer(Layer.Foreground), _camera);
      if (s.getOrientationMarker() != null) {
         // A previous scene without a marker may have removed the top layer; adding it again is a
         // no-op when it is there.
         rw.AddRenderer(getLayer(Layer.Orientation));
         rw.SetNumberOfLayers(_renderers.length);
         s.setupOrientationRenderer(getLayer(Layer.Orientation));
      } else {
         // Without an orientation marker, the top renderer is removed and only two layers stay.
         rw.RemoveRenderer(getLayer(Layer.Orientation));
         rw.SetNumberOfLayers(2);
      }
   }   

   /**
    * Layout managers size the canvas through setBounds, and setSize ends there too, so the render
    * window follows every resize.
    */
   public void setBounds(int x, int y, int width, int height) {
      super.setBounds(x, y, width, height);
      // Before the native window exists, the size is applied by the first Render call instead.
      if (windowset == 1) {
         Lock();
         GetRenderWindow().SetSize(width, height);
         UnLock();
      }
   }
   /**
    * Called by the window system when it needs to paint on the canvas.
    */
   public void paint(Graphics g) 
   {
      if (!_badWindow) {
         Render();
      }
   }   
   public void update(Graphics g)
   {
      paint(g);
   }
   /**
    * Executes the render. The native window is created on the first call.
    */
   public void Render() {
      rendering = true;
      if (windowset == 0) {
         RenderCreate(rw);
         Lock();
         rw.SetSize(getWidth(), getHeight());
         // If OpenGL is missing outside Windows, the window stays uncreated and _badWindow stops
         // paint from calling Render again.
         if (System.getProperty("os.name").indexOf("Windows")==-1) {
            if (rw.SupportsOpenGL() == 0) {
               System.out.println("Does not support OpenGL!");
               _badWindow = true;
               rendering = false;
               windowset = 0;
               UnLock();
               return;
            }
         }
         createBufferStrategy(2);
         rw.Render();
         UnLock();
         windowset = 1;
      } else {
         // Only rw.Render is timed. For example, 0.02 s prints "50.00 fps". The text is drawn over
         // the finished frame at the top right.
         long startTime = System.nanoTime();
         Lock();
         rw.Render();
         UnLock();
         if (_showFPS) {
            long endTime = System.nanoTime();
            double delta = (endTime-startTime)/1e9;
            System.out.println(String.format("%.2f fps",1.0/delta));
            
            Graphics g = this.getGraphics();
            if (g instanceof Graphics2D) {
               String fpsStr = String.format("%.2f fps",1.0/delta);
               Rectangle2D size = g.getFont().getStringBounds(fpsStr, ((Graphics2D)g).getFontRenderContext());
               g.drawString(fpsStr, (int)(getWidth()-size.getWidth()), (int)(size.getHeight()));
            }
            if (g != null) {
               g.dispose();
            }
         }
      }
      rendering = false;
   }
   
   
   public boolean isRendering() {
      return rendering;
   }
   
   /**
    * Gets a renderer from the renderer stack. Renderers are used to put different items into different layers. 
    * @param layer The layer to get
    * @return The renderer in that layer
    */
   public vtkRenderer getLayer(Layer layer) {
      return _renderers[layer.ordinal()];
   }
   /**
    * It gets the current camera used to render the scene in the viewer.
    */
   public vtkCamera getCamera() {
      return _camera;
   }
   /**
    * Sets whether the window will display the FPS at each frame.
    */
   public void showFPS(boolean show) {
      _showFPS = show;
   }
   
   /**
    * Sets the mode of interaction.
    * @param i Defaults to "None".
    */
   public void setInteractionMode(Interaction i) {
      _interaction = i;      
   }
   
   // Mouse listener interface
   public void mouseClicked(MouseEvent e) { }
   /**
    * The camera state is stored at the click because rotate and zoom always work from it. A mode
    * is chosen only when none is set, and release always resets it to None.
    */
   public void mousePressed(MouseEvent e) {
      _hasDragged = false;
      if (getLayer(Layer.Foreground).VisibleActorCount() == 0) {
         // Nothing visible, do nothing here.
         return;
      }
      
      GetRenderWindow().SetDesiredUpdateRate(0);
      _lastX = e.getX();
      _lastY = e.getY();
      _clickPt = new int[]{ e.getX(), e.getY() };
      _cameraPosAtClick = _camera.GetPosition();
      _cameraFocalPtAtClick = _camera.GetFocalPoint();
      _cameraUpAtClick = _camera.GetViewUp();      
      _interactionPt = getWorldPoint(e.getX(), e.getY());
      _parallelScaleAtClick = _camera.GetParallelScale();
      if (_interaction==Interaction.None) {
         // Modifiers are compared exactly, so any other combination, such as right button with
         // Shift, falls through to Rotate.
         if (e.getModifiers() == MouseEvent.BUTTON2_MASK || e.getModifiers() == (MouseEvent.SHIFT_MASK | MouseEvent.BUTTON1_MASK)) {
            setInteractionMode(Interaction.Zoom);
         } else if (e.getModifiers() == MouseEvent.BUTTON3_MASK) {
            setInteractionMode(Interaction.Pan);
            // Move the view plane to the interaction point
            double[] out = new double[]{ _interactionPt[0] - _cameraPosAtClick[0], _interactionPt[1] - _cameraPosAtClick[1], _interactionPt[2] - _cameraPosAtClick[2] };
            double dist = MathUtils.magnitude(out);
            // SetDistance keeps the camera position and moves the focal point to the picked
            // point's depth, so the pan follows that depth.
            _camera.SetDistance(dist);
         } else if (e.getModifiers() == (MouseEvent.CTRL_MASK | MouseEvent.BUTTON1_MASK)) {
            setInteractionMode(Interaction.Roll);
         } else{
            setInteractionMode(Interaction.Rotate);
         }
      }      
   }
   /**
    * A right press released without dragging opens the popup menu for the item under the cursor
    * instead of panning.
    */
   public void mouseReleased(MouseEvent e) 
   {
      GetRenderWindow().SetDesiredUpdateRate(0);
      if (_interaction == Interaction.Pan && !_hasDragged) {
         vtkPropPicker picker = new vtkPropPicker();
         vtkPropCollection selectable = new vtkPropCollection();
         _scene.getSelectableActors(selectable);
         Lock();
         // Picking uses bottom-left window coordinates, so y is flipped against the render window
         // height.
         picker.PickProp(_lastX, GetRenderWindow().GetSize()[1]-_lastY, getLayer(Layer.Foreground), selectable);
         UnLock();         
         Vector<GraphicsItem> items = null;
         if (picker.GetViewProp() != null)
            items = _scene.findThisActorsItem(picker.GetViewProp());
         GraphicsItem part = null;
         GraphicsItem displayer = null;
         if (items != null) {
            int index;
            // Get to the first assembly item since (being the container of all others) it is what we want
            // to display.
            for(index=0;index<items.size();index++) 
               if (items.get(index) instanceof AssemblyItem)
                  break;
            // part is the first AssemblyItem in the list, and displayer is the item right after
            // it, if there is one.
            part = items.get(index);
            if (index+1 < items.size())
               displayer = items.get(index+1);
         }
         (new UserMenu(part, displayer)).show(this, _lastX, _lastY);         
      }
      setInteractionMode(Interaction.None);         
   }
   
   public void showAll() {
      _scene.setVisibility(1);
      _scene.update();      
   }
   
   public void resetView() {
      _scene.resetCamera(getLayer(Layer.Foreground), _camera);
      getLayer(Layer.Foreground).ResetCameraClippingRange();
      _scene.update();
      repaint();
   }
   
   private class UserMenu implements ActionListener, PopupMenuListener {   
      private GraphicsItem _part;
      private GraphicsItem _displayer;
      private JPopupMenu _menu;
      private JMenuItem _itPartVis = null;
      private JMenuItem _itDisplayerVis = null;
      private JMenuItem _itShowAll = null;
      private JMenuItem _itReset = null;
      public UserMenu(GraphicsItem part, GraphicsItem displayer) {
         _part = part;
         _displayer = displayer;
         _menu = new JPopupMenu();
         if (part != null) {
            _itPartVis = _menu.add(((part.getVisibility()==1) ? "Hide Object " : "Show Object ")+"("+part.getName()+")");
            _itPartVis.addActionListener(this);
         }
         
         if (displayer != null) {
            _itDisplayerVis = _menu.add(((displayer.getVisibility()==1) ? "Hide Displayer " : "Show Displayer ")+"("+displayer.getName()+")");
            _itDisplayerVis.addActionListener(this);
         }
         if (_part != null || _displayer != null)
            _menu.addSeparator();
         _itShowAll = _menu.add("Show all");
         // Show all is enabled only when the scene has hidden items.
         _itShowAll.setEnabled(_scene.hasHiddenItems());
         _itShowAll.addActionListener(this);
         _itReset = _menu.add("Reset view");
         _itReset.addActionListener(this);
         _menu.addPopupMenuListener(this);
      }
      
      public void show(Component c, int x, int y) {
         _menu.show(c, x, y);
      }
      
      public void actionPerformed(ActionEvent e) {
         if (e.getSource().equals(_itShowAll))
            showAll();
         else if (e.getSource().equals(_itReset))
            resetView();
         else {
            GraphicsItem g = null;
            if (e.getSource().equals(_itPartVis))
               g = _part;
            else if (e.getSource().equals(_itDisplayerVis))
               g = _displayer;
            if (g != null) {
               // Any visibility of 1 or more counts as shown and is set to 0; anything lower is
               // set to 1.
               if (g.getVisibility() < 1)
                  g.setVisibility(1);
               else
                  g.setVisibility(0);
            }
            _scene.update();
         }
      }
      public void popupMenuCanceled(PopupMenuEvent e) 
      {
         if (_scene.getGradient()!=null)
            repaint();
      }
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { }
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) { }
   }
   
   public void mouseEntered(MouseEvent e) { }
   public void mouseExited(MouseEvent e) { }

   // Mouse motion listener interface
   public void mouseMoved(MouseEvent e) 
   {
      // Keeping the last position current lets picking and panning start from where the pointer
      // actually is.
      _lastX = e.getX();
      _lastY = e.getY();
   }
   /**
    * Rotate and zoom measure from the click, while pan and roll measure from the previous event.
    * The drag is recorded even when nothing is visible, so release shows no menu.
    */
   public void mouseDragged(MouseEvent e) 
   {
      _hasDragged = true;
      if (getLayer(Layer.Foreground).VisibleActorCount() == 0) {
         // Nothing visible, do nothing here.
         return;
      }
      if (_camera == null) return;
      int x = e.getX();
      int y = e.getY();
      if (_interaction==Interaction.Rotate) {
         rotate(x, y);
      }
      if (_interaction==Interaction.Pan) {
         pan(x, y);
      }
      if (_interaction==Interaction.Zoom) {
         zoom(y-_clickPt[1]);
      }
      if (_interaction==Interaction.Roll) {
         roll(_lastY-y);
      }
      _lastX = x;
      _lastY = y;
   }

   public void mouseWheelMoved(MouseWheelEvent e) {
      _cameraPosAtClick = _camera.GetPosition();
      _cameraFocalPtAtClick = _camera.GetFocalPoint();      
      _interactionPt = getWorldPoint(e.getX(), e.getY());
      _parallelScaleAtClick = _camera.GetParallelScale();
      zoom(e);
   }
   
   /**
    * Rotates the view using the algorithm based on arcballs.
    * @param x The new point where mouse is at the moment.
    * @param y The new point where mouse is at the moment.
    */
   public void rotate(int x, int y) {      
      // Offsets run from the click point, not the last event, and are scaled so a drag across the
      // full width or height gives 2.
      double dx = 2.0*(_clickPt[0]-x) / getWidth();
      double dy = 2.0*(_clickPt[1]-y) / getHeight();
      
      // Here is defined the view plane (in eye space coordinates), 
      // with the center at the eye position:
      double[] up = MathUtils.normalize(_cameraUpAtClick);
      double[] pos = _cameraPosAtClick;
      double[] focalPt = _cameraFocalPtAtClick;
      // This vector runs from the camera position to the focal point, i.e. the direction of
      // projection.
      double[] toViewer = new double[]{ 
            focalPt[0] - pos[0], 
            focalPt[1] - pos[1], 
            focalPt[2] - pos[2] };
      toViewer = MathUtils.normalize(toViewer);
      double[] right = MathUtils.cross(up, toViewer);
      
      // Project mouse point (dx,dy) on Arcball. 
      // Adapted to normalized screen coordinates, with +Z facing the viewer.   
      double SQRT2 = 1.41421356237;
      double R = .95;
      double xx = dx / R;
      double yy = dy / R;
      double d = Math.sqrt(xx*xx + yy*yy);  
      double z;
      // The arcball surface is a sphere of radius R near the centre and the hyperbola z = R²/(2d)
      // beyond d = R/√2 (about 0.672). The two meet at d = R/√2, where both give z = R/√2, so the
      // point never jumps as the cursor leaves the sphere.
      if(d < R * SQRT2 * 0.5) { 
       /* Inside sphere */ 
       z = Math.sqrt(R*R - d*d); 
      }
      else { 
       /* On hyperbola */ 
       double t = R / SQRT2; 
       z = t*t / d; 
      } 
      double[] arcballPt = new double[]{ 
         xx * right[0] + yy * up[0] + z * toViewer[0], 
         xx * right[1] + yy * up[1] + z * toViewer[1], 
         xx * right[2] + yy * up[2] + z * toViewer[2] };
      arcballPt = MathUtils.normalize(arcballPt);
      
      // Find rotation axis that aligns the moved hit with the view point.      
      double[] axis = MathUtils.normalize(MathUtils.cross(toViewer, arcballPt));
      
      // Acos of dot product returns the inclination angle      
      double dot = MathUtils.dot(toViewer, arcballPt);
      // Rounding can push the dot of two unit vectors just past ±1, and acos would then return
      // NaN.
      if (dot>1) dot=1;
      if (dot<-1) dot = -1;
      // The angle is doubled so that dragging across the ball turns the view twice as far. For
      // example, a dot of cos 30° gives a 60° rotation, passed in degrees below.
      double angle = 2*Math.acos(dot);
      
      // Construct a rotation matrix for the angle
      double[] rot = MathUtils.rotationMatrix(axis, (angle*180)/Math.PI);
      
      // Appends the arcball rotation to the camera around the point of interaction
      double[] moveTo = new double[]{ 
            1, 0, 0,  _interactionPt[0], 
            0, 1, 0,  _interactionPt[1], 
            0, 0, 1,  _interactionPt[2], 
            0, 0, 0,  1 };
      double[] moveBack = new double[]{
            1, 0, 0,  -_interactionPt[0], 
            0, 1, 0,  -_interactionPt[1], 
            0, 0, 1,  -_interactionPt[2], 
            0, 0, 0,  1 };      
      // m = T(p)·R·T(-p) turns about the picked point p instead of the origin. It is applied to
      // the position and focal point stored at the click, so each drag event recomputes the view
      // from the click rather than adding to the last frame.
      double[] m = MathUtils.multMatrix4(moveTo, rot);
      m = MathUtils.multMatrix4(m, moveBack);
      double[] pos4 = { pos[0], pos[1], pos[2], 1 };
      double[] focal4 = { focalPt[0], focalPt[1], focalPt[2], 1 };
      pos = MathUtils.multMatrix4withVector4(m, pos4);
      focalPt = MathUtils.multMatrix4withVector4(m, focal4);
      _camera.SetPosition(pos[0], pos[1], pos[2]);
      _camera.SetFocalPoint(focalPt[0], focalPt[1], focalPt[2]);
      
      // Apply the rotation to the up vector
      double[] up4 = {up[0], up[1], up[2], 1};
      up = MathUtils.multMatrix4withVector4(rot, up4);
      _camera.SetViewUp(up[0], up[1], up[2]);
      // The rotated up vector is made perpendicular to the new view direction again.
      _camera.OrthogonalizeViewUp();
      
      // Adjust focal plane
      resetCameraClippingRange();
      Render();
   }   

   /**
    * Returns the world point under a window pixel. y is flipped because VTK display coordinates
    * start at the bottom left.
    */
   private double[] getWorldPoint(int x, int y) {
      vtkRenderWindow renderWindow = GetRenderWindow();
            
      y = renderWindow.GetSize()[1]-y;
      vtkFloatArray zbuffer = new vtkFloatArray();
      double z = 0;
      Lock();
      if(renderWindow.GetZbufferData(x, y, x, y, zbuffer)==1) z = zbuffer.GetTuple1(0);
      UnLock();
      
      // Could not get a valid z value, use the focal point instead
      if (z >= .9999 || z==0) {
         double[] focalPt = _camera.GetFocalPoint();
         z = ComputeWorldToDisplay(focalPt[0], focalPt[1], focalPt[2])[2];
      }
      
      return ComputeDisplayToWorld(x, y, z);
   }
   
   /**
    * Changes the zoom of the view using the mouse drag.
    * @param dy number of pixels dragged vertically.
    */
   public void zoom(int dy) 
   {
      double[] dist = new double[]{ 
            _interactionPt[0] - _cameraPosAtClick[0], 
            _interactionPt[1] - _cameraPosAtClick[1], 
            _interactionPt[2] - _cameraPosAtClick[2] };
      
      double deltaY = (double)dy/this.getHeight();
      // travelRate = 1 - 1/(5|deltaY| + 1) starts at 0 and approaches but never reaches 1. For
      // example, dragging down a fifth of the height gives 0.5, halfway to the point. Dragging up
      // gives a negative rate, which moves the camera away.
      double travelRate = 1+1/(-5*Math.abs(deltaY)-1);
      if (deltaY < 0)
         travelRate = -travelRate;
      double[] offset = { travelRate*dist[0], travelRate*dist[1], travelRate*dist[2] };
      
      // Change parallel scale if set to have parallel projection. Otherwise, just move
      // the camera...
      if (_camera.GetParallelProjection() == 1) {
         // In parallel projection the zoom comes only from the scale. A rate of 0.5 halves it, and
         // a rate of -0.5 makes it 1.5 times larger.
         double scale = _parallelScaleAtClick * (1-travelRate);
         _camera.SetParallelScale(scale);
         
         // Keep constant the distance to the view plane...
         // It is done by keeping constant the projection of the offset
         // over the normal
         double[] normal = _camera.GetDirectionOfProjection();
         double len = MathUtils.magnitude(normal);
         double dot = MathUtils.dot(offset, normal);
         // Removing the part of the offset along the direction of projection slides the camera
         // sideways only, so its distance to the view plane stays constant.
         for(int i=0;i<3;i++)
            offset[i] -= ((dot/len)*normal[i]);
      }
      
      _camera.SetPosition(_cameraPosAtClick[0] + offset[0], _cameraPosAtClick[1] + offset[1], _cameraPosAtClick[2] + offset[2]);
      // Keep the same camera orientation
      _camera.SetFocalPoint(_cameraFocalPtAtClick[0] + offset[0], _cameraFocalPtAtClick[1] + offset[1], _cameraFocalPtAtClick[2] + offset[2]);
      resetCameraClippingRange();
      Render();
   }
      
   public void pan(int x, int y) 
   {
      double[] focalPt = _camera.GetFocalPoint();
      double[] viewPt = _camera.GetPosition();
      
      double focalDepth = ComputeWorldToDisplay(focalPt[0], focalPt[1], focalPt[2])[2];
      // Both points are projected onto the focal plane, so points at that depth follow the cursor.
      // The pan is incremental, from the last mouse position.
      double[] oldPickPt = ComputeDisplayToWorld(_lastX, this.getHeight() - _lastY, focalDepth);
      double[] newPickPt = ComputeDisplayToWorld(x, this.getHeight() - y, focalDepth);
      
      double[] translationVector = { 
          oldPickPt[0] - newPickPt[0],
          oldPickPt[1] - newPickPt[1],
          oldPickPt[2] - newPickPt[2]};
    
      _camera.SetFocalPoint(
            translationVector[0] + focalPt[0],
            translationVector[1] + focalPt[1],
            translationVector[2] + focalPt[2]);
      _camera.SetPosition(
            translationVector[0] + viewPt[0],
            translationVector[1] + viewPt[1],
            translationVector[2] + viewPt[2]);
      
      resetCameraClippingRange();
      Render();
   }
   
   /**
    * Converts a world point to display coordinates (x, y, depth) of the foreground layer.
    */
   public double[] ComputeWorldToDisplay(double x, double y, double z) {
      vtkRenderer r = getLayer(Layer.Foreground);
      r.SetWorldPoint(x, y, z, 1);
      r.WorldToDisplay();
      return r.GetDisplayPoint();
   }

   /**
    * Converts display coordinates (x, y, depth) of the foreground layer to a world point.
    */
   public double[] ComputeDisplayToWorld(double x, double y, double z) {
      vtkRenderer r = getLayer(Layer.Foreground);
      r.SetDisplayPoint(x, y, z);
      r.DisplayToWorld();
      return r.GetWorldPoint();
   }

   /**
    * Rolls the view.
    * @param dy the number of pixels dragged (signed)
    */
   public void roll(int dy) {
      // Dragging the full height rolls 360°, so a quarter of the height gives 90°. Dragging up
      // gives a positive dy.
      _camera.Roll(((double)dy/this.getHeight())*360);
      resetCameraClippingRange();
      Render();
   }
   
   public void zoom(MouseWheelEvent e) 
   { 
      if (_camera==null) return; 
      if(_camera.GetParallelProjection()==1) zoomParallel(e.getX(), e.getY(), e.getWheelRotation());
      else zoomPerspective(e.getX(), e.getY(), e.getWheelRotation());
      resetCameraClippingRange();
      Render();
   } 
   
   // Use the mouse position to inform the zoom "direction"...   
   public void zoomPerspective(int x, int y, int rot) 
   { 
      double from[] = _camera.GetPosition(); 
      double fp[] = _camera.GetFocalPoint(); 

      double[] worldPt = getWorldPoint(x, y);      
      double cam2Pt[] = new double[3]; 
      for(int i=0;i<3;i++) cam2Pt[i] = worldPt[i]-from[i];
      // When the pointer has moved vertically since the last wheel zoom, the focal point is first
      // moved to the picked depth.
      if(y!=this._lastWheelY) 
      { 
         _lastWheelY = y; 
         double dist = _math.Norm(cam2Pt);
         _camera.SetDistance(dist); 
         from = _camera.GetPosition(); 
         fp = _camera.GetFocalPoint(); 
      } 
      double offset1[] = new double[3];
      double cpos[] = new double[3]; 
      double npfp[] = new double[3];
      for(int i=0;i<3;i++) 
      { 
         cam2Pt[i] = worldPt[i]-from[i]; 
         // Each wheel notch moves the camera and focal point a tenth of the way to the picked
         // point. For example, with rot = 1 and a point 50 units away, they move 5 units. A
         // negative rotation moves them away.
         offset1[i] = cam2Pt[i]*rot*0.1; 
         cpos[i] = from[i]+offset1[i]; 
         npfp[i] = fp[i]-cpos[i]; 
      } 
      double newdist = _math.Norm(npfp); 
      for(int i=0;i<3;i++) 
      { 
         from[i] += offset1[i]; 
         fp[i] += offset1[i]; 
      } 
      _camera.SetPosition(from); 
      _camera.SetFocalPoint(fp); 
      // The focal distance becomes the distance from the new position to the old focal point.
      _camera.SetDistance(newdist); 
   } 
 
   public void zoomParallel(int x, int y, int rot) 
   {      
      double from[] = _camera.GetPosition(); 
      double fp[] = _camera.GetFocalPoint(); 
      
      double[] worldPt = getWorldPoint(x, y);      
      double cam2Pt[] = new double[3]; 
      for(int i=0;i<3;i++) cam2Pt[i] = worldPt[i]-from[i];
      if(y!=this._lastWheelY) 
      { 
         _lastWheelY = y; 
         double dist = _math.Norm(cam2Pt);
         _camera.SetDistance(dist); 
         from = _camera.GetPosition(); 
         fp = _camera.GetFocalPoint(); 
      } 
      double offset1[] = new double[3];
      double cpos[] = new double[3]; 
      double npfp[] = new double[3];
      for(int i=0;i<3;i++) 
      { 
         cam2Pt[i] = worldPt[i]-from[i]; 
         offset1[i] = cam2Pt[i]*rot*0.1; 
         cpos[i] = from[i]+offset1[i]; 
         npfp[i] = fp[i]-cpos[i]; 
      } 
      double newdist = _math.Norm(npfp); 
      double amt=0; 
      // amt is the old distance over the new one. Dividing the scale by amt scales it by new/old,
      // so a 10% step toward the focal point gives 0.9 of the scale. A zero new distance leaves
      // the scale unchanged.
      if(newdist!=0) amt = _camera.GetDistance()/newdist; 
      
      // Keep a constant distance to the view plane
      double normal[] = _camera.GetDirectionOfProjection(); 
      double len = _math.Norm(normal); 
      double dot = _math.Dot(offset1, normal); 
      for(int j=0;j<3;j++) offset1[j] -= (dot/len)*normal[j]; 
      for(int i=0;i<3;i++) 
      { 
         from[i] += offset1[i]; 
         fp[i] += offset1[i]; 
      } 
      _camera.SetPosition(from); 
      _camera.SetFocalPoint(fp); 
      if(amt!=0) _camera.SetParallelScale(_camera.GetParallelScale()/amt); 
   }   

}
