/*
 * A panel that centres a title label above a 0..100 progress bar, with glue above and below
 * keeping both in the vertical middle; callers update it through setProgress and setLabel.
 */
package star.viewer;

public class ProgressWindow
    extends javax.swing.JPanel
{
    private javax.swing.JLabel _label;
    private javax.swing.JProgressBar _progress =
        new javax.swing.JProgressBar( 0, 100);

    public ProgressWindow
        ( javax.swing.JPanel parent,
          java.lang.String title)
    {
        _label = new javax.swing.JLabel();
        _label.setText( title);

        // Caps the bar's width at the label's preferred width at construction, so the bar matches
        // the initial title; a later setLabel does not resize it.
        _progress.setMaximumSize
            ( new java.awt.Dimension
                  ( _label.getPreferredSize().width,
                    _progress.getPreferredSize().height));

        _label.setAlignmentX( 0.5f);
        _progress.setAlignmentX( 0.5f);

        javax.swing.Box b = javax.swing.Box.createVerticalBox();
        b.setBackground( new java.awt.Color( 0xff, 0, 0));
        b.add( javax.swing.Box.createVerticalGlue());
        b.add( _label);
        b.add( _progress);
        b.add( javax.swing.Box.createVerticalGlue());

        setLayout( new java.awt.BorderLayout());
        add( b, java.awt.BorderLayout.CENTER);
    }

    /** In the range 0..100. */
    public void setProgress ( int val)
    {
        _progress.setValue( val);
    }

    public void setLabel ( java.lang.String lbl)
    {
        _label.setText( lbl);
    }

}
