package com.inet.lib.swing;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.plaf.SplitPaneUI;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Collection of several different utility methods used for enhanced Swing GUIs. All methods are static.
 */
public class GUIUtilities {

    /**
     * Not instantiable; all members are static.
     */
    private GUIUtilities()
    {
    }

    /** {@code JLabel} for JComponent.putClientProperty allowing synchronization of label and component.enabled */
    private static final String CP_LABEL = "cp.label";

    private static final AffineTransform identityTransform = new AffineTransform();
    /**
     * Antialiased text with fractional metrics under the identity transform, so measured sizes do
     * not depend on any screen transform.
     */
    private static final FontRenderContext fontRenderContext = new FontRenderContext( identityTransform, true , true );

    /**
     * PropertyChangeListener for synchronizing the {@code enabled} property between a {@code JComponent} and a {@code JLabel} or
     * {@code JLabel} array.
     */
    private static final PropertyChangeListener enabledListener = new PropertyChangeListener() {
        @Override
        public final void propertyChange( PropertyChangeEvent evt )
        {
            // Only changes of enabled matter; other property events are ignored.
            if( "enabled".equals( evt.getPropertyName() ) ) {
                JComponent originator = (JComponent)evt.getSource();
                // The client property holds either one JLabel or a JLabel array, as written by
                // synchronizeEnabling.
                Object labels = originator.getClientProperty( CP_LABEL );
                if( labels instanceof JLabel ) {
                    JLabel label = (JLabel)labels;
                    label.setEnabled( originator.isEnabled() );
                    return;
                }
                JLabel[] jlarray = (JLabel[])labels;
                for( int i = 0; i < jlarray.length; i++ ) {
                    jlarray[i].setEnabled( originator.isEnabled() );
                }
            }
        }
    };

    /**
     * Sets the {@code JLabels} to the state of the {@code JControl}. It actually does not synchronize the states because there is no
     * interface - a property change listener is added instead. If the property {@code 'enabled'} changes on trigger the {@code
     * JLabels} will immediately get the same state.
     *
     * @param jenable the {@code JComponent}.
     * @param jlabels the {@code JLabel}s.
     */
    public static final void synchronizeEnabling( JComponent jenable, JLabel[] jlabels )
    {
        // The client property grows from nothing to a single JLabel to an array. A stored single
        // label stays at index 0, ahead of the new ones. For example, one stored label plus two
        // new ones gives an array of three.
        Object cpProperty = jenable.getClientProperty( CP_LABEL );
        if( cpProperty == null ) {
            jenable.putClientProperty( CP_LABEL, jlabels );
        } else {
            if( cpProperty instanceof JLabel ) {

                JLabel[] newlabels = new JLabel[jlabels.length + 1];
                System.arraycopy( jlabels, 0, newlabels, 1, jlabels.length );
                newlabels[0] = (JLabel)cpProperty;
                jenable.putClientProperty( CP_LABEL, newlabels );
            } else {
                JLabel[] oldlabels = (JLabel[])cpProperty;
                JLabel[] newlabels = new JLabel[oldlabels.length + jlabels.length];
                System.arraycopy( oldlabels, 0, newlabels, 0, oldlabels.length );
                System.arraycopy( jlabels, 0, newlabels, oldlabels.length, jlabels.length );
                jenable.putClientProperty( CP_LABEL, newlabels );
            }
        }
        // The labels take the current state at once; later changes arrive through the listener.
        for( int i = 0; i < jlabels.length; i++ ) {
            jlabels[i].setEnabled( jenable.isEnabled() );
        }

        jenable.addPropertyChangeListener( enabledListener );
    }

    /**
     * Sets the {@code JLabels} to the state of the {@code JControl}. It actually does not synchronize the states because there is no
     * interface - a property change listener is added instead. If the property {@code 'enabled'} changes on trigger the {@code
     * JLabels} will immediately get the same state.
     *
     * @param jenable the {@code JControl}.
     * @param jlabel  the {@code JLabel}
     */
    public static final void synchronizeEnabling( JComponent jenable, JLabel jlabel )
    {
        // A second label turns the single stored label into a two-element array. Further labels
        // are appended at the end.
        Object cpProperty = jenable.getClientProperty( CP_LABEL );
        if( cpProperty == null ) {
            jenable.putClientProperty( CP_LABEL, jlabel );
        } else {
            if( cpProperty instanceof JLabel ) {
                JLabel[] newlabels = new JLabel[2];
                newlabels[0] = (JLabel)cpProperty;
                newlabels[1] = jlabel;
                jenable.putClientProperty( CP_LABEL, newlabels );
            } else {
                JLabel[] oldlabels = (JLabel[])cpProperty;
                JLabel[] newlabels = new JLabel[oldlabels.length + 1];
                System.arraycopy( oldlabels, 0, newlabels, 0, oldlabels.length );
                newlabels[oldlabels.length] = jlabel;
                jenable.putClientProperty( CP_LABEL, newlabels );
            }
        }

        jlabel.setEnabled( jenable.isEnabled() );

        jenable.addPropertyChangeListener( enabledListener );
    }

    /**
     * Expand a tree until the given level. All currently visible rows are expanded {@code level - 1} times; for a level of 1 or
     * less nothing is done.
     *
     * @param tree  the tree to expand
     * @param level the level to expand
     */
    public static final void expandToLevel( JTree tree, int level )
    {
        // Pre-decrement means level 3 runs two passes, and level 1 or less runs none.
        while( --level > 0 ) {
            // Rows are walked from the bottom so the indices still to visit stay valid, since
            // expanding a row only inserts rows below it. Rows inserted in this pass are expanded
            // in the next one.
            for( int i = tree.getRowCount() - 1; i >= 0; i-- ) {
                tree.expandRow( i );
            }
        }
    }

    /**
     * Expands every child of the root along its chain of single children.
     *
     * @param tree the tree to process
     */
    @SuppressWarnings("javadoc")
    public static void expandTrivialNodes( JTree tree )
    {
        TreeModel model = tree.getModel();
        // The root and its descendants must be DefaultMutableTreeNode instances. A null root
        // leaves the tree untouched.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();
        if( root == null ) {
            return;
        }

        for( int i = 0; i < root.getChildCount(); i++ ) {
            DefaultMutableTreeNode child0 = (DefaultMutableTreeNode)root.getChildAt( i );
            TreePath seachTarget = new TreePath( new Object[]{root, child0} );
            seachTarget = expandSingleChildChain( seachTarget, child0 );

            // Expanding the end of the chain also makes every node on the way visible.
            tree.expandPath( seachTarget );
        }
    }

    /**
     * Extends the path as long as the last node has exactly one child.
     */
    private static TreePath expandSingleChildChain( TreePath lastNode, DefaultMutableTreeNode node )
    {
        // Stops at a leaf or at the first node with two or more children; the path ends at that
        // node.
        while( node.getChildCount() == 1 ) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt( 0 );
            lastNode = lastNode.pathByAddingChild( child );
            node = child;
        }
        return lastNode;
    }

    /**
     * Expand all nodes.
     *
     * @param tree the tree to expand
     */
    public static final void expandAll( JTree tree )
    {
        // The row count is read again each round. Rows inserted by expanding row i are therefore
        // visited later, and the whole tree ends up expanded.
        for( int i = 0; i < tree.getRowCount(); i++ ) {
            tree.expandRow( i );
        }
    }

    /**
     * Retrieve the main application frame. This method tries to gat hold to the main application frame via different hardcoded attempts
     *
     * @param comp The component that might be contained inside the frame
     * @return The main application frame or <code>null</code>
     */
    public static final Frame getFrame( Component comp )
    {
        Window w;

        // Climbs from each dialog to its owner until a Frame is found. A Frame passed in is
        // returned directly. A window that is neither a Frame nor a Dialog ends the search with
        // null.
        while( true ) {

            if( comp instanceof Frame ) {
                return (Frame)comp;
            }

            w = SwingUtilities.getWindowAncestor( comp );
            if( w instanceof Dialog ) {
                Dialog d = (Dialog)w;
                Window own = d.getOwner();
                if( own instanceof Frame ) {
                    return (Frame)own;
                }
                // Stops when the owner is the component just examined, which would otherwise loop
                // forever.
                if( own != null && own != comp ) {
                    comp = own;
                } else {
                    break; // I just cannot get any higher
                }
            } else {
                if( w instanceof Frame ) {
                    return (Frame)w;
                }

                break;
            }
        }

        return null;
    }

    /**
     * The selection state of a JTree.
     */
    @SuppressWarnings("javadoc")
    public static final Object getTreeSelectionState( JTree tree )
    {
        // Null means nothing was selected; setTreeSelectionState ignores null.
        TreePath[] paths = tree.getSelectionPaths();
        if( paths == null || paths.length == 0 ) {
            return null;
        }

        Vector<Object[]> savePaths = new Vector<Object[]>();

        for( int i = 0; i < paths.length; i++ ) {
            TreePath path = paths[i];
            // Nodes are kept only as their toString, so a restore matches labels, not node
            // identity.
            Object[] objpath = path.getPath();
            // let us safe space and compute the toString of each node now.
            for( int j = 0; j < objpath.length; j++ ) {
                objpath[j] = String.valueOf( objpath[j] );
            }
            savePaths.add( objpath );
        }
        return savePaths;
    }

    /**
     * Restore the selection state of a JTree.
     */
    @SuppressWarnings("javadoc")
    public static final void setTreeSelectionState( JTree tree, Object oldstate )
    {
        // now let us work on the selection paths

        TreeSelectionModel treeSelectionModel = tree.getSelectionModel();
        // The tree must use a DefaultTreeSelectionModel; any other model fails this cast.
        DefaultTreeSelectionModel dtsm = (DefaultTreeSelectionModel)treeSelectionModel;
        // Any state other than a Vector is ignored.
        if( oldstate != null && oldstate instanceof Vector ) {
            Vector state = (Vector)oldstate;

            List<TreePath> newPathList = new ArrayList<TreePath>();

            for( int i = 0; i < state.size(); i++ ) {

                Object[] objpath = (Object[])state.get( i );

                // Paths whose labels no longer match are dropped, so only the surviving part of
                // the old selection comes back.
                TreePath path = findTreePath( tree, objpath );

                if( path != null ) {
                    newPathList.add( path );
                }
            }

            // Adds to the current selection; paths already selected stay selected.
            dtsm.addSelectionPaths( newPathList.toArray( new TreePath[newPathList.size()] ) );
        }
    }

    /**
     * Recreates the tree path from the saved node names, or returns null if a node no longer exists.
     */
    private static final TreePath findTreePath( JTree tree, Object[] objpath )
    {
        TreeNode rootTreeNode = (TreeNode)tree.getModel().getRoot();
        TreePath tp = new TreePath( rootTreeNode );

        // Index 0 is the saved root and is not compared; the current root always stands in for it.
        for( int j = 1; j < objpath.length; j++ ) {

            rootTreeNode = getChild( rootTreeNode, (String)objpath[j] );
            if( rootTreeNode == null ) {
                // the current leaf was not found - this tree has changed!
                return null;
            }

            tp = tp.pathByAddingChild( rootTreeNode );
        }

        return tp;
    }

    /**
     * Get a tree node by it's name.
     *
     * @param rootTreeNode the node to search in it's direct children.
     * @param nodeLabel    the name of the {@link DefaultMutableTreeNode}
     * @return the first node with that nodeLabel or <code>null</code>.
     */
    @SuppressWarnings("javadoc")
    public static final TreeNode getChild( TreeNode rootTreeNode, String nodeLabel )
    {
        // The first child whose toString equals the label wins, so of two siblings with the same
        // label only the first can be found.
        for( int i = 0; i < rootTreeNode.getChildCount(); i++ ) {
            TreeNode nextNode = rootTreeNode.getChildAt( i );

            if( nodeLabel.equals( String.valueOf( nextNode ) ) ) {
                return nextNode;
            }
        }
        // the parent has changed, this node was not found
        return null;
    }

    /**
     * Save a tree state.
     *
     * @param tree the tree
     * @return the saved selection and expanded paths
     */
    @SuppressWarnings("javadoc")
    public static final Object getTreeState( JTree tree )
    {
        Vector<Object[]> allSavedPaths = new Vector<Object[]>();

        Object selectionState = getTreeSelectionState( tree );

        // Slot 0 always holds the selection state, which may be null. The expanded paths follow
        // from index 1.
        allSavedPaths.add( null );
        allSavedPaths.set( 0, null );
        ((Vector)allSavedPaths).set( 0, selectionState );

        // The first entry (if available) are the selected objects. The following are the expanded paths.

        // Next compute all expended paths and save them in the Vector
        for( int i = 0; i < tree.getRowCount(); i++ ) {
            // Only rows currently shown are visited, so an expanded node under a collapsed parent
            // is not recorded.
            boolean isExpanded = tree.isExpanded( i );
            if( isExpanded ) {
                TreePath path = tree.getPathForRow( i );
                Object[] objpath = path.getPath();
                // let us safe space and compute the toString of each node now.
                for( int j = 0; j < objpath.length; j++ ) {
                    objpath[j] = String.valueOf( objpath[j] );
                }

                allSavedPaths.add( objpath );
            }
        }

        return allSavedPaths;
    }

    /**
     * Restore the state of a JTree.
     *
     * @param tree        the tree
     * @param oldobjstate the state returned by {@link #getTreeState(JTree)}
     */
    @SuppressWarnings("javadoc")
    public static final void setTreeState( JTree tree, Object oldobjstate )
    {
        // Expects the Vector from getTreeState; anything else fails this cast.
        Vector<Object[]> allSavedPaths = (Vector<Object[]>)oldobjstate;

        if( allSavedPaths.size() > 0 ) {

            // The selection entry is removed from the given vector itself. Afterwards the vector
            // holds only the expanded paths.
            Object savedSelection = ((Vector)allSavedPaths).remove( 0 );

            for( int i = 0; i < allSavedPaths.size(); i++ ) {

                Object[] objpath = allSavedPaths.get( i );

                // Recreate the actual tree node path
                TreeNode rootTreeNode = (TreeNode)tree.getModel().getRoot();
                // Each saved path is walked from the current root and opened prefix by prefix. At
                // the first label that is gone the walk stops, keeping the part already expanded.
                TreePath tp = new TreePath( rootTreeNode );

                for( int j = 1; j < objpath.length; j++ ) {

                    TreeNode nextNode = getChild( rootTreeNode, (String)objpath[j] );
                    rootTreeNode = nextNode;
                    if( rootTreeNode == null ) {
                        // the current leaf was not found - this tree has changed!
                        break;
                    }

                    tp = tp.pathByAddingChild( rootTreeNode );

                    if( !tree.isExpanded( tp ) ) {
                        tree.expandPath( tp );
                    }
                }
            }

            // Selection is restored last, after the paths it may lie in have been expanded.
            setTreeSelectionState( tree, savedSelection );
        }

    }

    /**
     * Get the pixel dimensions of a character sequence (a fill line) for a font. Note that letter spacing is not included.
     *
     * @param font   the font to use
     * @param length the number of characters
     * @return the dimensions
     */
    public static final Dimension getStringDimensions( Font font, int length )
    {
        // 'W' serves as a wide glyph, so the result fits a field meant for length characters. A
        // negative length throws NegativeArraySizeException.
        char[] chars = new char[length];
        Arrays.fill( chars, 'W' );
        return getStringDimensions( font, new String(chars) );
    }

    /**
     * Get the pixel dimensions of an {@code String} for a font. Note that letter spacing is not included.
     *
     * @param font   the font to use
     * @param string the string to determine the measures
     * @return the dimensions for the given string
     */
    public static final Dimension getStringDimensions( Font font, String string )
    {
        Rectangle2D rect = font.getStringBounds( string, fontRenderContext );
        // Width and height are truncated toward zero; for example, 57.8 becomes 57.
        return new Dimension( (int)rect.getWidth(), (int)rect.getHeight() );
    }

    /**
     * Determine whether a point (<code>pt</code>) is near a line (specified by <code>p1</code> and <code>p2</code>)
     * with a maximum absolute difference of <code>1</code> pixel. The following example illustrates the practical usage:
     * <pre>
     * public boolean isHit( QueryCanvas canvas, Point2D loc )
     * {
     *   return isPointOnLine( new Point( (int)loc.getX(), (int)loc.getY() - 2 ), canvas.getJoinPos1(), canvas.getJoinPos2() );
     * }
     * </pre>
     *
     * @param pt the point to test
     * @param p1 one end of the line
     * @param p2 other end of the line
     * @return <code>true</code> if pt is on the line with a maximum tolerance of 1 pixel in each direction
     */
    public static final boolean isPointOnLine( Point pt, Point p1, Point p2 )
    {
        return isPointOnLine( pt, p1, p2, 1 );
    }

    /**
     * Determine whether a point (<code>pt</code>) is near a line (specified by <code>p1</code> and <code>p2</code>)
     * with a maximum absolute difference of <code>allowedTolerance</code> pixel.
     *
     * @param pt               the point to test
     * @param p1               one end of the line
     * @param p2               other end of the line
     * @param allowedTolerance allowed distance in pixel between the point and the line
     * @return <code>true</code> if pt is on the line with a maximum tolerance of allowedTolerance pixels in each direction
     */
    public static final boolean isPointOnLine( Point pt, Point p1, Point p2, int allowedTolerance )
    {
        return isPointOnLine( pt.x, pt.y, p1.x, p1.y, p2.x, p2.y, allowedTolerance );
    }

    /**
     * Determine whether a point (<code>x0</code>/<code>y0</code>) is near a line (specified by <code>x1</code>/<code>y1</code> and <code>x2</code>/<code>y2</code>)
     * with a maximum absolute difference of <code>1</code> pixel. The following example illustrates the practical usage:
     * <pre>
     * public boolean isHit( QueryCanvas canvas, Point2D loc )
     * {
     *   return isPointOnLine( new Point( (int) loc.getX(), (int) loc.getY() - 2 ), canvas.getJoinPos1(), canvas.getJoinPos2() );
     * }
     * </pre>
     *
     * @param x0 x coordinate of the point to test
     * @param y0 y coordinate of the point to test
     * @param x1 x coordinate of one end of the line
     * @param y1 y coordinate of one end of the line
     * @param x2 x coordinate of the other end of the line
     * @param y2 y coordinate of the other end of the line
     * @return true if pt is on the line with a maximum tolerance of 1 pixel in each direction
     */
    public static final boolean isPointOnLine( int x0, int y0, int x1, int y1, int x2, int y2 )
    {
        return isPointOnLine( x0, y0, x1, y1, x2, y2, 1 );
    }

    /**
     * Determine whether a point (<code>pt</code>) is near a line (specified by <code>p1</code> and <code>p2</code>)
     * with a maximum absolute difference of <code>allowedTolerance</code> pixel. The following example illustrates the practical usage:
     * <pre>
     * public boolean isHit( QueryCanvas canvas, Point2D gpoint )
     * {
     *     return isPointOnLine( new Point( (int) gpoint.getX(), (int) gpoint.getY() - 2 ), canvas.getJoinPos1(), canvas.getJoinPos2(), 4 ); // 3 pixels above
     * }
     * </pre>
     *
     * @param x0             x coordinate of the point to test
     * @param y0             y coordinate of the point to test
     * @param x1             x coordinate of one end of the line
     * @param y1             y coordinate of one end of the line
     * @param x2             x coordinate of the other end of the line
     * @param y2             y coordinate of the other end of the line
     * @param allowedTolerance allowed distance in pixel between the specified coordinate and the line
     * @return true if pt is on the line with a maximum tolerance of allowedTolerance pixels in each direction
     */
    public static final boolean isPointOnLine( int x0, int y0, int x1, int y1, int x2, int y2, int allowedTolerance )
    {
        // first check that point is in the correct rectangle
        int min_x = Math.min( x1, x2 );
        int max_x = Math.max( x1, x2 );
        min_x -= allowedTolerance;
        max_x += allowedTolerance;

        int min_y = Math.min( y1, y2 );
        int max_y = Math.max( y1, y2 );
        min_y -= allowedTolerance;
        max_y += allowedTolerance;

        // A cheap bounding-box test runs first, using the line's box grown by the tolerance on
        // every side. For p1=(0,0), p2=(10,0) and tolerance 1, the box is x -1..11 and y -1..1.
        if( x0 < min_x || y0 < min_y || x0 > max_x || y0 > max_y ) {
            return false;
        }

        double euclid_dx = x2 - x1, euclid_dy = y2 - y1;
        // If both ends coincide the length is 0, the divisions below give NaN, and the final
        // comparison yields false.
        double euclid_dist = Math.sqrt( euclid_dx * euclid_dx + euclid_dy * euclid_dy );
        // normed vector
        double euclid_ex = euclid_dx / euclid_dist, euclid_ey = euclid_dy / euclid_dist;

        // vector to the point to test
        double vertex_ex = x0 - x1, vertex_ey = y0 - y1;

        // skalar product: p2 = vertex_e . euclid_e
        double p2 = ( vertex_ex * euclid_ex + vertex_ey * euclid_ey );

        // distance to the line; rounding can make the radicand slightly negative for points exactly on the line
        double abs_p = Math.sqrt( Math.max( 0, vertex_ex * vertex_ex + vertex_ey * vertex_ey - p2 * p2 ) );

        // This is the distance from the point to the infinite line: the squared length of v minus
        // the squared projection. For the line (0,0)-(10,0) and the point (5,1): v=(5,1),
        // projection 5, distance sqrt(26-25)=1, which is a hit. A tolerance below 1 still allows a
        // distance of 1 here, while the box test uses the raw tolerance.
        return abs_p <= Math.max( 1, allowedTolerance );
    }

    /**
     * Determine, wether a point is at max <code>eucPx</code> near an trace. The following example illustrates the practical usage:
     * <pre>
     * // check, wether one point (usually the mouse cursor position) is less than 5 pixels from the path
     * Point[] points = new Point[]{new Point(5,5), new Point(25,45)};
     * GeneralPath path = new GeneralPath();
     * path.moveTo(points[0]);
     * for(int i=1; i&lt;points.length; i++) {
     *   path.lineTo(points[i]);
     * }
     * isPointOnPath( event.getX(), event.getY(), path, 4 );
     * </pre>
     *
     * @param x      x coordinate of the point to test
     * @param y      y coordinate of the point to test
     * @param plist  the path as java.awt.geom.GeneralPath
     * @param eucPx  number of pixels, the point may be away from the nearest location of the path
     * @return true if the points is less than eucPx from the path
     */
    public static final boolean isPointOnPath( int x, int y, GeneralPath plist, int eucPx )
    {
        PathIterator iter = plist.getPathIterator( identityTransform );
        double[] p0 = new double[2];
        double[] p1 = new double[2];
        // An empty path is never hit.
        if( iter.isDone() ) {
            return false;
        }
        // The first segment is the start point, so the first loop round tests a zero-length line,
        // which never hits.
        iter.currentSegment( p0 );
        while( !iter.isDone() ) {
            // Only the first coordinate pair of each segment is read. Each segment is therefore
            // tested as a straight line from the previous end point to that pair, with coordinates
            // truncated to int.
            iter.currentSegment( p1 );
            if( GUIUtilities.isPointOnLine( x, y, (int)p0[0], (int)p0[1], (int)p1[0], (int)p1[1], eucPx ) ) {
                return true;
            }
            // next segment
            iter.next();

            // The end of this segment becomes the start of the next.
            System.arraycopy( p1, 0, p0, 0, 2 );
        }

        return false;

    }

    /**
     * Determine, wether a point is at max 1 pixel near an trace.
     *
     * @param x      x coordinate of the point to test
     * @param y      y coordinate of the point to test
     * @param plist  the path as java.awt.geom.GeneralPath
     * @return true if pt is on the line with a maximum tolerance of 1 pixel in each direction
     */
    public static final boolean isPointOnPath( int x, int y, GeneralPath plist )
    {
        return GUIUtilities.isPointOnPath( x, y, plist, 1 );
    }

    /**
     * Iterates over the line segments between consecutive points and tests whether the given click location is near one of them.
     * Returns the index of the start point of the hit segment, or -1 if no hit.
     *
     * @param xloc    x position of the mouse click
     * @param yloc    y position of the mouse click
     * @param xpoints x components of the points to test
     * @param ypoints y components of the points to test
     * @return the index of the test point or -1
     */
    public static final int isPointOnPath( int xloc, int yloc, int[] xpoints, int[] ypoints )
    {
        return isPointOnPath( xloc, yloc, xpoints, ypoints, 1 );
    }

    /**
     * Iterates over the line segments between consecutive points and tests whether the given click location is near one of them.
     * Returns the index of the start point of the hit segment, or -1 if no hit.
     *
     * @param xloc     x position of the mouse click
     * @param yloc     y position of the mouse click
     * @param xpoints  x components of the points to test
     * @param ypoints  y components of the points to test
     * @param clickpad size to use for click area
     * @return the index of the test point or -1
     */
    public static final int isPointOnPath( int xloc, int yloc, int[] xpoints, int[] ypoints, int clickpad )
    {
        // Segment i runs from point i-1 to point i, and fewer than two points give -1. ypoints
        // must be at least as long as xpoints.
        int startindex = 1;
        for( int i = startindex; i < xpoints.length; i++ ) {
            if( GUIUtilities.isPointOnLine( xloc, yloc, xpoints[i - 1], ypoints[i - 1], xpoints[i], ypoints[i], clickpad ) ) {
                return i - 1;
            }
        }

        return -1;
    }

    /**
     * Returns a {@link javax.swing.border.CompoundBorder} with a TitleBorder where the contents component is inset 10 pixel apart from
     * the border on each side.
     * Example
     * <pre>
     * JLabel inner = new JLabel("Test");
     * inner.setBorder(GUIUtilities.createTitledBorder("Outer") ).
     * panel.add(inner);
     * </pre>
     *
     * @param title the title of the border
     * @return the compound border
     */
    public static final Border createTitledBorder( String title )
    {
        return BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder( title ),
            BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
    }

    /**
     * Styles a SplitPane
     *
     * @param splitPane the split pane to style
     */
    @SuppressWarnings("javadoc")
    public static void styleSplipPane( JSplitPane splitPane )
    {
        splitPane.setOneTouchExpandable( false );
        splitPane.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        splitPane.setDividerSize( 10 );

        // Gives 5 percent of any extra space to the left or top component and the rest to the
        // other.
        splitPane.setResizeWeight( 0.05 );

        SplitPaneUI pui = splitPane.getUI();
        // The divider border is only removed for Basic-derived UIs; other UIs keep theirs.
        if( pui instanceof BasicSplitPaneUI ) {
            BasicSplitPaneUI basicUI = (BasicSplitPaneUI)pui;
            basicUI.getDivider().setBorder( null );
        }

    }

}
