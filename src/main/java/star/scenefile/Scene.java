/*
 * Top-level assembly item that, besides its inherited actors, keeps a background color and
 * optional gradient, clipping planes, lights and an initial camera view, and wires them into a
 * background, a foreground and a small orientation-marker renderer. resetCamera calls setupCamera
 * when a view exists, which keeps the scene camera and registers an observer so that each camera
 * change copies its position, focal point and view-up into the orientation camera. That copying
 * does nothing until both setupOrientationRenderer (with a marker present) and setupCamera have
 * run, in either order. write and read store the background as an attribute and the planes,
 * lights, view and gradient as child elements.
 */
package star.scenefile;

import java.awt.Color;
import java.util.Vector;

import vtk.vtkCamera;
import vtk.vtkProp;
import vtk.vtkRenderer;

/**
 * The top-level object loaded from an XML scene file. To view the actors within
 * the scene, simply call getActor().
 * 
 * This object also stores the background color/gradient, lights, and the
 * initial camera view of the scene.
 * 
 * This object will construct the 2D gradient Actor.
 */
public class Scene extends AssemblyItem {
	private static final String XML_ENTITY = "scene";
	private static final String XML_ENTITY_BACKGROUND = "background";

	private static final int VERSION = 1;

	/**
	 * new Color(0) is opaque black.
	 */
	private Color _background = new Color(0);
	/**
	 * Stays null for a solid background; it is created only by setBackgroundColor with a non-SOLID
	 * mode or by reading a gradient element.
	 */
	private Gradient _gradient = null;
	private Vector<ClippingPlane> _clipset = null;
	/**
	 * Null, rather than empty, tells setupForegroundRenderer to let VTK create its own lights; any
	 * added light replaces that automatic lighting.
	 */
	private Vector<Light> _lights = null;
	/**
	 * While null, resetCamera fits the camera to the props, and getPreferredSize throws
	 * NullPointerException.
	 */
	private View _initialView = null;

	/**
	 * Set by setupCamera and required, together with _orientationCam, before
	 * modifyOrientationMarker does anything.
	 */
	private vtkCamera _sceneCam = null;
	private vtkCamera _orientationCam = null;
	private vtkRenderer _orientationRenderer = null;

	public Scene(String name) {
		super(name);
	}

	public void update() {
		// Passes the clipping planes, possibly null, to the inherited update and then refreshes
		// the 2D actors.
		update(_clipset);
		update2D();
	}

	/**
	 * Initialize a renderer that will be the background. This also sets up the
	 * background 2D actor.
	 */
	public void setupBackgroundRenderer(vtkRenderer bg) {
		// Only the red, green and blue channels are used; the background's alpha is ignored.
		bg.SetBackground(_background.getRed() / 255.0, _background.getGreen()
				/ 255.0, _background.getBlue() / 255.0);

		if (_gradient != null) {
			_gradient.update2D(null, 1.0);
			bg.AddActor(_gradient.get2DActor());
		}

		vtkProp p = get2DBackgroundActor();
		if (p != null) {
			bg.AddActor(p);
		}
	}

	public void setupOrientationRenderer(vtkRenderer orientationRenderer) {
		if (getOrientationMarker() != null) {
			_orientationCam = new vtkCamera();
			_orientationCam.ParallelProjectionOn();
			_orientationCam.SetFocalPoint(0.0, 0.0, 0.0);
			// The marker camera looks at the origin in parallel projection, and the viewport is
			// the lower-left fifth of the window on each axis.
			_orientationCam.SetParallelScale(2.2);
			orientationRenderer.SetActiveCamera(_orientationCam);
			orientationRenderer.InteractiveOff();
			orientationRenderer.SetViewport(0, 0, 0.2, 0.2);
			orientationRenderer.AddActor(getOrientationMarker()
					.getActor());
			orientationRenderer.AddActor(getOrientationMarker()
					.get2DActor());
			_orientationRenderer = orientationRenderer;
			// With no initial view the marker is simply fitted; otherwise it copies the scene
			// camera, which does nothing if setupCamera has not yet run.
			if (_initialView == null) {
				_orientationRenderer.ResetCamera();
			} else {
				modifyOrientationMarker();
			}
		}
	}
	
	public void modifyOrientationMarker() {
		
		if (_orientationCam == null || _sceneCam == null) return;
		// Copying the direction makes the marker turn with the scene, and ResetCamera then refits
		// the distance so the marker fills the small viewport.
		_orientationCam.SetPosition(_sceneCam.GetPosition());
		_orientationCam.SetFocalPoint(_sceneCam.GetFocalPoint());
		_orientationCam.SetViewUp(_sceneCam.GetViewUp());
		_orientationRenderer.ResetCamera();
	}

	public void setupForegroundRenderer(vtkRenderer fg, vtkCamera camera) {
		prepareForRenderWindowAdd(fg);
		fg.AddActor(getActor());
		fg.AddActor(get2DActor());
		// A null list keeps VTK's automatic light; otherwise each stored Light becomes a new
		// camera light.
		if (_lights == null) {
			fg.SetAutomaticLightCreation(1);
		} else {
			fg.SetAutomaticLightCreation(0);
			for (Light light : _lights) {
				fg.AddLight(light.getVTKLight());
			}
		}

		resetCamera(fg, camera);
	}

	/**
	 * Puts the camera at the initial view, or fits the renderer's camera to its props when the
	 * scene has none.
	 */
	public void resetCamera(vtkRenderer fg, vtkCamera camera) {
		if (_initialView == null) {
			fg.ResetCamera();
		} else {
			setupCamera(camera);
		}
	}

	public void setupCamera(vtkCamera camera) {
		// Requires _initialView to be non-null; resetCamera calls this only in that case.
		camera.SetPosition(_initialView.pos);
		camera.SetViewUp(_initialView.up);
		camera.SetFocalPoint(_initialView.focalPt);
		camera.SetParallelScale(_initialView.parallelScale);
		if (_initialView.perspective) {
			camera.ParallelProjectionOff();
		} else {
			camera.ParallelProjectionOn();
		}
		// Each ModifiedEvent on this camera calls modifyOrientationMarker on this scene by name.
		camera.AddObserver("ModifiedEvent", this, "modifyOrientationMarker");
		_sceneCam = camera;
	}

	public void setBackgroundColor(Color top, Color bottom,
			Gradient.Mode mode) {
		// The top color always becomes the solid background used by setupBackgroundRenderer.
		_background = top;
		// An existing gradient is updated even in SOLID mode; with no gradient, SOLID mode stores
		// only the color.
		if (_gradient != null) {
			_gradient.set(top, bottom, mode);
		} else if (_gradient == null && mode != Gradient.Mode.SOLID) {
			_gradient = new Gradient(XML_ENTITY_BACKGROUND);
			_gradient.set(top, bottom, mode);
		}
	}

	public Gradient getGradient() {
		return _gradient;
	}

	public void addClippingPlane(ClippingPlane cp) {
		if (_clipset == null) {
			_clipset = new Vector<ClippingPlane>();
		}
		_clipset.add(cp);
	}

	public void addLight(Light light) {
		if (_lights == null) {
			_lights = new Vector<Light>();
		}
		_lights.add(light);
	}

	/**
	 * The window position is reset to 0, 0, and width and height are kept as given, without the
	 * 640x480 fallback that read applies.
	 */
	public void setInitialView(double[] pos, double[] up, double[] focalPt,
			boolean perspective, double parallelScale, int windowWidth,
			int windowHeight) {
		if (_initialView == null) {
			_initialView = new View();
		}
		_initialView.pos = pos;
		_initialView.up = up;
		_initialView.focalPt = focalPt;
		_initialView.perspective = perspective;
		_initialView.parallelScale = parallelScale;
		_initialView.windowWidth = windowWidth;
		_initialView.windowHeight = windowHeight;
		_initialView.windowX = 0;
		_initialView.windowY = 0;
	}

	/**
	 * 
	 * @return [width, height]
	 */
	public int[] getPreferredSize() {
		return new int[] { _initialView.windowWidth, _initialView.windowHeight };
	}

	@Override
	public SVElement write(SceneFileWriter out, SVElement e, String path)
			throws Exception {
		if (e == null) {
			e = new SVElement(XML_ENTITY);
		}
		// The parent writes into the same element first, and the scene's attributes and children
		// are added to it.
		e = super.write(out, e, path);
		e.setAttribute(Savable.XML_ATTRIB_VERSION, VERSION);
		e.setAttribute(XML_ENTITY_BACKGROUND, _background);

		// Children are appended as clipping planes, lights, view and then gradient; read matches
		// them by name, so their order does not matter when reading.
		if (_clipset != null) {
			for (ClippingPlane cp : _clipset) {
				SVElement cpe = cp.write(out, null, path);
				e.addContent(cpe);
			}
		}
		if (_lights != null) {
			for (Light light : _lights) {
				SVElement le = light.write(out, null, path);
				e.addContent(le);
			}
		}

		if (_initialView != null) {
			e.addContent(_initialView.write(out, null, path));
		}

		if (_gradient != null) {
			e.addContent(_gradient.write(out, null, path));
		}

		return e;
	}

	@Override
	public void read(SceneFileReader in, SVElement e) throws Exception {
		super.read(in, e);
		// A missing background attribute passes null to getColor, which throws, so the attribute
		// is required.
		_background = e.getColorAttribute(XML_ENTITY_BACKGROUND);

		// Children whose names match none of these four are skipped here.
		for (SVElement child : e.getChildren()) {
			if (child.getName().compareTo(ClippingPlane.XML_ENTITY) == 0) {
				ClippingPlane cp = new ClippingPlane();
				cp.read(in, child);
				addClippingPlane(cp);
			} else if (child.getName().compareTo(Light.XML_ENTITY) == 0) {
				Light light = new Light();
				light.read(in, child);
				addLight(light);
			} else if (child.getName().compareTo(View.XML_ENTITY) == 0) {
				// The existing view is reused, so a later view element overwrites an earlier one.
				if (_initialView == null) {
					_initialView = new View();
				}
				_initialView.read(in, child);
			} else if (child.getName().compareTo(Gradient.XML_ENTITY) == 0) {
				// Each gradient element replaces any gradient read before it.
				_gradient = new Gradient(XML_ENTITY_BACKGROUND);
				_gradient.read(in, child);
			}
		}
	}

	/**
	 * A non-static inner class whose public fields Scene reads and sets directly.
	 */
	private class View implements Savable {
		public static final String XML_ENTITY = "view";

		private static final String XML_ATTRIB_VERSION = "version";
		private static final String XML_ATTRIB_POSITION = "position";
		private static final String XML_ATTRIB_UP = "up";
		private static final String XML_ATTRIB_FOCAL_PT = "focalPt";
		private static final String XML_ATTRIB_PERSPECTIVE = "perspective";
		private static final String XML_ATTRIB_PARALLEL_SCALE = "parallelScale";
		private static final String XML_ATTRIB_WINDOW_WIDTH = "windowWidth";
		private static final String XML_ATTRIB_WINDOW_HEIGHT = "windowHeight";
		private static final String XML_ATTRIB_WINDOW_X = "windowX";
		private static final String XML_ATTRIB_WINDOW_Y = "windowY";

		private static final int VERSION = 1;

		public double[] pos;
		public double[] up;
		public double[] focalPt;
		public boolean perspective;
		public double parallelScale;
		public int windowX, windowY; // on-screen position of the window
		public int windowWidth, windowHeight;

		@Override
		public SVElement write(SceneFileWriter out, SVElement e, String path)
				throws Exception {
			// The element passed in is ignored; a new one is always built.
			e = new SVElement(XML_ENTITY);
			e.setAttribute(XML_ATTRIB_VERSION, VERSION);
			e.setTupleAttribute(XML_ATTRIB_POSITION, pos);
			e.setTupleAttribute(XML_ATTRIB_UP, up);
			e.setTupleAttribute(XML_ATTRIB_FOCAL_PT, focalPt);
			e.setAttribute(XML_ATTRIB_PERSPECTIVE, perspective);
			e.setAttribute(XML_ATTRIB_PARALLEL_SCALE, parallelScale);
			e.setAttribute(XML_ATTRIB_WINDOW_WIDTH, windowWidth);
			e.setAttribute(XML_ATTRIB_WINDOW_HEIGHT, windowHeight);
			e.setAttribute(XML_ATTRIB_WINDOW_X, windowX);
			e.setAttribute(XML_ATTRIB_WINDOW_Y, windowY);
			return e;
		}

		@Override
		public void read(SceneFileReader in, SVElement e) throws Exception {
			// The version is required here, with no default; if it is missing, parseInt throws
			// NumberFormatException.
			if (e.getIntAttribute(XML_ATTRIB_VERSION) > VERSION) {
				throw new FutureVersionException();
			}

			// Each tuple is null if its child element is missing.
			pos = e.getTupleAttribute(XML_ATTRIB_POSITION);
			up = e.getTupleAttribute(XML_ATTRIB_UP);
			focalPt = e.getTupleAttribute(XML_ATTRIB_FOCAL_PT);
			perspective = e.getBooleanAttribute(XML_ATTRIB_PERSPECTIVE);
			parallelScale = e.getDoubleAttribute(XML_ATTRIB_PARALLEL_SCALE);
			windowWidth = e.getIntAttribute(XML_ATTRIB_WINDOW_WIDTH);
			windowHeight = e.getIntAttribute(XML_ATTRIB_WINDOW_HEIGHT);
			windowX = e.getIntAttribute(XML_ATTRIB_WINDOW_X);
			windowY = e.getIntAttribute(XML_ATTRIB_WINDOW_Y);

			// A stored width or height of 0 falls back to 640 by 480; all four window attributes
			// must be present.
			if (windowWidth == 0) {
				windowWidth = 640;
			}
			if (windowHeight == 0) {
				windowHeight = 480;
			}
		}
	}
}
