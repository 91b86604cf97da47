package star.scenefile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Saves a SceneViewer zip file
 */
public class SceneFileWriter
{
	public static final String XML_FILE = "scene.xml";
	
	public SceneFileWriter(File file) throws IOException
	{
		_file = file;
	}

	/**
	 * Turns compression on or off
	 *
	 * Note that turning compression off will *increase* the size of the file.
	 */
	public void setCompression(boolean on)
	{
		_useCompression = on;
	}

	/**
	 * Writes a complete scene to file
	 *
	 * @param scene the scene to write
	 */
	public void write(Scene scene) throws Exception
	{
		// _out is non-null only while write() runs. add() calls at other times write nothing.
		FileOutputStream file = new FileOutputStream(_file);
		_out = new java.util.zip.ZipOutputStream(
			new BufferedOutputStream(file));

		try {
			// Create the XML document
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			// The document is registered before scene.write creates any elements.
			SVElement.setDocument(doc);
		
			// A null element lets the item create its own root, as the Savable write methods here do.
			org.w3c.dom.Element root = scene.write(this, null, "").getElement();
			doc.appendChild(root);

			// The next lines use the extended functionality of Sun XML's
			// XSLT implementation, so I'm pretty sure that it's not standard
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			// Two spaces per nesting level.
			transformerFactory.setAttribute("indent-number", 2);
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		
			// Convert it to a string
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			transformer.transform(new DOMSource(doc), result);
			String xml = writer.toString();
		
			// Save it to the file
			add(XML_FILE, xml.getBytes("UTF-8"));

			_out.close();
		} finally {
			// After this, add() ignores further entries until the next write(). On an error the
			// file is closed too.
			_out = null;
			file.close();
		}
	}
	
	/**
	 * Adds a sub-file to the archive
	 */
	public void add(String name, byte[] data) throws IOException
	{
		if (_out == null) return;

		CRC32 crc = new CRC32();
		// Size and CRC are set before putNextEntry because ZipOutputStream requires both for
		// STORED entries.
		crc.update(data, 0, data.length);

		ZipEntry entry = new ZipEntry(name);
		entry.setMethod(_useCompression ? ZipEntry.DEFLATED : ZipEntry.STORED);
		entry.setSize(data.length);
		entry.setCrc(crc.getValue());

		_out.putNextEntry(entry);
		_out.write(data, 0, data.length);
		_out.closeEntry();
	}
	
	/////////////////////////////////////////////////////////////////////

	private ZipOutputStream _out = null;
	private boolean _useCompression = true;
	private java.io.File _file;
}
