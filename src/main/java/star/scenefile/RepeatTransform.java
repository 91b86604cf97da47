/*
 * Adds a repeat count on top of the inherited geometry transform and exposes a table of matrices
 * in which index 0 is the identity and indexes 1 to nRepeats come from calcMatrix. The table is
 * built on the first getNthMatrix call and dropped by setTransform and setRepeats, so the next
 * lookup rebuilds it. write and read add a version and the repeat count to whatever the parent
 * class writes or reads on the same element.
 */
package star.scenefile;

import java.util.Vector;

public class RepeatTransform extends GeometryTransform {
	public static final String XML_ENTITY = "repeat";
	
	private static final String XML_VERSION = "version";
	private static final String XML_ATTRIB_NREPEATS = "nRepeats";

	private static final int VERSION = 1;

	/**
	 * With the default of 1, getNthMatrix serves indexes 0 and 1.
	 */
	private int _nRepeats = 1;

	/**
	 * Null means the table must be rebuilt on the next lookup.
	 */
	private Vector<double[]> _matrixCache = null;

	public RepeatTransform() {
	}

	public void setTransform(int nRepeats, double rotationAngleDeg,
			double[] rotationAxis, double[] rotationOrigin,
			double[] translation, double[] scale) {
		_nRepeats = nRepeats;
		super.setTransform(rotationAngleDeg, rotationAxis, rotationOrigin,
				translation, scale);
		// Cleared after the parent is updated, so a rebuild sees the new rotation, translation and
		// scale.
		_matrixCache = null;
	}

	@Override
	public int getRepeats() {
		return _nRepeats;
	}

	public void setRepeats(int nRepeats) {
		_nRepeats = nRepeats;
		_matrixCache = null;
	}

	@Override
	public double[] getNthMatrix(int n) {
		// Generate these lazily, as they might not have all the information
		// loaded when initially read.
		if (_matrixCache == null) {
			_matrixCache = new Vector<double[]>();
			_matrixCache.add(MathUtils.identity4());
			// The bound is inclusive, so the table holds nRepeats + 1 entries; for example, 3
			// repeats give the identity plus three matrices at indexes 0 to 3.
			for (int i = 1; i <= _nRepeats; i++) {
				_matrixCache.add(calcMatrix(i));
			}
		}
		// An n outside 0 to nRepeats makes the Vector throw an index exception.
		return _matrixCache.get(n);
	}

	@Override
	public SVElement write(SceneFileWriter out, SVElement e, String path)
			throws Exception {
		if (e == null) {
			e = new SVElement(XML_ENTITY);
		}
		e = super.write(out, e, path);
		e.setAttribute(XML_VERSION, VERSION);
		e.setAttribute(XML_ATTRIB_NREPEATS, _nRepeats);
		return e;
	}

	@Override
	public void read(SceneFileReader in, SVElement e) throws Exception {
		// A missing version counts as 0, so files without one still load; only versions above 1
		// are rejected.
		if (e.getIntAttribute(XML_VERSION, 0) > VERSION) {
			throw new FutureVersionException();
		}

		super.read(in, e);
		// The count is required: a missing attribute makes Integer.parseInt throw
		// NumberFormatException.
		_nRepeats = e.getIntAttribute(XML_ATTRIB_NREPEATS);
	}
}
