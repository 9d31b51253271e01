/*
 * Builds and paints one line of inline content. Callers append text runs, boxes, images, inline
 * objects, text objects and leaders through the add methods. Each add charges the item's width
 * against availableWidth, grows usedWidth, raises ascent, descent and the line's vertical extent,
 * then stores the item in an ordered list, putting right-to-left items at the front. Geometry is
 * swapped relative to the field names: the height field holds the horizontal extent and the width
 * field holds the vertical extent, so getHeight() reports the used width and getWidth() the line
 * height. paintLine later walks the list from an aligned start x, drawing text word by word when
 * text-align is justify and the justified flag is clear, and sends links, destinations, bookmarks
 * and tooltips to a PD4Device; paintFloats walks the same list only to place FloatBox items. Flag
 * bits packed into one short carry flow state between these calls, and paintLine itself changes
 * availableWidth and usedWidth on its first call.
 */
package org.wellarel.html.doc.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.wellarel.font.IDirectFontPainter;
import org.wellarel.html.doc.AdjacentSiblingSelector;
import org.wellarel.html.doc.Box;
import org.wellarel.html.doc.BlockBox;
import org.wellarel.html.doc.ChildSelector;
import org.wellarel.html.doc.DocumentContext;
import org.wellarel.html.doc.FloatBox;
import org.wellarel.html.doc.IdSelector;
import org.wellarel.html.doc.IdSelector.Run;
import org.wellarel.html.doc.Image;
import org.wellarel.html.doc.InlineObject;
import org.wellarel.html.doc.Leader;
import org.wellarel.pd4ml.pdf.PD4Device;

/**
 * <p>Line box of text - e.g. one line in a paragraph of text.</p>
 * 
 * <p>Represents a line of text, and handles white space and alignment.</p>
 * 
 */
public final class LineBox extends Block {

    /**
     * Horizontal room still free. addInline may drive it negative, the box, image and object
     * adders clamp it at 0, and addBlockBreak sets it to 0; paintLine uses what remains for right,
     * center and justify alignment.
     */
    private int availableWidth;

    /**
     * Sum of the widths placed so far; setHeight is fed this value, so getHeight() reports it as
     * the line's horizontal extent.
     */
    private int usedWidth = 0;

    /**
     * Width the line started with, reduced by text indent and by setMaxWidth. addInline lets an
     * overflowing run onto a line whose maxWidth is 0, and justified painting puts the last word
     * flush against startX + maxWidth.
     */
    private int maxWidth = 0;

    /**
     * Placed items in paint order, created by the first add. Null means nothing was added, and
     * every reader in this class checks for that first.
     */
    private List items;

    /**
     * Largest height above the baseline among placed items; paintLine draws text at y + ascent and
     * aligns images, boxes and objects against it.
     */
    private int ascent = 0;

    /**
     * Largest depth below the baseline; most adders raise the vertical extent to at least ascent +
     * descent.
     */
    private int descent = 0;

    /**
     * text-align read at construction, defaulting to right for right-to-left contexts and left
     * otherwise; compared ignoring case against right, center and justify.
     */
    private String textAlign;

    /**
     * Bit flags: 0 inline flow, 1 no-wrap, 2 justified, 3 at line start, 4 float pending, 5 break
     * pending, 6 trailing space given back by paintLine. The initial 0x03 sets inline flow and
     * no-wrap; the constructor then replaces the no-wrap bit from its argument.
     */
    private short flags = 0x03;

    /**
     * Horizontal offset of the line, stored as a short by setBounds; addInline moves it right by
     * the text indent for left-to-right sets.
     */
    private short left = 0;

    /**
     * Vertical position of the line, added to the top passed into paintLine and paintFloats.
     */
    private int top = 0;

    /**
     * Holds the horizontal extent: setBounds stores its width argument here and setHeight is fed
     * usedWidth, both cast to short.
     */
    private short height = 0;

    /**
     * Holds the vertical extent of the line: setBounds stores its height argument here, and the
     * adders raise it to fit ascent and descent.
     */
    private int width = 0;

    /**
     * A negative width is clamped to 0, so availableWidth, maxWidth and the horizontal extent
     * start equal. The line starts with zero vertical extent. Inline flow stays set from the
     * initial flags, and only the no-wrap bit comes from the argument.
     */
    public LineBox(
        DocumentContext context,
        Block parent,
        int top,
        int left,
        int width,
        boolean noWrap) {

        int w = Math.max(0, width);
        setBounds(left, top, w, 0);
        this.parent = parent;
        this.availableWidth = w;
        this.maxWidth = w;
        setNoWrap(noWrap);

        String dir = "left";
        if (context.isRtl()) {
            dir = "right";
        }
        textAlign = context.getProperty("text-align", dir);
    }

    /**
     * Changes the width limit while keeping the room already used: availableWidth moves by the
     * same amount as maxWidth. Example: maxWidth 300, availableWidth 120 and a new width of 250
     * give a diff of 50 and an availableWidth of 70. The horizontal extent is set to the new width
     * as well.
     */
    public void setMaxWidth(int width) {
        setHeight(width);
        int diff = maxWidth - width;
        availableWidth -= diff;
        maxWidth = width;
    }

    public int getAvailableWidth() {
        return availableWidth;
    }

    /**
     * Charges the last run's pending space to the line: usedWidth grows and availableWidth shrinks
     * by its width. An empty line, a line ending in a non-run item and a run with no pending space
     * are left unchanged.
     */
    public void trimTrailingSpace() {
        if (items == null || items.isEmpty()) {
            return;
        }

        Object last = items.get(items.size() - 1);
        if (!(last instanceof Run)) {
            return;
        }

        Run r = (Run) last;
        if (r.hasPendingSpace()) {
            int w = r.getPendingSpaceWidth();
            usedWidth += w;
            availableWidth -= w;
        }
    }

    /**
     * Add an inline run to the line.
     * @param pos current run position
     * @param set the inline element supplying the run
     * @param force true if we are forcing content on
     * @param removeSpace passed on when the run is created
     * @return position following the last entry in the Run
     */
    public int addInline(
        int pos,
        IdSelector set,
        boolean force,
        boolean removeSpace) {

        // Once the line is over its limit, only a forced add goes ahead; otherwise pos is returned
        // unchanged to show that no input was consumed.
        if (availableWidth < 0 && !force) {
            return pos;
        }

        // Text indent applies once per line. It needs an empty line (inline flow set), the
        // line-start flag, bit 5 still clear, and an indent that is non-zero and smaller than the
        // free room. Setting bit 5 afterwards stops a later call from indenting again.
        if (!isBreakPending() 
            && isInlineFlow() 
            && isAtLineStart() 
            && set.getTextIndent() != 0
            && set.getTextIndent() < availableWidth) {
            // For right-to-left sets the offset is not moved, but the room is still taken away
            // below.
            if (!set.isRtl()) {
                    left += set.getTextIndent(); 
            }
            availableWidth -= set.getTextIndent();
            maxWidth -= set.getTextIndent();
            setBreakPending(true);
        }
        
        // The run is measured against the free room, or against the constant 31767 when forced;
        // the current flow and no-wrap bits are passed along to createRun.
        Run r =
            set.createRun(
                pos,
                force ? 31767 : availableWidth,
                isInlineFlow(),
                isNoWrap(),
                false,
                removeSpace);

        // An empty run without a break places nothing, but its end position is returned so the
        // caller moves past the input it covered.
        if (r.isEmpty() && !r.hasBreak()) {
            return r.getEndPosition();
        }

        // While the line is still empty and at line start, a run that can wrap is skipped: its end
        // position is returned, but the run is not stored and nothing is charged.
        if (isAtLineStart() 
            && isInlineFlow() && r.canWrap()) {
            return r.getEndPosition();
        }

        // At line start, a wrappable run wider than the free room is skipped the same way.
        if (isAtLineStart()
            && r.getWidth() > availableWidth 
            && r.canWrap()) { 

            return r.getEndPosition();
        }

        String s = r.getText();
        int w = r.getWidth();

        int placedWidth = w;

        // For justify text while the justified flag is clear, the run is re-measured word by word
        // so the width charged matches how paintLine draws it. Each space-separated word counts
        // with one space width; a leading space is added, and the last space is removed when the
        // text does not end in one. Example: "ab cd" with words of 10 and 12 and a space of 3
        // gives 13 + 15 - 3 = 25.
        if (!isJustified() && "justify".equalsIgnoreCase(textAlign)) {
            StringTokenizer st1 = new StringTokenizer(s, " ");
            int cumulativeWidth = 0;
            int spaceX = r.getSpaceWidth();

            if (s.startsWith(" ")) {
                cumulativeWidth += spaceX;
            }

            while (st1.hasMoreTokens()) {
                String tWord = st1.nextToken();
                cumulativeWidth += (r.getStringWidth(tWord) + spaceX);
            }
            if (!s.endsWith(" ")) {
                cumulativeWidth -= spaceX;
            }
            // The clamp stops the final subtraction from leaving a negative width when there are
            // no words.
            placedWidth = Math.max(0, cumulativeWidth);
        }

        // If the re-measured width overflows but the run's own width fits, the own width is
        // charged instead, so the re-measure never pushes a fitting run off the line.
        if (placedWidth > availableWidth && w <= availableWidth) {
            placedWidth = w;
        }

        // A run behind others on the line that does not fit is not stored, and nothing is charged;
        // the caller sees pos unchanged. The first run of a line is kept even when it overflows.
        if (placedWidth > availableWidth && maxWidth > 0
            && (items != null)) {
                return pos;            
        }

        // From here on the run is placed. Clearing inline flow marks the line as holding content,
        // which turns off the text indent and the line-start skips for later runs.
        setInlineFlow(false);
        // ul is 1 when decoration bit 0 (underline) is set; it adds one pixel below the text for
        // the underline.
        int ul = (r.getDecoration() & 1) > 0 ? 1 : 0;

        // A run with visible text that is taller than the current vertical extent, counting a
        // positive vertical shift, raises that extent; whitespace-only runs do not.
        if (r.getHeight() + Math.max(0, r.getVerticalShift()) > getWidth()
            && !"".equals(s.trim())) {
            setWidth(r.getHeight() + ul + Math.max(0, r.getVerticalShift()));
        }

        // Descent is the part of the run below its ascent, plus the underline pixel.
        descent =
            Math.max(
                descent,
                r.getHeight() + ul - r.getAscent());
        // Ascent grows only from runs with visible text. The one exception is a whitespace-only
        // run whose end position is 0, which can set ascent while it is still 0.
        if ((ascent < r.getAscent() && !"".equals(s.trim()))
            || (ascent == 0 && "".equals(s.trim()) && r.getEndPosition() == 0)) {

            ascent = r.getAscent();
        }

        // The vertical extent is raised to ascent + descent only when that sum is more than 4
        // above it. Example: an extent of 14 stays at 14 for a sum of 18, but becomes 19 for a sum
        // of 19.
        if (ascent + descent > getWidth() + 4) {
            setWidth(ascent + descent);
        }

        // A no-wrap line holding only whitespace gets a vertical extent of 1, so its height is not
        // zero.
        if (isNoWrap() && getWidth() == 0 && "".equals(s.trim())) {
            setWidth(1);
        }

        // The horizontal extent follows usedWidth upward but is never lowered here.
        usedWidth += placedWidth;
        if (getHeight() < usedWidth) {
            setHeight(usedWidth);
        }
        availableWidth -= placedWidth;

        if (items == null) {
            items = new ArrayList();
        }

        // Finds the first trailing run. New left-to-right runs are inserted before it, so trailing
        // runs stay at the end of the line; if there is none, index equals the list size and the
        // run is appended.
        int index = 0;
        for (; index < items.size(); index++) {
            Object obj = items.get(index);
            if (obj instanceof Run && ((Run) obj).isTrailing()) {
                break;
            }
        }

        // Right-to-left runs always go to the front, so reading the list forward meets them in
        // reverse order of addition.
        if (set.isRtl()) {
            items.add(0, r);
        } else {
            items.add(index, r);
        }

        return r.getEndPosition();
    }

    /**
     * Add a box to the line.
     * @param box to be added
     * @param force true if we are forcing content on
     * @return true on success
     */
    public boolean addBox(Box box, boolean force) {
        // A box that does not fit is refused unless forced, but only once the line holds content;
        // the first item of a line is always taken.
        if (!isInlineFlow() && !force && box.getWidth() > availableWidth) {
            return false;
        }
        setInlineFlow(false);

        // Where the baseline comes from depends on the type: BlockBox and ChildSelector report
        // one, AdjacentSiblingSelector uses its full height, and any other box keeps -1.
        int baseline = -1;
        if (box instanceof BlockBox) {
            baseline = ((BlockBox) box).getBaseline();
        }

        if (box instanceof ChildSelector) {
            baseline = ((ChildSelector) box).getBaseline();
        }

        if (box instanceof AdjacentSiblingSelector) {
            baseline = ((AdjacentSiblingSelector) box).getHeight();
        }

        // A baseline strictly inside the box splits it into ascent and descent; otherwise the
        // whole box sits above the baseline. An AdjacentSiblingSelector, whose baseline equals its
        // height, therefore always takes the second branch. Example: height 30 with baseline 20
        // gives an ascent of at least 20 and a descent of at least 10.
        if (baseline > 0 && baseline < box.getHeight()) {
            if (ascent < baseline) {
                ascent = baseline;
            }
            descent = Math.max(descent, box.getHeight() - baseline);
            if (ascent + descent > getWidth()) {
                setWidth(ascent + descent);
            }
        } else {
            // In this branch the vertical extent is raised only when the ascent grows and the box
            // is taller than the current extent.
            if (ascent < box.getHeight()) {
                ascent = box.getHeight();
                if (box.getHeight() > getWidth()) {
                    setWidth(box.getHeight() + descent);
                }
            }
        }

        usedWidth += box.getWidth();
        if (getHeight() < usedWidth) {
            setHeight(usedWidth);
        }
        availableWidth -= box.getWidth();
        // Unlike addInline, free room never goes below 0 here, so a forced overflow leaves 0.
        availableWidth = Math.max(0, availableWidth);

        if (items == null) {
            items = new ArrayList();
        }

        // Right-to-left boxes go to the front of the list and all others to the end, as with runs.
        if (box.isRtl()) {
            items.add(0, box);
        } else {
            items.add(box);
        }

        return true;
    }

    /**
     * Add an image to the line.
     * @param img to be added
     * @param force true if we are forcing content on
     * @param floatReserve space to keep free when the line does not wrap
     * @return true on success
     */
    public boolean addImage(Image img, boolean force, int floatReserve) {
        // Same fit rule as addBox: the first item of a line is always accepted.
        if (!isInlineFlow() && !force && img.getWidth() > availableWidth) {
            return false;
        }

        // On a no-wrap line, floatReserve pixels are held back from the free room, even when the
        // line is still empty.
        if (isNoWrap()
            && !force && img.getWidth() > availableWidth - floatReserve) {
            return false;
        }

        setInlineFlow(false);

        // vertical-align defaults to bottom. top only raises the vertical extent and leaves ascent
        // alone, which matches paintLine drawing top images at the line's top y.
        String valign = img.getProperty("vertical-align", "bottom");
        if (valign != null) {
            if (valign.equalsIgnoreCase("top")) {

                if (img.getHeight() > getWidth()) {
                    setWidth(img.getHeight());
                }
            } else if (valign.equalsIgnoreCase("middle")) {
                // middle puts half the height above the baseline and half below. Example: a height
                // of 21 gives at least 10 above, and a descent of at least 11 when the extent
                // grows.
                if (ascent < img.getHeight() / 2) {
                    ascent = img.getHeight() / 2;
                }

                if (ascent + img.getHeight() / 2 > getWidth()) {
                    setWidth(ascent + img.getHeight() / 2);
                    descent = Math.max(descent, img.getHeight() / 2 + 1);
                }

            } else {
                // Any other value, bottom included, puts the image fully above the baseline.
                if (ascent < img.getHeight()) {
                    ascent = img.getHeight();
                    if (img.getHeight() > getWidth()) {
                        setWidth(img.getHeight() + descent);
                    }
                }
            }
        }

        usedWidth += img.getWidth();
        if (getHeight() < usedWidth) {
            setHeight(usedWidth);
        }
        // Free room is clamped at 0, as in addBox.
        availableWidth -= img.getWidth();
        availableWidth = Math.max(0, availableWidth);

        if (items == null) {
            items = new ArrayList();
        }

        // Right-to-left images go to the front of the list.
        if (img.isRtl()) {
            items.add(0, img);
        } else {
            items.add(img);
        }

        return true;
    }

    /**
     * Add an inline object to the line.
     * @param io to be added
     * @param force true if we are forcing content on
     * @param floatReserve space to keep free when the line does not wrap
     * @return true on success
     */
    public boolean addInlineObject(
        InlineObject io,
        boolean force,
        int floatReserve) {

        // Uses the same fit, no-wrap reserve and vertical-align rules as addImage, applied to an
        // InlineObject.
        if (!isInlineFlow() && !force && io.getWidth() > availableWidth) {
            return false;
        }

        if (isNoWrap()
            && !force && io.getWidth() > availableWidth - floatReserve) {
            return false;
        }

        setInlineFlow(false);

        String valign = io.getProperty("vertical-align", "bottom");
        if (valign != null) {
            if (valign.equalsIgnoreCase("top")) {

                if (io.getHeight() > getWidth()) {
                    setWidth(io.getHeight());
                }
            } else if (valign.equalsIgnoreCase("middle")) {
                if (ascent < io.getHeight() / 2) {
                    ascent = io.getHeight() / 2;
                }

                if (ascent + io.getHeight() / 2 > getWidth()) {
                    setWidth(ascent + io.getHeight() / 2);
                    descent = Math.max(descent, io.getHeight() / 2 + 1);
                }

            } else {
                if (ascent < io.getHeight()) {
                    ascent = io.getHeight();
                    if (io.getHeight() > getWidth()) {
                        setWidth(io.getHeight() + descent);
                    }
                }
            }
        }

        usedWidth += io.getWidth();
        if (getHeight() < usedWidth) {
            setHeight(usedWidth);
        }
        availableWidth -= io.getWidth();
        availableWidth = Math.max(0, availableWidth);

        if (items == null) {
            items = new ArrayList();
        }

        // Right-to-left objects go to the front of the list.
        if (io.isRtl()) {
            items.add(0, io);
        } else {
            items.add(io);
        }

        return true;
    }

    /**
     * Places a DocumentContext as an inline text object, with the same fit and reserve rules as
     * addImage. Its alignment defaults to text-bottom and uses the object's own text-top and
     * text-bottom ascents instead of its full height.
     */
    public boolean addTextObject(
        DocumentContext tob,
        boolean force,
        int floatReserve) {

        if (!isInlineFlow() && !force && tob.getWidth() > availableWidth) {
            return false;
        }

        if (isNoWrap()
            && !force && tob.getWidth() > availableWidth - floatReserve) {
            return false;
        }

        setInlineFlow(false);

        String valign = tob.getProperty("vertical-align", "text-bottom");
        if (valign != null) {
            if (valign.equalsIgnoreCase("text-top")) {
                // text-top puts getTextTopAscent pixels above the baseline and the rest of the
                // height, plus one, below it.
                descent = Math.max(descent, tob.getHeight() - tob.getTextTopAscent() + 1);
                ascent = Math.max(ascent, tob.getTextTopAscent());
                if (descent + ascent > getWidth()) {
                    setWidth(descent + ascent);
                }

            } else if (valign.equalsIgnoreCase("middle")) {

                // middle splits the height in half, with the extra pixel going below the baseline.
                descent = Math.max(descent, tob.getHeight() / 2 + 1);
                ascent = Math.max(ascent, tob.getHeight() / 2);
                if (descent + ascent > getWidth()) {
                    setWidth(descent + ascent);
                }

            } else {
                // Any other value aligns on the text-bottom ascent in the same way as text-top
                // does.
                descent =
                    Math.max(descent, tob.getHeight() - tob.getTextBottomAscent() + 1);
                ascent = Math.max(ascent, tob.getTextBottomAscent());
                if (descent + ascent > getWidth()) {
                    setWidth(descent + ascent);
                }
            }

        }

        usedWidth += tob.getWidth();
        if (getHeight() < usedWidth) {
            setHeight(usedWidth);
        }
        availableWidth -= tob.getWidth();
        availableWidth = Math.max(0, availableWidth);

        if (items == null) {
            items = new ArrayList();
        }

        // Right-to-left text objects go to the front of the list.
        if (tob.isRtl()) {
            items.add(0, tob);
        } else {
            items.add(tob);
        }

        return true;
    }

    public boolean addBlockBreak(Leader leader, boolean b) {
        // Makes no fit check and always returns true. Setting availableWidth to 0 below leaves no
        // room for anything after the leader.
        setInlineFlow(false);

        int a = leader.getAscent();
        // Descent is the part of the leader below its ascent.
        descent = Math.max(descent, leader.getHeight() - a);

        if (ascent < a) {
            ascent = a;
        }

        if (ascent + descent > getWidth()) {
            setWidth(ascent + descent);
        }

        usedWidth += leader.getWidth();
        if (getHeight() < usedWidth) {
            setHeight(usedWidth);
        }
        availableWidth = 0;

        if (items == null) {
            items = new ArrayList();
        }

        // The leader is always appended at the end, whatever its direction.
        items.add(leader);
        return true;
    }

    /**
     * True for a null or empty list, or a list holding only runs whose text is entirely whitespace
     * by Character.isWhitespace; any non-run item makes it false.
     */
    public boolean isWhitespaceOnly() {
        if (items == null || items.isEmpty()) {
            return true;
        }

        Iterator it = items.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (!(obj instanceof Run)) {
                return false;
            }
            String text = ((Run) obj).getText();
            char[] ca = text.toCharArray();
            for (int i = 0; i < ca.length; i++) {
                if (!Character.isWhitespace(ca[i])) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Gives back the last run's trailing space unless that run is preformatted. usedWidth and the
     * horizontal extent shrink by that width.
     */
    public void trimLastRun() {

        if (items == null || items.isEmpty()) {
            return;
        }

        Object last = items.get(items.size() - 1);
        if (!(last instanceof Run)) {
            return;
        }

        Run r = (Run) last;

        if (r.isPreformatted()) {
            return;
        }

        int width = r.getTrailingSpaceWidth();
        usedWidth -= width;
        setHeight(usedWidth);
        
        // The width goes back into availableWidth only when it is not negative, so a line that is
        // already over its limit stays negative.
        if (availableWidth >= 0) {
            availableWidth += width;
        }
    }

    /**
     * Adds the line's top and its vertical extent to x; example: top 40 and extent 16 turn 100
     * into 156.
     */
    public int adjustX(int x) {
        return x + getTopOffset() + getWidth();
    }

    public int offsetX(int left) {
        return left + getTopOffset();
    }

    public int getUsedWidth() {
        return usedWidth;
    }

    /**
     * Returns the vertical extent kept in the width field, not usedWidth.
     */
    public int getContentWidth() {
        return getWidth();
    }

    public int getTopOffset() {
        return getTop();
    }

    /**
     * Debug text: the bounds, then the left offset when it is positive, then each run's text and
     * each image's src in brackets; other item types are not listed.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(boundsString());

        if (getLeft() > 0) {
            sb.append("<- ").append(getLeft()).append(" ->");
        }

        if (items == null) {
            return sb.toString();
        }

        Iterator itr = items.iterator();
        while (itr.hasNext()) {
            Object obj = itr.next();
            if (obj instanceof Run) {
                sb.append('[').append(((Run) obj).getText()).append(']');
            }
            if (obj instanceof Image) {
                sb.append("[img src=").append(((Image) obj)
                    .getProperty("src", null)).append(']');
            }
        }
        return sb.toString();
    }

    public void paintLine(
        int left,
        int top,
        Rectangle paintArea,
        Graphics g) {

        // An empty line draws nothing and leaves its widths untouched.
        if (items == null) {
            return;
        }

        boolean justified = "justify".equalsIgnoreCase(textAlign);
        boolean lastRunRtl = false;

        // Painting changes the line's state. On the first call, the last run's trailing space width
        // is credited back to availableWidth and removed from usedWidth, so the alignment offsets
        // below include it; bit 6 keeps later calls from crediting it again.
        if (!items.isEmpty()) {
            Object last = items.get(items.size() - 1);
            if (last instanceof Run) {
                Run r = (Run) last;
                int width = (flags & (1 << 6)) > 0 ? 0 : r.getTrailingSpaceWidth();
                flags |= (1 << 6);
                lastRunRtl = r.getSelector().isRtl();
                availableWidth += width;
                usedWidth -= width;
                setHeight(usedWidth);
            }
        }

        // Text baselines are drawn at y + ascent, measured from this start point.
        int startX = left + getLeft();
        int startY = top + getTop();
        int x = startX;
        int y = startY;

        // Right alignment moves the start right by the free room. A justify line with the
        // justified flag set whose last run is right-to-left is moved right as well.
        if ("right".equalsIgnoreCase(textAlign) || 
            justified && lastRunRtl && isJustified()) {
            x += Math.max(0, availableWidth);
        }

        if ("center".equalsIgnoreCase(textAlign)) {
            // Center alignment shifts by half the free room, and the result is clamped so x is not
            // negative.
            x = Math.max(0, x + (Math.max(0, availableWidth) / 2));
        }

        // When justifying, free room is spread over the gaps between words. Every gap gets
        // paddingBasic, and the first paddingSpare gaps get one pixel more. Example: 10 free
        // pixels over 3 gaps give 3 + 1, 3 and 3.
        int paddingBasic = 0;
        int paddingSpare = 0;
        int availSpace = 0;

        // Gaps are counted from the runs' space counts, minus one for a trailing space on the last
        // run and one for a leading space on the first run, when those runs are not preformatted.
        int numSpaces = 0;
        if (!isJustified()
            && availableWidth >= 0 && justified) {

            Iterator itr = items.iterator();
            Object lastItem = null;
            while (itr.hasNext()) {
                lastItem = itr.next();
                if (lastItem instanceof Run) {
                    numSpaces += ((Run) lastItem).getSpaceCount();
                }
            }
            if ((lastItem instanceof Run) && !((Run) lastItem).isPreformatted()
                && ((Run) lastItem).getText().endsWith(" ")) {
                numSpaces--;
            }

            if (!items.isEmpty()
                && items.get(0) instanceof Run) {
                Run firstRun = (Run) items.get(0);
                if (!firstRun.isPreformatted()
                    && firstRun.getText().startsWith(" ")) {
                    numSpaces--;
                }
            }

            // With one gap or none, no padding is added and words keep their natural spacing.
            if (numSpaces > 1) {
                if (availableWidth < 0) {
                    paddingBasic = 0;
                } else {
                    paddingBasic = availableWidth / numSpaces;
                    paddingSpare = availableWidth % numSpaces;
                }
                availSpace = availableWidth;
            }
        }

        Color origColor = g.getColor();
        // spaceDeltaX and spaceDeltaY hold the previous item's offset; each is undone before the
        // next item, so every item's delta applies to that item alone.
        int spaceDeltaX = 0;
        int spaceDeltaY = 0;
        int background = -1; //Extend left to include backgrounds 
        int ul = 0; //Underline, strike-through, etc.
        // x where the current decoration began, so a decoration that spans several justified runs
        // is drawn as one line from there.
        int ulStart = -1;

        Iterator itr = items.iterator();
        while (itr.hasNext()) {

            Object obj = itr.next();

            x -= spaceDeltaX;
            y -= spaceDeltaY;
            spaceDeltaX = spaceDeltaY = 0;

            if (obj instanceof Run) {
                Run r = (Run) obj;
                IdSelector set = r.getSelector();

                spaceDeltaX = set.getDeltaX();
                spaceDeltaY = set.getDeltaY();

                x += spaceDeltaX;
                y += spaceDeltaY;

                Color col = r.getColor();

                Color bg = r.getBackground();
                // Whole-run backgrounds are filled here only outside word-by-word justification;
                // that path fills the background word by word further down.
                if (bg != null && (!justified || isJustified())) {
                    g.setColor(bg);
                    g.fillRect(
                        x,
                        y + ascent - r.getAscent(),
                        r.getWidth(),
                        r.getHeight());
                }

                // The first decorated run, or a change of decoration value, restarts ulStart at x;
                // an undecorated run resets it to -1.
                int previousUl = ul;
                ul = r.getDecoration();
                if (ul > 0 && ulStart < 0) {
                    ulStart = x;
                }
                if (ul < 1) {
                    ulStart = -1;
                } else {
                    if (ul != previousUl) {
                        ulStart = x;
                    }
                }

                // The title becomes an annotation over the run's box. The cast requires g to be a
                // PD4Device whenever tooltips are on, even outside PDF generation.
                if (r.getSettings().isGenerateTooltips()) {
                    String tooltip = set.getProperty("title", null, true);

                    if (tooltip != null) {
                        Rectangle bounds = new Rectangle(x, y + ascent - r.getAscent(),
                            r.getWidth(), r.getHeight());
                        ((PD4Device) g).addAnnotation(bounds, tooltip);
                    }
                }

                // PDF-only metadata. The run's box becomes a hyperlink whose target text is its
                // title, or the href when there is no title. The name, chapter and anchor become
                // destinations at the run's top y.
                if (r.getSettings().isPdfGeneration()) {
                    if (!r.getSettings().isDisableHyperlinks()) {
                        String href = set.getHref();
    
                        if (href != null) {
                            String target = set.getTitle();
                            if (target == null) {
                                target = href;
                            }
    
                            Rectangle bounds =
                                new Rectangle(
                                    x,
                                    (y + ascent - r.getAscent()),
                                    r.getWidth(),
                                    r.getHeight());
    
                            ((PD4Device) g).addHyperlink(bounds, href, r.getSettings().getBase(), target);
                        }
                    }
                    
                    String name = set.getName();
                    if (name != null) {
                        ((PD4Device) g).addDestination(
                            (y + ascent - r.getAscent()),
                            name);
                    }
    
                    // With bookmark structure on, a chapter missing on the set is taken from its
                    // parent.
                    if (r.getSettings().hasBookmarkStructure()) {
                        String chapter = set.getChapter();
                        if (chapter == null) {
                            chapter = set.getParent().getChapter();
                        }
    
                        if (chapter != null) {
                            ((PD4Device) g).addDestination((y + ascent - r.getAscent()), chapter);
                        }
                    }
    
                    String anchor = set.getAnchor();
    
                    if (anchor != null) {
                        ((PD4Device) g).addDestination((y + ascent - r.getAscent()), anchor);
    
                        // Bookmarks made from anchors are labeled with the title, or with the
                        // run's text when there is no title.
                        if (r.getSettings().isGenerateBookmarksFromAnchors()) {
                            String bookmarkName = set.getTitle();
                            if (bookmarkName == null) {
                                bookmarkName = r.getText();
                            }
                            ((PD4Device) g).addBookmark((y + ascent - r.getAscent()), anchor, bookmarkName);
                        }
    
                    }
                }

                // PDF output hands the direct font painter to the device. Other graphics get an
                // AWT font: the painter's own font when it has an embedded font, otherwise the
                // run's font with bold and italic added from the painter's flags.
                if (r.getSettings().isPdfGeneration()) {
                    IDirectFontPainter dfp = r.getFontPainter();
                    ((PD4Device) g).setFont(dfp);
                } else {
                    IDirectFontPainter f = r.getFontPainter();
                    if (f.getEmbeddedFont() == null) {
                        Font rFont = r.getFont();
                        int style = rFont.getStyle();
    
                        if (r.getFontPainter().isBold()) {
                            style |= Font.BOLD;
                        }
    
                        if (r.getFontPainter().isItalic()) {
                            style |= Font.ITALIC;
                        }
    
                        g.setFont(rFont.deriveFont(style));
                    } else {
                        g.setFont(f.getFont());
                    }
                }

                // Each space-separated word is drawn on its own so padding can be put into every
                // gap. totalWidth repeats addInline's word-by-word measure, and pixelsNeeded is
                // how far it exceeds the run's own width; one pixel of that excess is taken back
                // at each gap until it is used up.
                if (justified && !isJustified()) {
                    String s = r.getText();

                    StringTokenizer st1 = new StringTokenizer(s, " ");
                    int totalWidth = 0;
                    int spaceX = r.getSpaceWidth();

                    if (s.startsWith(" ")) {
                        totalWidth += spaceX;
                    }

                    while (st1.hasMoreTokens()) {
                        String tWord = st1.nextToken();
                        totalWidth += (r.getStringWidth(tWord) + spaceX);
                    }
                    if (!s.endsWith(" ")) {
                        totalWidth -= spaceX;
                    }

                    totalWidth = Math.max(0, totalWidth);

                    int pixelsNeeded = 0;
                    if (r.getWidth() < totalWidth) {
                        pixelsNeeded = totalWidth - r.getWidth();
                    }

                    // A leading space is drawn as one space width plus one gap's padding before
                    // the first word, and it uses up one spare pixel.
                    if (s.startsWith(" ")) {
                        if (availSpace > 0) {
                            availSpace -= (paddingBasic + (paddingSpare > 0 ? 1
                                : 0));
                        }
                        x += r.getSpaceWidth() + paddingBasic + (paddingSpare > 0 ? 1
                            : 0);
                        paddingSpare--;
                        paddingSpare = Math.max(0, paddingSpare);
                    }

                    StringTokenizer tokenizer2 = new StringTokenizer(s, " ");
                    while (tokenizer2.hasMoreTokens()) {
                        String curWord = tokenizer2.nextToken();

                        int w = r.getStringWidth(curWord);

                        // The line's last word, when there are gaps, is placed flush against
                        // startX + maxWidth, so the right edge lines up whatever rounding happened
                        // before.
                        if (!itr.hasNext()
                            && !tokenizer2.hasMoreTokens() && numSpaces > 0) {
                            x = startX + maxWidth - w;
                        }

                        // background marks where the previous word's fill ended, so this fill also
                        // covers the gap before this word; a word without a background resets it
                        // to -1.
                        if (bg != null) {
                            if (background < 0) background = x;
                            Color color2 = g.getColor();
                            g.setColor(bg);
                            g.fillRect(
                                background,
                                y + ascent - r.getAscent(),
                                x - background + w,
                                r.getHeight());
                            g.setColor(color2);
                            background = x + w;
                        } else {
                            background = -1;
                        }
                        g.setColor(col);
                        g.drawString(curWord, x, y + ascent + r.getVerticalShift());

                        x += w;

                        // A gap follows every word except the last word of text that does not end
                        // in a space.
                        if (tokenizer2.hasMoreTokens()
                            || s.endsWith(" ")) {
                            if (availSpace > 0) {
                                availSpace -= (paddingBasic + (paddingSpare > 0
                                    ? 1
                                    : 0));
                            }
                            x +=
                                r.getSpaceWidth()
                                    + paddingBasic
                                    + (paddingSpare > 0 ? 1 : 0)
                                    - (pixelsNeeded > 0 ? 1 : 0);
                            pixelsNeeded--;

                            paddingSpare--;
                            paddingSpare = Math.max(0, paddingSpare);
                        }
                    }

                    // bit 1: underline
                    if ((ul & 1) > 0) {
                        // The underline sits 2 pixels below the baseline and runs from ulStart to
                        // the current x, spanning every run that shares the decoration.
                        int uly = y + ascent + r.getVerticalShift() + 2;
                        g.drawLine(ulStart, uly, x, uly);
                    }
                    // bit 2: line through the middle
                    if ((ul & 2) > 0) {
                        // Example: a font size of 12 puts the line-through 4 pixels above the
                        // baseline.
                        int ovl = y + ascent + r.getVerticalShift()
                            - ((int)r.getFontPainter().getSize() / 3)
                            ;
                        g.drawLine(ulStart, ovl, x, ovl);
                    }
                    // bit 4: overline
                    if ((ul & 4) > 0) {
                        // Example: a font size of 12 puts the overline 10 + 1 = 11 pixels above the
                        // baseline.
                        int ovl = y + ascent + r.getVerticalShift()
                            - ((int)r.getFontPainter().getSize() * 5 / 6)
                            - 1;
                        g.drawLine(ulStart, ovl, x, ovl);
                    }

                } else {
                    // Outside justification the run is drawn as one string, and each decoration
                    // covers only this run's width.
                    g.setColor(col);
                    g.drawString(
                        r.getText(),
                        x,
                        y + ascent + r.getVerticalShift());
                    background = -1;

                    if ((ul & 1) > 0) {
                        int uly = y + ascent + r.getVerticalShift() + 2;
                        g.drawLine(x, uly, x + r.getWidth(), uly);
                    }
                    if ((ul & 2) > 0) {
                        int ovl = y + ascent + r.getVerticalShift()
                            - ((int)r.getFontPainter().getSize() / 3)
                            ;
                        g.drawLine(x, ovl, x + r.getWidth(), ovl);
                    }
                    if ((ul & 4) > 0) {
                        int ovl = y + ascent + r.getVerticalShift()
                            - ((int)r.getFontPainter().getSize() * 5 / 6)
                            - 1;
                        g.drawLine(x, ovl, x + r.getWidth(), ovl);
                    }

                    x += r.getWidth();
                }

            } else if (obj instanceof Leader) {
                // A leader fills from the current x plus its delta up to startX plus the line's
                // horizontal extent. The break below ends painting, so no item after a leader is
                // drawn.
                Leader ld = (Leader) obj;

                int deltaX = ld.getDeltaX();
                int deltaY = ld.getDeltaY();

                int endX = x + deltaX;
                int endY = y + deltaY;

                int distance = getHeight() + startX;
                int diff = distance - endX;

                // A blank leader draws nothing.
                if (ld.isBlank()) {
                    endX = distance;
                } else {
                    Color col = ld.getBackground();
                    if (col != null) {
                        g.setColor(col);
                        g.fillRect(
                            endX,
                            endY + ascent - ld.getAscent(),
                            diff,
                            ld.getHeight());
                    }
                    g.setColor(ld.getColor());

                    if (ld.getSettings().isPdfGeneration()) {
                        IDirectFontPainter dfp = ld.getFontPainter();
                        ((PD4Device) g).setFont(dfp);
                    } else {
                        Font rFont = ld.getFont();
                        // Unlike runs, the leader's style starts from plain, takes bold and italic
                        // only from its painter, and has no embedded-font case.
                        int style = 0;
    
                        if (ld.getFontPainter().isBold()) {
                            style |= Font.BOLD;
                        }
    
                        if (ld.getFontPainter().isItalic()) {
                            style |= Font.ITALIC;
                        }
    
                        g.setFont(rFont.deriveFont(style));
                    }

                    // fill the remaining space with dots, right to left
                    int tokenCount = diff / ld.getDotWidth();
                    // Example: diff 25 with a dot width of 6 gives 4 dots, drawn leftward from the
                    // right end, which leaves 1 pixel uncovered at the start.
                    endX = distance;
                    for (int i = 0; i < tokenCount; i++) {
                        endX -= ld.getDotWidth();
                        g.drawString(" .", endX, endY + ascent);
                    }
                }
                break;
            } else if (obj instanceof Image) {
                // Images use the vertical-align they were placed with in addImage: top at the
                // line's top y, middle centered on the baseline, anything else resting on it.
                Image img = (Image) obj;

                spaceDeltaX = img.getDeltaX();
                spaceDeltaY = img.getDeltaY();

                x += spaceDeltaX;
                y += spaceDeltaY;

                String valign = img.getProperty("vertical-align", "bottom");
                int imgY;
                if (valign != null) {
                    if (valign.equalsIgnoreCase("top")) {
                        img.paint(x, y, paintArea, g);
                    } else if (valign.equalsIgnoreCase("middle")) {
                        imgY = y + ascent - img.getHeight() / 2;
                        img.paint(x, imgY, paintArea, g);
                    } else {
                        imgY = y + ascent - img.getHeight();
                        img.paint(x, imgY, paintArea, g);
                    }
                } else {
                    imgY = y + ascent - img.getHeight();
                    img.paint(x, imgY, paintArea, g);
                }

                x += img.getWidth();
            } else if (obj instanceof InlineObject) {
                // Inline objects follow the same vertical-align placement as images.
                InlineObject io = (InlineObject) obj;

                spaceDeltaX = io.getDeltaX();
                spaceDeltaY = io.getDeltaY();

                x += spaceDeltaX;
                y += spaceDeltaY;

                String valign = io.getProperty("vertical-align", "bottom");
                int ioY;
                if (valign != null) {
                    if (valign.equalsIgnoreCase("top")) {
                        io.paint(x, y, paintArea, g);
                    } else if (valign.equalsIgnoreCase("middle")) {
                        ioY = y + ascent - io.getHeight() / 2;
                        io.paint(x, ioY, paintArea, g);
                    } else {
                        ioY = y + ascent - io.getHeight();
                        io.paint(x, ioY, paintArea, g);
                    }
                } else {
                    ioY = y + ascent - io.getHeight();
                    io.paint(x, ioY, paintArea, g);
                }

                x += io.getWidth();
            } else if (obj instanceof DocumentContext) {
                // Text objects apply no delta. Their y is raised by getOffsetTop and aligned so
                // the chosen text ascent meets the line's baseline.
                DocumentContext tob = (DocumentContext) obj;

                String valign = tob.getProperty("vertical-align", "text-bottom");
                int tobY;
                if (valign != null) {
                    if (valign.equalsIgnoreCase("text-top")) {
                        tobY = (y - tob.getOffsetTop() + ascent - tob.getTextTopAscent());
                        tob.paint(x, tobY, paintArea, g);
                    } else if (valign.equalsIgnoreCase("middle")) {
                        tobY = (y - tob.getOffsetTop() + ascent - tob.getHeight() / 2);
                        tob.paint(x, tobY, paintArea, g);
                    } else {
                        tobY = (y - tob.getOffsetTop() + ascent - tob.getTextBottomAscent());
                        tob.paint(x, tobY, paintArea, g);
                    }
                } else {
                    tobY = (y - tob.getOffsetTop() + ascent - tob.getTextBottomAscent());
                    tob.paint(x, tobY, paintArea, g);
                }

                x += tob.getWidth();
            } else if (obj instanceof BlockBox) {
                // Baseline-aligned boxes put their own baseline on the line's baseline; every
                // other BlockBox rests its bottom on the baseline.
                BlockBox bb = (BlockBox) obj;

                spaceDeltaX = bb.getDeltaX();
                spaceDeltaY = bb.getDeltaY();

                x += spaceDeltaX;
                y += spaceDeltaY;

                if (bb.isBottomAligned()) {
                    bb.paint(
                        x,
                        y + ascent - bb.getHeight(),
                        paintArea,
                        g);
                
                    x += bb.getWidth();
                } else {
                
                    if (bb.isBaselineAligned()) {
                        int bbY = y + ascent - bb.getBaseline();
                        bb.paint(x, bbY, paintArea, g);
                    
                        x += bb.getWidth();
                    } else {
                        bb.paint(
                            x,
                            y + ascent - bb.getHeight(),
                            paintArea,
                            g);
                    
                        x += bb.getWidth();
                    }
                }
            } else if (obj instanceof ChildSelector) {
                // Painted with its baseline on the line's baseline and without a delta.
                ChildSelector b = (ChildSelector) obj;

                b.paint(x, y + ascent - b.getBaseline(), paintArea, g);

                x += b.getWidth();
            } else if (obj instanceof AdjacentSiblingSelector) {
                // Rests its bottom on the baseline after applying its own delta.
                AdjacentSiblingSelector b = (AdjacentSiblingSelector) obj;

                spaceDeltaX = b.getDeltaX();
                spaceDeltaY = b.getDeltaY();

                x += spaceDeltaX;
                y += spaceDeltaY;

                b.paint(
                    x,
                    y + ascent - b.getHeight(),
                    paintArea,
                    g);

                x += b.getWidth();

            } else if (obj instanceof FloatBox) {
                // Floats are also drawn here at the current x, resting on the baseline;
                // paintFloats draws FloatBox items separately at x 0.
                FloatBox b = (FloatBox) obj;

                b.paint(x, y + ascent - b.getHeight(), paintArea, g);
                x += b.getWidth();
            }
        }
        // Restores the caller's color; fonts set during painting are not restored.
        g.setColor(origColor);
    }

    /**
     * Paints the floated elements of this line, following the vertical
     * shifts of the items before them.
     * 
     * @param top vertical start position
     * @param paintArea paint area
     * @param g graphics to paint on
     */
    public void paintFloats(int top, Rectangle paintArea, Graphics g) {
        if (items == null) {
            return;
        }

        // floatY follows the same per-item vertical deltas as paintLine, undoing each one before
        // the next; leaders, text objects and child selectors add none.
        int floatY = top + getTop();

        int delta = 0;

        Iterator itr = items.iterator();
        while (itr.hasNext()) {

            Object obj = itr.next();
            floatY -= delta;
            delta = 0;

            if (obj instanceof Run) {
                Run run = (Run) obj;
                IdSelector s = run.getSelector();

                delta = s.getDeltaY();
                floatY += delta;
            } else if (obj instanceof Leader) {
                // do nothing
            } else if (obj instanceof Image) {
                Image img = (Image) obj;

                delta = img.getDeltaY();
                floatY += delta;
            } else if (obj instanceof InlineObject) {
                InlineObject io = (InlineObject) obj;

                delta = io.getDeltaY();
                floatY += delta;
            } else if (obj instanceof DocumentContext) {
                // do nothing
            } else if (obj instanceof BlockBox) {
                BlockBox bb = (BlockBox) obj;

                delta = bb.getDeltaY();
                floatY += delta;
            } else if (obj instanceof ChildSelector) {
                // do nothing
            } else if (obj instanceof AdjacentSiblingSelector) {
                AdjacentSiblingSelector b = (AdjacentSiblingSelector) obj;

                delta = b.getDeltaY();
                floatY += delta;

            } else if (obj instanceof FloatBox) {
                FloatBox b = (FloatBox) obj;
                // Floats are drawn at x 0 with their bottom on the baseline at floatY + ascent.
                b.paint(0, floatY + ascent - b.getHeight(), paintArea, g);
            }
        }
    }

    public int getAscent() {
        return ascent;
    }

    /**
     * Bit 0 is set while no item has been placed; every add method clears it.
     */
    public boolean isInlineFlow() {
        return (flags & (1 << 0)) > 0;
    }

    public void setInlineFlow(boolean flow) {
        if (flow) {
            flags |= (1 << 0);
        } else {
            flags &= ~(1 << 0);
        }
    }

    /**
     * Bit 1: no-wrap, set from the constructor; the image and object adders use it to apply
     * floatReserve.
     */
    public boolean isNoWrap() {
        return (flags & (1 << 1)) > 0;
    }

    public void setNoWrap(boolean noWrap) {
        if (noWrap) {
            flags |= (1 << 1);
        } else {
            flags &= ~(1 << 1);
        }
    }

    /**
     * Bit 2: while set, addInline charges plain run widths and paintLine skips word-by-word
     * justification even for justify text.
     */
    public boolean isJustified() {
        return (flags & (1 << 2)) > 0;
    }

    public void setJustified(boolean justified) {
        if (justified) {
            flags |= (1 << 2);
        } else {
            flags &= ~(1 << 2);
        }
    }

    /**
     * Bit 3: line start, which together with inline flow enables the text indent and the skips for
     * wrappable runs in addInline.
     */
    public boolean isAtLineStart() {
        return (flags & (1 << 3)) > 0;
    }

    public void setAtLineStart(boolean atLineStart) {
        if (atLineStart) {
            flags |= (1 << 3);
        } else {
            flags &= ~(1 << 3);
        }
    }

    public boolean isFloatPending() {
        return (flags & (1 << 4)) > 0;
    }

    public void setFloatPending(boolean floatPending) {
        if (floatPending) {
            flags |= (1 << 4);
        } else {
            flags &= ~(1 << 4);
        }
    }

    /**
     * Bit 5: set by addInline once the text indent has been applied, so the indent happens at most
     * once.
     */
    public boolean isBreakPending() {
        return (flags & (1 << 5)) > 0;
    }

    public void setBreakPending(boolean breakPending) {
        if (breakPending) {
            flags |= (1 << 5);
        } else {
            flags &= ~(1 << 5);
        }
    }

    /**
     * Stores the width argument in the height field and the height argument in the width field, so
     * getHeight() returns the horizontal extent and getWidth() the vertical one. left and the
     * horizontal extent are cast to short and wrap for values outside -32768 to 32767.
     */
    public void setBounds(int left, int top, int width, int height) {
        this.left = (short) left;
        this.top = top;
        this.height = (short) width;
        this.width = height;
    }

    public String boundsString() {
        // Prints left, top, horizontal extent and vertical extent, in that order.
        return "[" + left + "," + top + "," + height + "," + width + "]";
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        // Values outside the short range wrap, the same as in setBounds.
        this.height = (short) height;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }
}
