/*
 * Collects floats queued by addFloat and, when positionFloats runs, places them into bands kept in
 * two lists: one for views whose fixed flag is set and one for the rest. Each band holds a block,
 * a top coordinate and its views, and positions every view it receives using the document's left
 * or right offsets and containerWidth. The query methods scan those lists to report band ends,
 * tops, clearances and free coordinates for later content, and paint draws every band in list
 * order. Both band lists stay null until a band for that side is first created, so every reader
 * checks for null. The queue must be filled by addFloat before positionFloats consumes and clears
 * it.
 */
package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.wellarel.html.doc.BlockDocument;

/**
 * The FloatManager is responsible for the layout and painting of all
 * floats in a BlockView.
 *
 */
public final class FloatManager
{
    // List of FlowBlockView
    //
    private List pendingFloats;

    // List of FloatBand
    //
    private List leftFloats;
    /**
     * Holds bands for views whose fixed flag is false; like leftFloats it is created lazily in
     * positionFloats.
     */
    private List rightFloats;

    /**
     * Public and mutable; addFloat only ever raises it, and it feeds getAvailableHeight and the
     * placement of non-fixed views in FloatBand.addFloat.
     */
    public int containerWidth;
    private BlockDocument document;
    
    /*
     * Creates a new float manager for the given container
     */
    public FloatManager(BlockDocument document, int containerWidth)
    {
        this.containerWidth = containerWidth;
        this.document = document;
        // Only the queue is created here; leaving the band lists null is why isEmpty and the query
        // methods treat null as "no bands".
        pendingFloats = new ArrayList();
    }
    
    /*
     * Whether this manager contains real floats
     */
    public boolean isEmpty()
    {
        // Queued floats are not counted, so this stays true after addFloat until positionFloats
        // builds bands. A band that never received a float still makes its list non-empty.
        return (leftFloats == null || leftFloats.isEmpty())
            && (rightFloats == null || rightFloats.isEmpty());
    }
        
    /*
     * Layouts all the pending (recently added) floats and 
     * puts them into bands
     */
    public void positionFloats(LineBox line)
    {
        // Both sides start from the same coordinate, the line's top offset plus its content width;
        // for example 40 and 12 give 52 for leftEnd and rightEnd.
        int leftEnd = line.getTopOffset() + line.getContentWidth();
        int rightEnd = leftEnd;

        // leftEnd and rightEnd carry across iterations, so each later float on a side starts from
        // wherever an earlier float on that side was pushed.
        Iterator floatIter = pendingFloats.iterator();
            
        while( floatIter.hasNext() )
        {
            FlowBlockView view = (FlowBlockView) floatIter.next();
            // Bands are keyed by the view's parent block, so floats of one block on one side share
            // a band.
            Block block = view.parent;

            FloatBand band = findBand(block, view.fixed);
                
            if( band == null )
            {
                // A new band starts at the current end of its side and is appended before the fit
                // test below, so it stays in the list even if the view is then moved to a
                // replacement band.
                band = new FloatBand( 
                    block, view.fixed ? leftEnd : rightEnd, view.fixed);
            
                if( view.fixed )
                {
                    if( leftFloats == null )
                    {
                        leftFloats = new ArrayList();
                    }
                    leftFloats.add(band);
                }
                else
                {
                    if( rightFloats == null )
                    {
                        rightFloats = new ArrayList();
                    }
                    rightFloats.add(band);
                }
            }

            // The clear value is compared case-insensitively. Only the value naming the view's own
            // side, or "both", sets clearNeeded; a fixed view with clear "right" is not cleared.
            String clear = view.getClear();

            boolean clearNeeded; // should move above already positioned floats
            
            if( view.fixed )
            {
                clearNeeded = "left".equalsIgnoreCase(clear);
                
                if( ! clearNeeded && "both".equalsIgnoreCase(clear))
                {
                    clearNeeded = true;
                }
            }
            else
            {
                clearNeeded = "right".equalsIgnoreCase(clear);
                
                if( ! clearNeeded && "both".equalsIgnoreCase(clear))
                {
                    clearNeeded = true;
                }
            }

            // Stays 0 when clearNeeded is set; the fit test short-circuits on clearNeeded before
            // reading it.
            int availableHeight = 0;
            
            if( ! clearNeeded)
            {
                // Free room at the side's current end: containerWidth minus the document's left
                // and right offsets there.
                availableHeight = getAvailableHeight(view.fixed ? leftEnd : rightEnd);
            }
                
            // Example: available room 300 and getBoxY 350 means the view does not fit at the
            // current end and must be moved.
            if( clearNeeded || (availableHeight < view.getBoxY()) )
            {
                // doesn't fit in line!
            
                if( view.getBoxY() >= containerWidth )
                {
                    // doesn't fit into container!
                    // place float at end of left and right side:

                    leftEnd = getLeftEnd(leftEnd);
                    // Both ends are pushed past every band, and the band starts at the larger of
                    // the two, for example 120 when leftEnd becomes 120 and rightEnd 90. Because
                    // addFloat raises containerWidth to at least each queued getBoxY, this branch
                    // is reached when the two are equal, unless containerWidth was changed in
                    // between.
                    rightEnd = getRightEnd(rightEnd);
                    
                    band = new FloatBand( 
                        block, Math.max(leftEnd, rightEnd), view.fixed );
                }
                else
                {
                    // doesn't fit in line, try next line:

                    if( clearNeeded )
                    {
                        // With clear, the side jumps straight to the bottom of all its bands,
                        // skipping any gaps between them.
                        if( view.fixed )
                        {
                            leftEnd = getLeftEnd(leftEnd);
                        }
                        else
                        {
                            rightEnd = getRightEnd(rightEnd);
                        }
                    }
                    else if( view.fixed )
                    {
                        // Without clear, findFloatPosition searches band edges for the first one
                        // with enough room; with no edges it returns the side's overall end.
                        leftEnd = findFloatPosition(leftEnd, getLeftEnd(leftEnd), view);
                    }
                    else
                    {
                        rightEnd = findFloatPosition(rightEnd, getRightEnd(rightEnd), view);
                    }
                    
                    // This replacement band takes the view; the band from findBand or the one
                    // created above keeps its place in the list.
                    band = new FloatBand( 
                        block, view.fixed ? leftEnd : rightEnd, view.fixed );
                }

                // The list is non-null here: the band came either from findBand, which needs an
                // existing list, or from the branch that created the list.
                if( view.fixed )
                {
                    leftFloats.add(band);
                }
                else
                {
                    rightFloats.add(band);
                }
            }
            
            // Computes the view's offset inside the band; each queued view is added to exactly one
            // band.
            band.addFloat(view);
        }
        
        // Clearing the queue means each queued view is positioned once; calling again without
        // addFloat places nothing.
        pendingFloats.clear();
    }
    
    /*
     * Queues a float for the next layout and widens
     * the container if the float needs more room
     */
    public void addFloat(FlowBlockView view)
    {
        // No duplicate check: a view queued twice is positioned twice.
        pendingFloats.add(view);
        // containerWidth only grows here, so a later float never shrinks the container.
        containerWidth = Math.max(containerWidth, view.getBoxY());
    }
    
    /*
     * Returns whether the last layout added a float
     * to the container
     */
    public boolean hasPendingFloats(LineBox line)
    {
        // True only between addFloat and the next positionFloats.
        return ! pendingFloats.isEmpty();
    }

    /*
     * Calculates the next line with enough free space for a float
     * with the given height after y.
     */
    private int findFloatPosition(int y, int defaultY, FlowBlockView view)
    {
        // When edges exist the loop assigns result at least once, so the 0 start is never returned
        // from that path.
        int result = 0;
        List ownFloats, foreignFloats;
        
        // Own bands are those of the view's side; foreign bands are those of the other side.
        if( view.fixed )
        {
            ownFloats = leftFloats;
            foreignFloats = rightFloats;
        }
        else
        {
            ownFloats = rightFloats;
            foreignFloats = leftFloats;
        }

        List edges = null;

        if( ownFloats != null && ! ownFloats.isEmpty() )
        {
            // Works on an array snapshot and walks from the last band back toward the first.
            Object[] bands = ownFloats.toArray();

            for( int i=bands.length-1; i >= 0; i-- )
            {
                FloatBand band = (FloatBand) bands[i];
                    
                if( band.floats != null )
                {
                    // Walking backwards, the scan stops at the first band that starts above y, so
                    // only bands appended after it contribute; bands without floats are skipped
                    // without stopping the scan.
                    if( band.top < y )
                    {
                        break;
                    }
                    
                    if( edges == null )
                    {
                        // getFloatEdges returns a fresh list each call, so extending it later
                        // changes no band.
                        edges = band.getFloatEdges();
                    }
                    else
                    {
                        edges.addAll( band.getFloatEdges() );
                        // Re-sorting after each merge keeps edges in ascending Integer order for
                        // the search below.
                        Collections.sort(edges);
                    }
                }
            }
        }

        if( foreignFloats != null && ! foreignFloats.isEmpty() )
        {
            // Only the other side's last band is consulted; a band without floats yields an empty
            // edge list.
            FloatBand band = (FloatBand) foreignFloats.get(foreignFloats.size() - 1);

            if( edges == null )
            {
                edges = band.getFloatEdges();
            }
            else
            {
                edges.addAll( band.getFloatEdges() );
                Collections.sort(edges);
            }
        }

        if( edges == null )
        {
            // With no bands to take edges from, the caller's default end is used.
            return defaultY;
        }

        Iterator edgeIter = edges.iterator();

        while( edgeIter.hasNext() )
        {
            // Edges are tried in ascending order and the first with room wins. Example: edges 60,
            // 90, 140 with room 200, 320, 400 and getBoxY 300 gives 90; if none has room the
            // result is the last edge, 140.
            result = ((Integer) edgeIter.next()).intValue();

            int avail = getAvailableHeight(result);
            
            if( avail >= view.getBoxY() )
            {
                break;
            }
        }
        
        return result;
    }

    /*
     * Given the size needed for a float-block and the default Y position,
     * calculates the next free Y-coordinate for this float.
     */
    public int findFreeY(int min, int dfltY, int size)
    {
        // Unlike findFloatPosition, edges come from every band on both sides.
        List edges = new ArrayList();
        int result = 0;
        
        if( leftFloats != null && ! leftFloats.isEmpty() )
        {
            for( Iterator iter = leftFloats.iterator(); iter.hasNext(); )
            {
                FloatBand band = (FloatBand) iter.next();
                    
                if( band.floats != null )
                {
                    edges.addAll( band.getFloatEdges() );
                }
            }
        }
                
        if( rightFloats != null && ! rightFloats.isEmpty() )
        {
            for( Iterator iter = rightFloats.iterator(); iter.hasNext(); )
            {
                FloatBand band = (FloatBand) iter.next();
                    
                if( band.floats != null )
                {
                    edges.addAll( band.getFloatEdges() );
                }
            }
        }
        
        // Empty when no band on either side has floats.
        if( edges.isEmpty() )
        {
            return dfltY;
        }
        
        Collections.sort(edges);
        
        for( Iterator iter = edges.iterator(); iter.hasNext(); )
        {
            result = ((Integer) iter.next()).intValue();

            // Edges at or below min are skipped; if every edge is at most min, or none has room,
            // the loop ends on the largest edge.
            if( result <= min )
            {
                continue;
            }
            
            if( getAvailableHeight(result) >= size )
            {
                break;
            }
        }

        return result;
    }
    
    /*
     * Calculates the available height at the given y-position
     */
    private int getAvailableHeight(int y)
    {
        // Offsets are read from the document at y, so results depend on what the document reports
        // there.
        int leftMargin = document.getLeftOffset(y);
        int rightMargin = document.getRightOffset(y);

        // Example: containerWidth 500, left 120, right 80 gives 300; the result goes negative when
        // the offsets exceed containerWidth.
        return (containerWidth - rightMargin - leftMargin);
    }
    
    /*
     * Returns the y-coordinate where the clear
     * for a left float ends at this position.
     */
    public int getLeftClearance(int topY)
    {
        // Zero before any fixed-side band exists.
        if( leftFloats == null )
        {
            return 0;
        }

        int clear = 0;
        Iterator floatIter = leftFloats.iterator();
        
        while( floatIter.hasNext() )
        {
            FloatBand band = (FloatBand) floatIter.next();

            // A band covers topY on the half-open range from top to top plus maxHeight; with top
            // 100 and maxHeight 50, 100 through 149 match and 150 does not.
            if( topY >= band.getTop() && topY < band.getTop() + band.getMaxHeight() )
            {
                // Keeps the largest getBottomAt among covering bands; 0 when none covers topY.
                clear = Math.max(clear, band.getBottomAt(topY));
            }
        }
        
        return clear;
    }
    
    /*
     * Returns the y-coordinate where the clear
     * for a right float ends at this position.
     */
    public int getRightClearance(int topY)
    {
        if( rightFloats == null )
        {
            return 0;
        }
        
        int clear = 0;
        Iterator floatIter = rightFloats.iterator();
        
        while( floatIter.hasNext() )
        {
            FloatBand band = (FloatBand) floatIter.next();

            // Same half-open coverage test as for the fixed side.
            if( topY >= band.getTop() && topY < band.getTop() + band.getMaxHeight() )
            {
                clear = Math.max(clear, band.getBottomAt(topY));
            }
        }

        return clear;
    }
    
    /**
     * Gets the top of the left float band covering the specified y-coordinate,
     * or y if there is none.
     */
    public int getLeftEdge(int y)
    {
        if( leftFloats == null )
        {
            return y;
        }
        
        Iterator floatIter = leftFloats.iterator();
        
        while( floatIter.hasNext() )
        {
            FloatBand band = (FloatBand) floatIter.next();

            // Returns the top of the first covering band in list order, not necessarily the
            // nearest one.
            if( y >= band.getTop() && y < band.getMaxHeight() + band.getTop() )
            {
                return band.getTop();
            }
        }
        
        return y;
    }
    
    /**
     * Gets the top of the right float band covering the specified y-coordinate,
     * or y if there is none.
     */
    public int getRightEdge(int y)
    {
        if( rightFloats == null )
        {
            return y;
        }
        
        Iterator floatIter = rightFloats.iterator();
        
        while( floatIter.hasNext() )
        {
            FloatBand band = (FloatBand) floatIter.next();

            if( y >= band.getTop() && y < band.getMaxHeight() + band.getTop() )
            {
                return band.getTop();
            }
        }
        
        return y;
    }
    
    /**
     * Finds the FloatBand of a given block-object.
     */
    private FloatBand findBand(Block block, boolean isLeft)
    {
        // positionFloats passes view.fixed as isLeft, matching the list the band was stored in.
        List floatBands = isLeft ? leftFloats : rightFloats;
        FloatBand band = null;
        
        if( floatBands != null )
        {
            for( Iterator iter = floatBands.iterator(); iter.hasNext(); )
            {
                FloatBand candidate = (FloatBand) iter.next();
                    
                // The loop does not break, so the last matching band wins; after a replacement
                // band is added for a block, later lookups return that newer band.
                if( candidate.isOwnedBy(block) )
                {
                    band = candidate;
                }
            }
        }
        
        return band;
    }
    
    /**
     * Calculates the maximal y-coordinate of all
     * left floats or defaultY if there are none.
     */
    public int getLeftEnd( int defaultY )
    {
        // Starting at 0 and taking the max with defaultY means the result is never below defaultY.
        int left = 0;
        
        if( leftFloats != null )
        {
            Iterator floatIter = leftFloats.iterator();
            
            while( floatIter.hasNext() )
            {
                FloatBand band = (FloatBand) floatIter.next();

                // A band ends at top plus maxHeight; bands (top 0, maxHeight 80) and (top 100,
                // maxHeight 30) give 130.
                left = Math.max( left, band.getTop() + band.getMaxHeight() );
            }
        }
        
        return Math.max(defaultY, left);
    }

    /**
     * Calculates the maximal y-coordinate of all
     * right floats or defaultY if there are none.
     */
    public int getRightEnd( int defaultY )
    {
        int right = 0;
        
        if( rightFloats != null )
        {
            Iterator floatIter = rightFloats.iterator();
            
            while( floatIter.hasNext() )
            {
                FloatBand band = (FloatBand) floatIter.next();

                right = Math.max( right, band.getTop() + band.getMaxHeight() );
            }
        }
        
        return Math.max(defaultY, right);
    }

    /**
     * Calculates the maximal top y-coordinate of all
     * left floats or defaultY if there are none.
     */
    public int getLeftStart( int defaultY )
    {
        int left = 0;
        
        if( leftFloats != null )
        {
            Iterator floatIter = leftFloats.iterator();
            
            while( floatIter.hasNext() )
            {
                FloatBand band = (FloatBand) floatIter.next();

                // Tracks the largest top, not the largest end.
                left = Math.max( left, band.getTop() );
            }
        }
        
        return Math.max( defaultY, left);
    }

    /**
     * Calculates the maximal top y-coordinate of all
     * right floats or defaultY if there are none.
     */
    public int getRightStart( int defaultY )
    {
        int right = 0;
        
        if( rightFloats != null )
        {
            Iterator floatIter = rightFloats.iterator();
            
            while( floatIter.hasNext() )
            {
                FloatBand band = (FloatBand) floatIter.next();

                right = Math.max( right, band.getTop() );
            }
        }
        
        return Math.max(defaultY, right);
    }
    
    /**
     * Calculates the maximal y-coordinate of all
     * left and right floats or defaultY if there are none.
     */
    public int getMaxEnd( int defaultY )
    {
        // getLeftEnd and getRightEnd already return at least defaultY, so this is the lowest end
        // across both sides.
        return Math.max( defaultY, Math.max( getLeftEnd(defaultY), getRightEnd(defaultY) ) );
    }
    
    /*
     * Calculates the extent of all floats contained in 
     * this manager.
     */
    public int getFloatHeight()
    {
        // Combines totalHeight of fixed-side bands with getFirstFloatEnd of the other side's
        // bands, taking the largest.
        int floatHeight = 0;
        
        if( leftFloats != null )
        {
            Iterator floatIter = leftFloats.iterator();
            
            while( floatIter.hasNext() )
            {
                FloatBand band = (FloatBand) floatIter.next();

                // For fixed-side bands totalHeight was set from the last float added.
                floatHeight = Math.max( floatHeight, band.getTotalHeight() );
            }
        }
        
        if( rightFloats != null )
        {
            Iterator floatIter = rightFloats.iterator();
            
            while( floatIter.hasNext() )
            {
                FloatBand band = (FloatBand) floatIter.next();

                // Only each band's first float is measured on this side.
                floatHeight = Math.max( floatHeight, band.getFirstFloatEnd() );
            }
        }
        
        return floatHeight;
    }
    
    /*
     * Gets the next free Y-coordinate
     * (ignores blocks smaller than the given size)
     */
    public int nextFreeY( int size, int defaultY )
    {
        // With no bands at all defaultY is returned unchanged.
        int result = defaultY;
        
        if( leftFloats != null && ! leftFloats.isEmpty() )
        {
            // only the last left band is taken into account
            FloatBand band = (FloatBand) leftFloats.get(leftFloats.size() - 1);
            // The left step replaces result rather than taking a minimum.
            result = band.getFreeEdge(size, defaultY);
        }
        
        if( rightFloats != null && ! rightFloats.isEmpty() )
        {
            Iterator floatIter = rightFloats.iterator();
            
            while( floatIter.hasNext() )
            {
                FloatBand band = (FloatBand) floatIter.next();
                // getFreeEdge returns at most defaultY, so each step keeps result at or below
                // defaultY; the minimum picks the earliest free edge.
                result = Math.min(result, band.getFreeEdge(size, defaultY));
            }
        }
        
        return result;
    }

    /**
     * Paints fixed-side bands first, then the others, each band drawing its floats in insertion
     * order; bands without floats draw nothing.
     */
    public void paint( int x, int y, Rectangle clip, Graphics g )
    {
        if( leftFloats != null )
        {
            Iterator floatIter = leftFloats.iterator();
            
            while( floatIter.hasNext() )
            {
                FloatBand band = (FloatBand) floatIter.next();
                band.paint(x, y, clip, g);
            }
        }
        
        if( rightFloats != null )
        {
            Iterator floatIter = rightFloats.iterator();
            
            while( floatIter.hasNext() )
            {
                FloatBand band = (FloatBand) floatIter.next();
                band.paint(x, y, clip, g);
            }
        }
    }

    /**
     * Represents a band of floats
     */
    public class FloatBand
    {
        /**
         * Compared by identity in isOwnedBy.
         */
        private Block block;
        /**
         * Null until the first addFloat; readers check for null or empty.
         */
        private List floats;
        /**
         * Largest getBoxHeight among the band's floats, so the band's end is top plus this.
         */
        private int maxHeight;
        /**
         * On the fixed side each addFloat overwrites it; on the other side it accumulates getBoxY
         * of every float.
         */
        private int totalHeight;
        private int top;
        private boolean left;
        /**
         * Starts at 0 and only takes minimums, so it never rises above 0.
         */
        private int minTop;
        
        {
            // The initializer runs before the constructor body, so top is then replaced by the
            // constructor argument.
            minTop = top = maxHeight = totalHeight = 0;
        }
        
        /*
         * Create a new float band with the given block and top
         */
        public FloatBand(Block block, int top, boolean left)
        {
            this.block = block;
            this.left = left;
            this.top = top;
        }
        
        /**
         * Calculates all edges of this floatband.
         */
        public List getFloatEdges()
        {
            // A new list each call, which callers extend and sort freely.
            List edges = new ArrayList();

            if( floats == null || floats.isEmpty() )
            {
                return edges;
            }

            int lastTop = 0;
            Object[] floatArray = floats.toArray();
    
            // Walks floats from last to first, adding top plus getBoxHeight and stopping once a
            // value is not larger than the previous one. Example: top 100, heights 30, 50, 20 in
            // insertion order gives 120, then 150, then 130 stops, so the edges are 120 and 150.
            for( int i=floatArray.length - 1; i >= 0; i-- )
            {
                FlowBlockView view = (FlowBlockView) floatArray[i];
            
                int newTop = top + view.getBoxHeight();
                
                if( newTop <= lastTop )
                {
                    break;
                }
                
                lastTop = newTop;
                edges.add(new Integer(newTop));
            }
            
            return edges;
        }
        
        /**
         * Expects floats to be non-null; the clearance methods reach it only for covering bands,
         * and a band without floats has maxHeight 0, so it covers nothing.
         */
        public int getBottomAt( int y )
        {
            Object[] floatArray = floats.toArray();
            
            for( int i=floatArray.length - 1; i >= 0; i-- )
            {
                FlowBlockView ft = (FlowBlockView ) floatArray[i];
                
                // Takes the first float from the end whose bottom lies below y.
                if( top + ft.getBoxHeight() > y )
                {
                    // Fixed floats report getTotalHeight plus getBoxY; others report
                    // containerWidth minus getTotalHeight.
                    return ft.fixed 
                        ? (ft.getTotalHeight() + ft.getBoxY())
                        : (containerWidth - ft.getTotalHeight());
                }
            }
            
            // 0 when no float reaches below y.
            return 0;
        }

        /**
         * Gets the next free edge or the given default value.
         */
        public int getFreeEdge(int size, int defaultY)
        {
            // Tries the last float's bottom, then the band's bottom, accepting a value only if
            // strictly between size and defaultY. Example: top 100, last height 40, maxHeight 70,
            // size 50, defaultY 160 gives 140; with defaultY 130 neither passes and 130 is
            // returned.
            if( floats != null && ! floats.isEmpty() )
            {
                FlowBlockView last = (FlowBlockView) floats.get(floats.size() - 1);
                int bottom = top + (last.getBoxHeight());
                
                if( bottom > size && bottom < defaultY )
                {
                    return bottom;
                }
                
                bottom = top + maxHeight;
                
                if( bottom > size && bottom < defaultY )
                {
                    return bottom;
                }
            }
            
            return defaultY;
        }
        
        /*
         * Adds a new float to this band and sets
         * the x-position and y-position
         */
        public void addFloat(FlowBlockView ft)
        {
            if( floats == null )
            {
                floats = new ArrayList();
            }
            
            int floatBoxY;
            
            if( left )
            {
                // Fixed-side floats start at the document's left offset at the band top.
                floatBoxY = document.getLeftOffset(top);
                totalHeight = floatBoxY + ft.getBoxY();
            }
            else
            {
                // Others are right-aligned: containerWidth minus the right offset minus getBoxY,
                // for example 500 - 20 - 150 = 330.
                floatBoxY = containerWidth - document.getRightOffset(top) 
                            - ft.getBoxY();
            
                totalHeight += ft.getBoxY();
            }
            
            // Every float in a band gets the band's top as its vertical offset.
            ft.setOffset(floatBoxY, top);
            
            // Keeps the band end at top plus the tallest float.
            maxHeight = Math.max( maxHeight, ft.getBoxHeight() );
            minTop = Math.min( minTop, floatBoxY );
            // Appended in arrival order, which getFloatEdges, getFreeEdge and getFirstFloatEnd
            // rely on.
            floats.add(ft);
        }
        
        /*
         * Paint all floats contained in this band
         */
        public void paint(int x, int y, Rectangle clip, Graphics g)
        {
            if( floats == null )
            {
                return;
            }

            Iterator floatIter = floats.iterator();
            
            while( floatIter.hasNext() )
            {
                FlowBlockView view = (FlowBlockView) floatIter.next();
                view.paint(x, y, clip, g);
            }
        }
        
        /*
         * Gets the end of the first float
         * contained in the band
         */
        public int getFirstFloatEnd()
        {
            // An empty band contributes 0 to getFloatHeight.
            if( floats == null || floats.isEmpty() )
            {
                return 0;
            }
            
            FlowBlockView view = (FlowBlockView) floats.get(0);

            return view.getTotalHeight() + view.getBoxY();
        }
        
        public int getMaxHeight()
        {
            return maxHeight;
        }

        public int getTotalHeight()
        {
            return totalHeight;
        }

        public int getTop()
        {
            return top;
        }

        /**
         * Identity comparison, so only the exact block instance matches.
         */
        public boolean isOwnedBy(Block block)
        {
            return (block == this.block);
        }
    }
}
