package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

import org.wellarel.html.doc.CaptionContent;
import org.wellarel.html.doc.Content;
import org.wellarel.html.util.LayoutContext;
import org.wellarel.pd4ml.pdf.PD4Device;

/**
 * Represents a float that is placed at the bottom of a page.
 */
public class FootnoteBox extends Block
{
    /**
     * The element represented by this class
     */
    public Content content = null;
    
    /**
     * Incase the footnotebox is caption, return true
     */
    public boolean isCaption(){
        return content instanceof CaptionContent;
    }
    
    /**
     * Indicate whether footnote space has already been allocated for this box.
     */
    private boolean placed = false;
    public FootnoteBox(Block parent){
        this.parent = parent;
    }
    
    
    public String toString(){
        return (isCaption() ? "FootnoteCaption " : "Footnote ")
                    + getNumber() + ", page: " + pageNumber;
    }
    
    

    /**
     * Gets the original number of this block or empty string
     * if the block is a caption or has no content.
     */
    public String getNumber(){
        // "" for a caption or without content. "?" when content has no "nr" attribute.
        return isCaption() ? "" : (content != null ? content.getAttribute("nr", "?", false) : "");
    }
    
    /**
     * Gets the original index of this block, an empty string
     * if the block is a caption or "-1" if it has no content.
     */
    public String getIndex(){
        // A missing "index" attribute gives "?". Without content the result is "-1", not "".
        return isCaption() ? "" : (content != null ? content.getAttribute("index", "?", false) : "-1");
    }
    
    /**
     * Clears both flags so the next paint pass tries to allocate footnote space again.
     */
    public void reset(){
        placed = false;
        deferred = false;
    }

    private boolean deferred = false;
    public boolean isDeferred(){
        return deferred;
    }

    
    /**
     * Layouts this footnote block.
     */
    public void layout(Content content, LayoutContext context, int width){
        this.content = content;
        content.layout(context, width);
    }
    
    public void paintBackground(int x, Rectangle clip, Graphics g){
    }
    
    public void paint(int x, int y, Rectangle clip, Graphics g){

        if (content == null)
            return;
        // Allocation happens once per reset, only while generating PDF outside the footnote pass,
        // and only after probe succeeds. g must then be a PD4Device, or the cast throws.
        if (content.getContext().isPdfGeneration() && !content.getContext().isFootnoteGeneration() && !placed
                && ((PD4Device)g).probe(y + content.getOffsetY(), getHeight())) {
            PD4Device pd4Device = (PD4Device)g;

            // A refused allocation is retried on later paints with deferred true. pageNumber then
            // follows the current page.
            if (!pd4Device.allocateFoonoteSpace(y + content.getOffsetY(), getHeight(), isCaption(), deferred)){
                deferred = true;
                pageNumber = pd4Device.getCurrentPageNumber();
            } else {
                // Success records the page before the current one and stops further allocation
                // until reset.
                pageNumber = pd4Device.getCurrentPageNumber() - 1;
                placed = true;
                deferred = false;
            }
        }
            
        // Content is drawn only during the footnote pass. The PDF pass above only reserves space.
        if(content.getContext().isFootnoteGeneration()){
            content.paint(x, y, clip, g);
        }

    }

    public int getHeight(){
        return content != null ? content.getHeight() : 0;
    }
    
    public int getTopOffset(){
        return content != null ? content.getTopOffset() : 0;
    }
    
    public int getEnd(int y){
        if( content != null ){
            // Without content the result is 0, not y.
            return y + content.getBodyHeight() + content.getHeight();
        }
        return 0;
    }
    
    public int getEndWithoutFooter(int y){
        if( content != null){
            return y + content.getBodyHeight();
        }
        return 0;
    }
    
    public int getOffset(){
        return -1;
    }

    /**
     * The page number on which this block
     * is rendered finally.
     */
    public int pageNumber = -1;
    
    /**
     * Gets the page number on which this block
     * is rendered finally.
     */
    public int getPageNumber(){
        return pageNumber;
    }

    /**
     * Sets the document page number on which
     * this block is rendered finally, unless it is already set.
     */ 
    public void setPageNumber(int num){
        // Only the first assignment sticks; -1 means unset. paint writes pageNumber directly and
        // bypasses this check.
        if( pageNumber < 0 )
        {
        pageNumber = num;
    }
}
}
