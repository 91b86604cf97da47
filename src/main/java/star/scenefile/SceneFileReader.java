package star.scenefile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Reads a SceneViewer zip file
 */
public class SceneFileReader
{
	/**
	 * Fails early with a specific message for a missing or unreadable file, before the zip is
	 * opened.
	 */
	public SceneFileReader(String filename) throws IOException
	{
		File file = new File(filename);
		if (!file.exists())
			throw new FileNotFoundException("File does not exist");
		if (!file.canRead())
			throw new IOException("No read permission");

		_in = new java.util.zip.ZipFile(filename);
	}

	/**
	 * Closes the archive and the file handle
	 */
	public void close() throws IOException
	{
		_in.close();
	}

	/**
	 * Calls close when the object's reference is removed
	 */
	protected void finalize() throws Throwable
	{
		try {
			close();
		} finally {
			super.finalize();
		}
	}

	/**
	 * Sets the interface to call when progress is made
	 */
	public void setProgressNotification(ProgressNotification p)
	{
		_progress = p;
	}

	/**
	 * Reads in a full scene
	 * @return the newly created Scene object
	 */
	public Scene read() throws Exception
	{
		Scene scene = new Scene("");

		// Reconstruct the whole thing
		SVElement xml = getXML(SceneFileWriter.XML_FILE);
		// The length is set before any element is read, so each increment() during scene.read
		// counts against the total number of geometry elements.
		if (_progress != null) _progress.setLength(countGeometryElements(xml));
		scene.read(this, xml);

		return scene;
	}
	
	/**
	 * Counts the number of geometry subelements of the given XML element
	 */
	public int countGeometryElements(SVElement e)
	{
		int n = 0;
		// Every element read by a GeometryItem (geometry, vectors, streamlines) counts once, nested
		// ones included, since each such read calls increment() once.
		String name = e.getName();
		if (name.equals(GeometryItem.XML_ENTITY) || name.equals(VectorGlyphs.XML_ENTITY)
				|| name.equals(Streamlines.XML_ENTITY)) n = 1;
		
		for (SVElement child : e.getChildren())
			n += countGeometryElements(child);
		
		return n;
	}

	/**
	 * Gets and returns the bytes of an entry in the file
	 * @param name the name of the entry to load
	 */
	public byte[] get(String name) throws IOException
	{
		java.util.zip.ZipEntry entry = _in.getEntry(name);
		if (entry == null)
			throw new IOException("Requested non-existant entry '" + name + "'.<br>Your file may be corrupt.");
		long size = entry.getSize();
		// getSize() gives -1 when the size is unknown, and anything over Integer.MAX_VALUE cannot
		// fit in a byte array.
		if (size < 0 || size > Integer.MAX_VALUE)
			throw new IOException("Entry '" + name + "' has an invalid size.<br>Your file may be corrupt.");
		// Capped at 1,000,000 bytes so a large declared size is not allocated all at once. A
		// 5,000,000-byte entry is read in five 1,000,000-byte chunks. A zero-size entry gives a
		// zero-length chunk, so the loop ends at once and an empty array is returned.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream((int)Math.min(size, 1000000));
		byte[] chunk = new byte[(int)Math.min(size, 1000000)];
		int bytesRead = 0, ret;
		
		try (InputStream stream = _in.getInputStream(entry)) {
			do {
				// Never asks for more than the declared size, so bytes past it are not read.
				int toRead = (int)Math.min(size - bytesRead, chunk.length);
				ret = stream.read(chunk, 0, toRead);
				if (ret > 0) {
					buffer.write(chunk, 0, ret);
					bytesRead += ret;
				}
			} while (ret > 0);
		}
		// A stream that ends early is treated as corruption.
		if (bytesRead != size) {
			throw new IOException("Requested " + size + " bytes from entry '" + name
				+ "' but only got " + bytesRead + " bytes<br>Your file may be corrupt.");
		}

		return buffer.toByteArray();
	}

	/**
	 * Retreives an XML parsed object from a file
	 * @param name the name of the entry inside the archive
	 * @return the root element of the XML file
	 */
	public SVElement getXML(String name) throws Exception
	{
		java.util.zip.ZipEntry entry = _in.getEntry(name);
		
		// Create the XML document from the given entry, without resolving external entities
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		Document doc;
		try (InputStream stream = _in.getInputStream(entry)) {
			doc = factory.newDocumentBuilder().parse(stream);
		}
		SVElement.setDocument(doc);
		
		return new SVElement(doc.getDocumentElement());
	}
	
	/** Reads in an integer array */
	public int[] getIntArray(String name) throws Exception
	{
		// Read as big-endian, 4 bytes per int. Trailing bytes that do not make a whole int are
		// dropped, so 10 bytes give 2 ints.
		IntBuffer buff = ByteBuffer.wrap(get(name)).asIntBuffer();
		int[] data = new int[buff.remaining()];
		buff.get(data);
		return data;
	}
	
	/** Reads in a float array */
	public float[] getFloatArray(String name) throws Exception
	{
		// Same layout as getIntArray: big-endian, 4 bytes per float, trailing bytes dropped.
		FloatBuffer buff = ByteBuffer.wrap(get(name)).asFloatBuffer();
		float[] data = new float[buff.remaining()];
		buff.get(data);
		return data;
	}

	/**
	 * Does nothing when no progress notifier is set.
	 */
	public void increment()
	{
		if (_progress != null)
			_progress.increment();
	}
	
	/**
	 * Interface to implement to communicate with a 'progress bar'
	 */
	public interface ProgressNotification
	{
		public void setLength(int length);
		public void increment();
	}
	
	/////////////////////////////////////////////////////////////////////
	
	private ProgressNotification _progress = null;
	private java.util.zip.ZipFile _in = null;
}
