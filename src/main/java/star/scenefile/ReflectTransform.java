package star.scenefile;

/**
 * Represents a plane reflection. There is a setting for whether the polydata
 * should be flipped.
 */
public class ReflectTransform extends Transform {
	public static final String XML_ENTITY = "reflect";
	
	public static final String XML_ATTRIB_FLIP = "flip";
	private static final String XML_ATTRIB_A = "planeEqnCoeffA";
	private static final String XML_ATTRIB_B = "planeEqnCoeffB";
	private static final String XML_ATTRIB_C = "planeEqnCoeffC";
	private static final String XML_ATTRIB_D = "planeEqnCoeffD";

	private static final int VERSION = 2;

	// Ax + By + Cz + D == 0
	private double[] _coeffs = new double[] { 0, 0, 1, 0 };

	private boolean _flipped = false;

	/**
	 * Needs at least four entries. A, B and C are normalized, and D is divided by the same length,
	 * so the plane stays where it was given.
	 */
	public void setTransform(double[] planeEqnCoefficients) {
		double[] normals = new double[] { planeEqnCoefficients[0],
				planeEqnCoefficients[1], planeEqnCoefficients[2] };
		double length = MathUtils.magnitude(normals);
		normals = MathUtils.normalize(normals);
		_coeffs[0] = normals[0];
		_coeffs[1] = normals[1];
		_coeffs[2] = normals[2];
		_coeffs[3] = length == 0 ? planeEqnCoefficients[3] : planeEqnCoefficients[3] / length;
	}

	/**
	 * Returns the internal array, so changes by the caller alter this transform.
	 */
	public double[] getTransform() {
		return _coeffs;
	}

	@Override
	public int getRepeats() {
		return 1;
	}

	@Override
	public double[] getNthMatrix(int n) {
		// Matrix 0 is the untransformed copy. With one repeat, n is 0 or 1.
		if (n == 0) {
			return MathUtils.identity4();
		}

		double nx = _coeffs[0];
		double ny = _coeffs[1];
		double nz = _coeffs[2];
		// Row-major 4x4 with the translation in the last column. With normal (0,0,1) and D = 0
		// this gives diag(1, 1, -1, 1), a mirror across z = 0.
		double q = nx * nx + ny * ny + nz * nz;

		// reflection across the plane Ax + By + Cz + D == 0, scaled by
		// q = A^2 + B^2 + C^2 (usually 1)
		return new double[] { q - 2.0 * nx * nx, -2.0 * nx * ny,
				-2.0 * nx * nz, -2.0 * nx * _coeffs[3], -2.0 * ny * nx,
				q - 2.0 * ny * ny, -2.0 * ny * nz, -2.0 * ny * _coeffs[3],
				-2.0 * nz * nx, -2.0 * nz * ny, q - 2.0 * nz * nz,
				-2.0 * nz * _coeffs[3], 0.0, 0.0, 0.0, q };
	}

	@Override
	public SVElement write(SceneFileWriter out, SVElement e, String path)
			throws Exception {
		if (e == null) {
			e = new SVElement(XML_ENTITY);
		}
		e.setAttribute(Savable.XML_ATTRIB_VERSION, VERSION);
		e.setAttribute(XML_ATTRIB_FLIP, _flipped);
		e.setAttribute(XML_ATTRIB_A, _coeffs[0]);
		e.setAttribute(XML_ATTRIB_B, _coeffs[1]);
		e.setAttribute(XML_ATTRIB_C, _coeffs[2]);
		e.setAttribute(XML_ATTRIB_D, _coeffs[3]);
		return e;
	}

	@Override
	public void read(SceneFileReader in, SVElement e) throws Exception {
		if (e.getIntAttribute(Savable.XML_ATTRIB_VERSION, 0) > VERSION) {
			throw new FutureVersionException();
		}

		double[] coeffs = new double[4];
		coeffs[0] = e.getDoubleAttribute(XML_ATTRIB_A);
		coeffs[1] = e.getDoubleAttribute(XML_ATTRIB_B);
		coeffs[2] = e.getDoubleAttribute(XML_ATTRIB_C);
		coeffs[3] = e.getDoubleAttribute(XML_ATTRIB_D);
		setTransform(coeffs);
		// The flip flag is stored apart from the coefficients and does not affect the matrix.
		setFlipped(e.getBooleanAttribute(XML_ATTRIB_FLIP));
	}

	public boolean isFlipped() {
		return _flipped;
	}

	public void setFlipped(boolean flipped) {
		_flipped = flipped;
	}
}
