/*
 * The page fields change in two places: pageBreak moves the page top to the given y, counts up the
 * page number and frees all footnote room, and allocateFoonoteSpace adds to that room.
 * fitsTheCurrentPage subtracts the reserved room, but probe does not. shiftOrigin and translate
 * both move the wrapped Graphics2D, while pageBreak leaves it where it is.
 */
package org.wellarel.pd4ml.pdf;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.ImageObserver;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.List;

import org.wellarel.font.IDirectFontPainter;

/**
 * Plain stand-in for the converter's PDF output device. Every drawing call goes to the Graphics2D
 * it is given. Pages are modelled as bands of the user-space height along one y axis: the current
 * page starts at getCurrentOffset(), and room reserved for footnotes is taken from its bottom.
 * Annotations, links, destinations and bookmarks are kept in public lists in call order.
 */
public class PD4Device extends Graphics implements PdfGraphics {
    private final Graphics2D g;
    private final int userSpaceHeight;
    private int currentOffset = 0;
    private int pageNumber = 1;
    private int footnoteSpace = 0;

    /** Each entry is {Rectangle, text}. */
    public final List<Object[]> annotations = new ArrayList<>();
    /** Each entry is {Rectangle, href, base, target}. */
    public final List<Object[]> hyperlinks = new ArrayList<>();
    /** Each entry is {Integer y, name}. */
    public final List<Object[]> destinations = new ArrayList<>();
    /** Each entry is {Integer y, anchor, title}. */
    public final List<Object[]> bookmarks = new ArrayList<>();

    public PD4Device(Graphics2D g, int userSpaceHeight) {
        this.g = g;
        this.userSpaceHeight = userSpaceHeight;
    }

    public void pageBreak(int y) {
        currentOffset = y;
        pageNumber++;
        footnoteSpace = 0;
    }

    public void shiftOrigin(int dy) {
        g.translate(0, dy);
    }

    public int getUserSpaceHeight() {
        return userSpaceHeight;
    }

    public boolean fitsTheCurrentPage(int y, int height) {
        return y + height <= currentOffset + userSpaceHeight - footnoteSpace;
    }

    /**
     * Whether y lies on the current page.
     */
    public boolean probe(int y, int height) {
        return y >= currentOffset && y < currentOffset + userSpaceHeight;
    }

    /**
     * Reserves height at the bottom of the current page for a footnote whose call stands at y,
     * when the content down to y and all the reserved room still fit on the page. A deferred
     * footnote's call stands on an earlier page, so only the room counts.
     */
    public boolean allocateFoonoteSpace(int y, int height, boolean caption, boolean deferred) {
        int above = deferred ? 0 : y - currentOffset;
        if (above + footnoteSpace + height > userSpaceHeight) {
            return false;
        }
        footnoteSpace += height;
        return true;
    }

    public int getCurrentOffset() {
        return currentOffset;
    }

    public int getCurrentPageNumber() {
        return pageNumber;
    }

    public void unsetClipRect() {
        g.setClip(null);
    }

    public void setFont(IDirectFontPainter font) {
        g.setFont(font.getFont());
    }

    public void addAnnotation(Rectangle bounds, String text) {
        annotations.add(new Object[] { bounds, text });
    }

    public void addHyperlink(Rectangle bounds, String href, String base, String target) {
        hyperlinks.add(new Object[] { bounds, href, base, target });
    }

    public void addDestination(int y, String name) {
        destinations.add(new Object[] { y, name });
    }

    public void addBookmark(int y, String anchor, String title) {
        bookmarks.add(new Object[] { y, anchor, title });
    }

    public Graphics create() {
        return g.create();
    }

    public void translate(int x, int y) {
        g.translate(x, y);
    }

    public Color getColor() {
        return g.getColor();
    }

    public void setColor(Color c) {
        g.setColor(c);
    }

    public void setPaintMode() {
        g.setPaintMode();
    }

    public void setXORMode(Color c) {
        g.setXORMode(c);
    }

    public Font getFont() {
        return g.getFont();
    }

    public void setFont(Font font) {
        g.setFont(font);
    }

    public FontMetrics getFontMetrics(Font f) {
        return g.getFontMetrics(f);
    }

    public Rectangle getClipBounds() {
        return g.getClipBounds();
    }

    public void clipRect(int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
    }

    public void setClip(int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public Shape getClip() {
        return g.getClip();
    }

    public void setClip(Shape clip) {
        g.setClip(clip);
    }

    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        g.copyArea(x, y, width, height, dx, dy);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void fillRect(int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public void clearRect(int x, int y, int width, int height) {
        g.clearRect(x, y, width, height);
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void drawOval(int x, int y, int width, int height) {
        g.drawOval(x, y, width, height);
    }

    public void fillOval(int x, int y, int width, int height) {
        g.fillOval(x, y, width, height);
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        g.drawPolyline(xPoints, yPoints, nPoints);
    }

    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        g.drawPolygon(xPoints, yPoints, nPoints);
    }

    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        g.fillPolygon(xPoints, yPoints, nPoints);
    }

    public void drawString(String str, int x, int y) {
        g.drawString(str, x, y);
    }

    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        g.drawString(iterator, x, y);
    }

    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        return g.drawImage(img, x, y, observer);
    }

    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        return g.drawImage(img, x, y, width, height, observer);
    }

    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        return g.drawImage(img, x, y, bgcolor, observer);
    }

    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        return g.drawImage(img, x, y, width, height, bgcolor, observer);
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            ImageObserver observer) {
        return g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            Color bgcolor, ImageObserver observer) {
        return g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
    }

    public void dispose() {
        g.dispose();
    }
}
