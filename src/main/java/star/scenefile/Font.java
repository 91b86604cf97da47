/*
 * Wraps a VTK text property so label fonts can be set from plain values and saved to or restored
 * from scene-file elements. The setters turn face name, style flags and AWT colour into VTK
 * settings, write reads them back from the property, and read feeds stored attributes through the
 * same setters. The no-argument constructor makes its own property with default styling, while the
 * other adopts the given one, so changes show wherever else it is held.
 */
package star.scenefile;

import java.awt.Color;

import vtk.vtkTextProperty;

public class Font implements Savable {
   public static final String XML_ENTITY = "font";
   private static final String XML_ATTRIB_VERSION="version";
   private static final String XML_ATTRIB_FONT="facename";
   private static final String XML_ATTRIB_BOLD="bold";
   private static final String XML_ATTRIB_ITALIC="italic";
   private static final String XML_ATTRIB_SHADOW="shadow";
   private static final String XML_ATTRIB_TEXTCOLOR="textColor";
   private static final String FONT_ARIAL = "Arial";
   private static final String FONT_COURIER = "Courier";
   private static final String FONT_TIMES = "Times";
   /**
    * Ordered so a VTK font family id indexes its name: Arial is 0, Courier 1 and Times 2, matching
    * the family each branch of setFaceName sets.
    */
   private static final String[] VTKFONTID_TO_STRING = {
      FONT_ARIAL, FONT_COURIER, FONT_TIMES
   };
   private static final int VERSION = 1;
   
   // vtkTextProperty class used to manage the label text's appearance
   vtkTextProperty _vtkprop = null;
   
   // Manages the appearance of the text in the display.
   public Font() {
      _vtkprop = new vtkTextProperty();
      setFaceName(FONT_ARIAL);
      setBold(false);
      setItalic(true);
      setShadow(true);
      setTextColor(new Color(0, 0, 0));      
   }
   
   public Font(vtkTextProperty p) {
      _vtkprop = p;
   }
   
   public vtkTextProperty getVtkProperty() {
      return _vtkprop;
   }

   public void setFaceName(String name) {
      // Exact, case-sensitive match; any other name, such as "courier", falls back to Arial, and a
      // null name throws NullPointerException.
      if (name.compareTo(FONT_COURIER) == 0) {
         _vtkprop.SetFontFamilyToCourier();
      } else if (name.compareTo(FONT_TIMES) == 0) {
         _vtkprop.SetFontFamilyToTimes();
      } else {
         _vtkprop.SetFontFamilyToArial();
      }
   }
  
   public void setBold(boolean bold) {
      _vtkprop.SetBold((bold ? 1 : 0));
   }

   public void setItalic(boolean italic) {
      _vtkprop.SetItalic((italic ? 1 : 0));
   }

   public void setShadow(boolean shadow) {
      _vtkprop.SetShadow((shadow ? 1 : 0));
   }

   public void setTextColor(Color c) {
      // AWT channels run 0–255 while VTK expects 0–1, so 255 maps to 1.0 and 128 to about 0.502.
      _vtkprop.SetColor(c.getRed() / 255.0, c.getGreen() / 255.0,
                        c.getBlue() / 255.0);
   }

   public SVElement write(SceneFileWriter out, SVElement e, String path) throws Exception {
      // Any element passed in is replaced, so the result is always a fresh font element.
      e = new SVElement(XML_ENTITY);
      e.setAttribute(XML_ATTRIB_VERSION, VERSION);
      e.setAttribute(XML_ATTRIB_FONT, VTKFONTID_TO_STRING[_vtkprop.GetFontFamily()]);
      e.setAttribute(XML_ATTRIB_BOLD, (_vtkprop.GetBold()==1));
      e.setAttribute(XML_ATTRIB_ITALIC, (_vtkprop.GetItalic()==1));
      e.setAttribute(XML_ATTRIB_SHADOW, (_vtkprop.GetShadow()==1));
      e.setColorAttribute(XML_ATTRIB_TEXTCOLOR, _vtkprop.GetColor(), 1.0);
      return e;
   }

   public void read(SceneFileReader in, SVElement e) throws Exception {
      // A missing version counts as 0 and is read; only newer versions are refused.
      if (e.getIntAttribute(XML_ATTRIB_VERSION, 0) > VERSION) {
         throw new FutureVersionException();
      }
      setFaceName(e.getStringAttribute(XML_ATTRIB_FONT));
      setBold(e.getBooleanAttribute(XML_ATTRIB_BOLD));
      setItalic(e.getBooleanAttribute(XML_ATTRIB_ITALIC));
      setShadow(e.getBooleanAttribute(XML_ATTRIB_SHADOW));
      setTextColor(e.getColorAttribute(XML_ATTRIB_TEXTCOLOR));
   }
}
