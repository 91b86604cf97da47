package star.scenefile;

import vtk.vtkMatrix4x4;

/**
 * Vector and matrix helpers. Vectors are double[3]; matrices are row-major double[16] with the
 * translation at indices 3, 7 and 11, the layout vtkMatrix4x4.DeepCopy(double[]) takes.
 */
public class MathUtils
{
	/**
	 * Returns a new unit vector in the direction of v. A zero vector comes back as a zero vector.
	 */
	public static double[] normalize(double[] v)
	{
		double m = magnitude(v);
		if (m == 0)
			return new double[] { 0, 0, 0 };
		return new double[] { v[0] / m, v[1] / m, v[2] / m };
	}

	public static double magnitude(double[] v)
	{
		return Math.sqrt(dot(v, v));
	}

	public static double dot(double[] a, double[] b)
	{
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	public static double[] cross(double[] a, double[] b)
	{
		return new double[] { a[1] * b[2] - a[2] * b[1],
		                      a[2] * b[0] - a[0] * b[2],
		                      a[0] * b[1] - a[1] * b[0] };
	}

	public static double[] identity4()
	{
		return new double[] { 1, 0, 0, 0,
		                      0, 1, 0, 0,
		                      0, 0, 1, 0,
		                      0, 0, 0, 1 };
	}

	/**
	 * The right-handed rotation by angleDegrees about the unit vector axis through the origin.
	 */
	public static double[] rotationMatrix(double[] axis, double angleDegrees)
	{
		double a = Math.toRadians(angleDegrees);
		double c = Math.cos(a), s = Math.sin(a), t = 1 - c;
		double x = axis[0], y = axis[1], z = axis[2];
		return new double[] { t * x * x + c,     t * x * y - s * z, t * x * z + s * y, 0,
		                      t * x * y + s * z, t * y * y + c,     t * y * z - s * x, 0,
		                      t * x * z - s * y, t * y * z + s * x, t * z * z + c,     0,
		                      0,                 0,                 0,                 1 };
	}

	/**
	 * Returns a * b.
	 */
	public static double[] multMatrix4(double[] a, double[] b)
	{
		double[] m = new double[16];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				for (int k = 0; k < 4; k++)
					m[4 * i + j] += a[4 * i + k] * b[4 * k + j];
		return m;
	}

	/**
	 * Returns m * v for a 4-component column vector v.
	 */
	public static double[] multMatrix4withVector4(double[] m, double[] v)
	{
		double[] r = new double[4];
		for (int i = 0; i < 4; i++)
			for (int k = 0; k < 4; k++)
				r[i] += m[4 * i + k] * v[k];
		return r;
	}

	/**
	 * Fills mat with the frame whose columns are the three axes, placed at origin, so that it maps
	 * frame coordinates to world coordinates.
	 */
	public static void loadFrame(double[] xAxis, double[] yAxis, double[] zAxis, double[] origin,
	                             vtkMatrix4x4 mat)
	{
		mat.Identity();
		for (int i = 0; i < 3; i++) {
			mat.SetElement(i, 0, xAxis[i]);
			mat.SetElement(i, 1, yAxis[i]);
			mat.SetElement(i, 2, zAxis[i]);
			mat.SetElement(i, 3, origin[i]);
		}
	}
}
