/*
 * Accumulates trace text in one static buffer that is never cleared; nothing is displayed until
 * show() opens a window holding everything logged so far.
 */
package star.viewer;

class Debug
{
    private static StringBuffer _buffer = new StringBuffer( 10000);

    public static void println ( java.lang.String s)
    {
        _buffer.append( s);
        _buffer.append( '\n');
    }

    public static void print ( java.lang.String s)
    {
        _buffer.append( s);
    }

    public static void show()
    {
        javax.swing.JFrame frame = new javax.swing.JFrame();
        javax.swing.JTextArea t = new javax.swing.JTextArea( _buffer.toString());
        frame.getContentPane().add( new javax.swing.JScrollPane( t));
        frame.setTitle( "Debug output");
        frame.setPreferredSize( new java.awt.Dimension( 250, 400));
        frame.pack();
        // Each call opens a new frame showing the buffer as it is at that moment.
        frame.show();
    }
}
