package star.scenefile;

import java.awt.Color;

import vtk.vtkLight;

/**
 * A light that is fastened to the camera (as far as VTK is concerned).
 */
public class Light implements Savable {
	/**
	 * Tag name of the element this class writes. Scene matches children against it when reading.
	 */
	public static final String XML_ENTITY = "light";
	
	private static final String XML_ATTRIB_INTENSITY = "intensity";
	private static final String XML_ATTRIB_AZIMUTH = "azimuth";
	private static final String XML_ATTRIB_ELEVATION = "elevation";
	private static final String XML_ATTRIB_COLOR = "color";
	
	private static final int VERSION = 1;

	/**
	 * This is the "brightness" of the light (i.e. 0 is no light, 1 is full
	 * brightness).
	 */
	private double _intensity = 0.5;
	/**
	 * Azimuth angle in degrees.
	 */
	private double _azimuth = 45.0;
	/**
	 * Elevation angle in degrees.
	 */
	private double _elevation = 45.0;
	private Color _color = new Color(255, 255, 255);

	public Light() {
	}

	public vtkLight getVTKLight() {
		vtkLight light = new vtkLight();
		// A camera light's position is taken in camera coordinates, so the light moves with the
		// view.
		light.SetLightTypeToCameraLight();
		light.SetIntensity(_intensity);
		light.SetColor(new double[] { _color.getRed() / 255.0,
				_color.getGreen() / 255.0, _color.getBlue() / 255.0 });

		// The angles become a unit direction with +y up. Elevation is turned into a polar angle
		// from +y. For example, azimuth 45 and elevation 45 give (0.5, 0.707, 0.5), and elevation
		// 90 gives (0, 1, 0).
		double theta = _azimuth * Math.PI / 180.0;
		double phi = (90.0 - _elevation) * Math.PI / 180.0;
		double x = Math.sin(theta) * Math.sin(phi);
		double y = Math.cos(phi);
		double z = Math.cos(theta) * Math.sin(phi);

		light.SetPosition(x, y, z);
		return light;
	}

	/**
	 * 
	 * @param intensity
	 *            - from 0 to 1
	 * @param azimuth
	 *            - angle in degrees
	 * @param elevation
	 *            - angle in degrees
	 */
	public void set(double intensity, double azimuth, double elevation,
			Color color) {
		_intensity = intensity;
		_azimuth = azimuth;
		_elevation = elevation;
		_color = color;
	}

	@Override
	public SVElement write(SceneFileWriter out, SVElement e, String path)
			throws Exception {
		if (e == null) {
			e = new SVElement(XML_ENTITY);
		}
		e.setAttribute(Savable.XML_ATTRIB_VERSION, VERSION);
		e.setAttribute(XML_ATTRIB_INTENSITY, _intensity);
		e.setAttribute(XML_ATTRIB_AZIMUTH, _azimuth);
		e.setAttribute(XML_ATTRIB_ELEVATION, _elevation);
		e.setAttribute(XML_ATTRIB_COLOR, _color);
		return e;
	}

	@Override
	public void read(SceneFileReader in, SVElement e) throws Exception {
		// A missing version reads as 0 and is accepted. Only versions newer than this class are
		// rejected.
		if (e.getIntAttribute(Savable.XML_ATTRIB_VERSION, 0) > VERSION) {
			throw new FutureVersionException();
		}

		set(e.getDoubleAttribute(XML_ATTRIB_INTENSITY),
				e.getDoubleAttribute(XML_ATTRIB_AZIMUTH),
				e.getDoubleAttribute(XML_ATTRIB_ELEVATION),
				e.getColorAttribute(XML_ATTRIB_COLOR));
	}
}
