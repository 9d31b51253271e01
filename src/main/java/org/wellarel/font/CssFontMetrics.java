/*
 * Measures text for CSS layout after choosing a font from a list of names. Widths come from one of
 * three sources, in this order of precedence: fixed per-character width tables in em units scaled
 * by the font size, a TrueType object's widths in thousandths of an em, or AWT metrics. The first
 * constructor handles generic families and picks a width table from the family prefix and style.
 * The second searches the requested fonts, then fallback lists, for a face that can display a
 * given text, and marks bold or italic as synthetic when only a lighter face is found. Ascent,
 * descent, leading and max advance always come from AWT.
 */
package org.wellarel.font;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.text.CharacterIterator;
import java.util.Arrays;

import org.wellarel.html.doc.IdSelector;

/**
 * Font metrics based on built-in width tables, TrueType widths or AWT metrics.
 */

public class CssFontMetrics extends FontMetrics implements IDirectFontPainter {
    /**
     * Point size that scales table and TrueType widths; for example, 0.6 em at size 10 gives 6.
     */
    private float fontSize;
    private String fontName;
    private int style;
    private boolean syntheticItalic;
    private boolean syntheticBold;
    private FontMetrics awtMetrics;
    /**
     * Only stored and returned here; nothing in this class reads it for measuring.
     */
    private CssFontMetrics parent;
    /**
     * Set only by the second constructor, and only when its bold argument is true; when set and no
     * width table exists, it takes precedence over AWT widths.
     */
    private TrueType trueType;
    /**
     * These three lists are chosen by fallbackFonts from the resolved family of the first
     * requested name and are returned as shared arrays, not copies.
     */
    private static String[] timesFonts = new String[] {"Times New Roman", "MS Mincho", "MingLiU", "SimSun", "Mangal", "David", "Batang", "Lucida Sans Regular", "MS Gothic", "Gulim", "GulimChe" };
    private static String[] helveticaFonts = new String[] {"Arial", "MS Gothic", "Yu Gothic", "MingLiU", "SimSun", "Mangal", "David", "Gulim", "Lucida Sans Regular", "MS Mincho", "Batang", "GulimChe" };
    private static String[] courierFonts = new String[] {"Courier New", "MS Gothic", "MingLiU", "MingLiU-ExtB", "MingLiU_HKSCS", "MingLiU_HKSCS-ExtB", "SimSun", "Mangal", "David", "GulimChe", "Lucida Sans Regular", "MS Mincho", "Batang", "Gulim" };

    /**
     * When true, breakText gives every character 0.6 em; measureWidth and measureChar check it
     * only after a width table exists.
     */
    private boolean monospaced = false;
    /**
     * Em-unit widths for char codes 0 to 255; stays null on every path except the generic one in
     * initFont, which is what sends measuring to TrueType or AWT.
     */
    private double[] glyphWidths;
    
    public CssFontMetrics(final String[] fontNames, final int style, final int size, final boolean generic) {
    	// FontMetrics gets null because initFont assigns the inherited font field itself.
    	super(null);
    	initFont(fontNames, style, size, generic);
    }
    
    /**
     * With generic false it looks for an installed face; with generic true it maps the names to a
     * built-in width table. Either way it finishes by setting awtMetrics, fontSize and style.
     */
    private void initFont(String[] fontNames, final int style, final int size, final boolean generic) {
        String name = null;
        if(!generic) {
        	boolean ok = false;
        	for (int i = 0; fontNames != null && i < fontNames.length; i++) {
        		font = new Font(fontNames[i], style, size);
        		// A created Font whose family differs from the requested name shows the name did
        		// not resolve to that installed face, so the loop moves on to the next name.
        		if(font.getFamily().equalsIgnoreCase(fontNames[i])) {
        			ok = true;
        			name = fontNames[i];
        			break;
        		}
        	}
        	if(!ok) {
        		// A null list becomes one null entry so that the Times New Roman default below
        		// applies.
        		if(fontNames == null) {
        			fontNames = new String[1];
        		}
        		if(fontNames[0] == null) {
        			name = "Times New Roman";
        		} else {
        			// resolveFamily may return null, and the same default then applies.
        			name = FontRegistry.resolveFamily(fontNames[0]);
        			if(name == null) {
        				name = "Times New Roman";
        			}
        		}
        		font = new Font(name, style, size);
        	}
       	
        	fontName = name;
    	} else {
	    	// The first name beginning with a known generic prefix is kept; if none matches, the
	    	// loop leaves the last name, lowercased, in fontName.
	    	for(int i = 0; i < fontNames.length; i++) {
	    		fontName = fontNames[i].toLowerCase();
	    		if(fontName.startsWith("times") || fontName.startsWith("tms")
	    				|| fontName.startsWith("courier") || fontName.startsWith("helv")
	    				|| fontName.startsWith("arial") || fontName.startsWith("serif")
	    				|| fontName.startsWith("sansserif") || fontName.startsWith("monospace")) {
	    			break;
	    		}
	    	}
	    	if(fontName == null) {
	    		fontName = FontRegistry.resolveFamily(fontNames[0]);
	    	} else {
	    		fontName = FontRegistry.resolveFamily(fontName);
	    	}
	    	if(fontName == null) {
	    		fontName = "Times New Roman";
	    	}
	    	// The lowercased resolved name decides the table; for example, "Times New Roman" with
	    	// Font.BOLD selects SERIF_BOLD, and any unknown style value falls back to the plain
	    	// table.
	    	name = fontName.toLowerCase(); // normalise
	    	if(name.startsWith("times")
	    			|| name.startsWith("tms")
	    			|| name.startsWith("serif")) {
	    		switch(style) {
	        		case Font.BOLD:
	        			glyphWidths = GlyphWidths.SERIF_BOLD;
	        			break;
	    			case Font.ITALIC:
	    				glyphWidths = GlyphWidths.SERIF_ITALIC;
	    				break;
	    			case Font.BOLD | Font.ITALIC:
	    				glyphWidths = GlyphWidths.SERIF_BOLD_ITALIC;
	    				break;
	        		case Font.PLAIN:
	    			default:
	    				glyphWidths = GlyphWidths.SERIF_PLAIN;
	    				break;
	    		}
	    	} else if(name.startsWith("courier")
	    			|| name.startsWith("monospace"))
	    	{
	    		
	    		monospaced = true;
	    		// Every code gets 0.6 em, so "abc" at size 12 measures 3 × 0.6 × 12 = 21.6.
	    		glyphWidths = new double[256];
	    		for(int i = 0; i < 256; i++) {
	    			glyphWidths[i] = 0.6;
	    		}
	    	} else {
	    		
	    		switch(style) {
	    		case Font.BOLD:
	    			glyphWidths = GlyphWidths.SANS_BOLD;
	    			break;
					case Font.ITALIC:
						glyphWidths = GlyphWidths.SANS_ITALIC;
						break;
					case Font.BOLD | Font.ITALIC:
						glyphWidths = GlyphWidths.SANS_BOLD_ITALIC;
						break;
	    		case Font.PLAIN:
				default:
					glyphWidths = GlyphWidths.SANS_PLAIN;
					break;
	    		}
	    	}
        	font = new Font(name, style, size);
    	}
        awtMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
        fontSize = size;
        this.style = style;
    }

    /**
     * The search runs in this order: requested names in the requested style, the fallback list in
     * that style, then for non-plain styles the requested names and the fallback list in plain
     * style. A candidate is accepted when it can display all of the text or when its TrueType is a
     * decorative font.
     */
    public CssFontMetrics(String[] fontNames, final int style, final int size, final String family, final boolean bold, final boolean italic, final String text) throws FileNotFoundException {
    	super(null);
    	boolean syntheticStyle = false;
    	boolean ok = false;
    	if(text != null) {
    		Font candidate = null;
        	// look for a requested font that can display the whole text
    		for(int i = 0; i < fontNames.length; i++) {
    			candidate = FontRegistry.findFont(family, new String[] {fontNames[i]}, style, size, bold, italic); 
    			if(candidate != null) {
    				int index = candidate.canDisplayUpTo(text);
    				// canDisplayUpTo returns -1 only when every character of the text is
    				// displayable.
    				if(index < 0) {
    					ok = true;
    					break;
    				} else {
    					// A decorative font is accepted even though it cannot display part of the
    					// text.
    					final TrueType tt = FontRegistry.getTrueType(candidate.getName().toLowerCase());
    					if(tt != null && tt.isDecoFont()) {
    						ok = true;
    						break;
    					}
    				}
    			}
    		}
    		if(!ok) {
    			// Unknown families give an empty list, so this loop then tries nothing.
    			String[] fallback = fallbackFonts(fontNames);
    			for(int i = 0; i < fallback.length; i++) {
        			candidate = FontRegistry.findFont(family, new String[] {fallback[i]}, style, size, bold, italic); 
        			if(candidate != null) {
        				int index = candidate.canDisplayUpTo(text);
        				if(index < 0) {
        					ok = true;
        					break;
        				} else {
        					final TrueType tt = FontRegistry.getTrueType(candidate.getName().toLowerCase());
        					if(tt != null && tt.isDecoFont()) {
        						ok = true;
        						break;
        					}
        				}
        			}
        		}

    		}
    		// The face found is plain, so syntheticStyle records that the requested style must be
    		// simulated.
    		if(!ok && style != Font.PLAIN) {
    			// try the plain style of the requested fonts and synthesize the style
    			for(int i = 0; i < fontNames.length; i++) {
        			candidate = FontRegistry.findFont(family, new String[] {fontNames[i]}, Font.PLAIN, size, bold, italic); 
        			if(candidate != null) {
        				int index = candidate.canDisplayUpTo(text);
        				if(index < 0) {
        					ok = true;
        					syntheticStyle = true;
        					break;
        				} else {
        					final TrueType tt = FontRegistry.getTrueType(candidate.getName().toLowerCase());
        					if(tt != null && tt.isDecoFont()) {
        						ok = true;
        						syntheticStyle = true;
        						break;
        					}
        				}
        			}
        		}
    		}
    		if(!ok && style != Font.PLAIN) {
    			// then try the plain style of the fallback fonts (if any)
    			String[] fallback = fallbackFonts(fontNames);
    			for(int i = 0; i < fallback.length; i++) {
        			candidate = FontRegistry.findFont(family, new String[] {fallback[i]}, Font.PLAIN, size, bold, italic); 
        			if(candidate != null) {
        				int index = candidate.canDisplayUpTo(text);
        				if(index < 0) {
        					ok = true;
        					syntheticStyle = true;
        					break;
        				} else {
        					final TrueType tt = FontRegistry.getTrueType(candidate.getName().toLowerCase());
        					if(tt != null && tt.isDecoFont()) {
        						ok = true;
        						syntheticStyle = true;
        						break;
        					}
        				}
        			}
        		}
    		}
    		if(ok) {
    			// candidate still holds the face that ended the loop with ok set, because each
    			// loop breaks right after accepting it.
    			font = candidate;
    			if(bold) {
    				trueType = FontRegistry.getTrueType(font.getName().toLowerCase());
    			}
    	        awtMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
    	        fontSize = size;
    	        fontName = font.getName();
    	        this.style = style;
    	        // glyphWidths stays null here, so measureWidth and measureChar use the TrueType or
    	        // AWT widths; this flag affects only breakText.
    	        monospaced = fontName.toLowerCase().startsWith("courier");
    	        // Maps the requested style to synthetic flags; for example, BOLD|ITALIC found only
    	        // as plain sets both.
    	        if(syntheticStyle) {
    	        	switch(style) {
    	        	case Font.ITALIC:
    	        		syntheticItalic = true;
    	        		break;
    	        	case Font.BOLD:
    	        		syntheticBold = true;
    	        		break;
    	        	case Font.BOLD | Font.ITALIC:
    	        		syntheticBold = true;
    	        		syntheticItalic = true;
    	        		break;
    	        	}
    	        }
    		} else {
    			// When nothing can display the text and italic is false, it falls back to
    			// initFont, with the bold argument used as the generic flag.
    			if(!italic) {
    				initFont(fontNames, style, size, bold);
    				ok = true;
    			}
    		}
    	}
    	// Reached when text is null, or when no candidate was found and italic was true.
    	if(!ok){
	        if(fontNames == null) {
	            fontNames = new String[1];
	        }
	        font = FontRegistry.findFont(family, fontNames, style, size, bold, italic);
	        // With no exact match it tries lighter faces. BOLD|ITALIC tries the BOLD face
	        // (synthetic italic), then the ITALIC face (synthetic bold), then the PLAIN face (both
	        // synthetic). A PLAIN request has no lighter face, so it goes straight to the
	        // exception.
	        if(font == null) {
	            switch(style) {
	                case Font.BOLD:
	                    font = FontRegistry.findFont(family, fontNames, Font.PLAIN, size, bold, italic);
	                    if(font != null) {
	                        syntheticBold = true;
	                        ok = true;
	                    }
	                    break;
	                case Font.ITALIC:
	                    font = FontRegistry.findFont(family, fontNames, Font.PLAIN, size, bold, italic);
	                    if(font != null) {
	                        syntheticItalic = true;
	                        ok = true;
	                    }
	                    break;
	                case Font.BOLD | Font.ITALIC:
	                    font = FontRegistry.findFont(family, fontNames, Font.BOLD, size, bold, italic);
	                    if(font != null) {
	                        syntheticItalic = true;
	                        ok = true;
	                    } else {
	                        font = FontRegistry.findFont(family, fontNames, Font.ITALIC, size, bold, italic);
	                        if(font != null) {
	                            syntheticBold = true;
	                            ok = true;
	                        } else {
	                            font = FontRegistry.findFont(family, fontNames, Font.PLAIN, size, bold, italic);
	                            if(font != null) {
	                                syntheticBold = true;
	                                syntheticItalic = true;
	                                ok = true;
	                            }
	                        }
	                    }
	                    break;
	            }
	            if(!ok) {
	                // Construction fails here instead of leaving font and awtMetrics unset.
	                throw new FileNotFoundException("font(s) " + Arrays.toString(fontNames) + " is not available as TTF for " + family);
	            }
	        }
	        if(bold) {
	            trueType = FontRegistry.getTrueType(font.getName().toLowerCase());
	        }
	        awtMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
	        fontSize = size;
	        fontName = font.getName();
	        this.style = style;
	        monospaced = fontName.toLowerCase().startsWith("courier");
    	}
   }
    
    public String toString() {
    	return font.getFontName();
    }
    
    /**
     * Resolves only the first name; for example, a name resolving to "Courier New" yields
     * courierFonts, and anything else yields an empty array.
     */
    private String[] fallbackFonts(String[] families) {
    	String family = FontRegistry.resolveFamily(families[0]);
    	if("Helvetica".equals(family)) {
    		return helveticaFonts;
    	} else if("Times New Roman".equals(family)) {
    		return timesFonts;
    	} else if("Courier New".equals(family)) {
    		return courierFonts;
    	}
    	return new String[0];
    }
    
    public int getAscent() {
        return awtMetrics.getAscent();
    }

    public int getDescent() {
        return awtMetrics.getDescent();
    }

    public int getLeading() {
        return awtMetrics.getLeading();
    }

    public int getMaxAdvance() {
        return awtMetrics.getMaxAdvance();
    }

    public int[] getWidths() {
        // Covers only codes 0 to 255, each rounded by charWidth.
        final int[] widths = new int[256];
        for(int i = 0; i < 256; i++) {
            widths[i] = charWidth((char) i);
        }
        return widths;
    }

    public int charWidth(char ch) {
        // Adding 0.5 and truncating rounds half up, so 6.6 becomes 7 and 6.4 becomes 6.
        return (int) (measureChar(ch) + 0.5);
    }

    public int stringWidth(String str) {
        return (int) (measureWidth(str) + 0.5);
    }

    public Rectangle2D getStringBounds(String str, Graphics context) {
        char[] chars = str.toCharArray();
        return getStringBounds(chars, 0, chars.length, context);
    }

    public Rectangle2D getStringBounds(String str, int beginIndex, int limit, Graphics context) {
        return getStringBounds(str.substring(beginIndex, limit), context);
    }

    public Rectangle2D getStringBounds(char[] chars, int beginIndex, int limit, Graphics context) {
        if (beginIndex < 0) {
            throw new IndexOutOfBoundsException("beginIndex: " + beginIndex);
        }
        if (limit > chars.length) {
            throw new IndexOutOfBoundsException("limit: " + limit);
        }
        if (beginIndex > limit) {
            throw new IndexOutOfBoundsException("range length: " + (limit - beginIndex));
        }
        String str = new String(chars, beginIndex, limit - beginIndex);
        // The box starts at the baseline, so y is minus the ascent; its width is the rounded
        // string width, and its height is FontMetrics.getHeight.
        return new Rectangle2D.Float(0, -getAscent(), stringWidth(str), getHeight());
    }

    public Rectangle2D getStringBounds(CharacterIterator ci, int beginIndex, int limit, Graphics context) {
        final int minIndex = ci.getBeginIndex();
        final int maxIndex = ci.getEndIndex();
        if (beginIndex < minIndex) {
            throw new IndexOutOfBoundsException("beginIndex: " + beginIndex);
        }
        if (limit > maxIndex) {
            throw new IndexOutOfBoundsException("limit: " + limit);
        }
        if (beginIndex > limit) {
            throw new IndexOutOfBoundsException("range length: " + (limit - beginIndex));
        }

        // Copies the range out of the iterator so the char-array overload can measure it; the
        // iterator is left positioned past limit.
        char[] chars = new char[limit - beginIndex];
        ci.setIndex(beginIndex);
        for (int i = 0; i < chars.length; i++) {
            chars[i] = ci.current();
            ci.next();
        }
        return getStringBounds(chars, 0, chars.length, context);
    }

    public Rectangle2D getMaxCharBounds(Graphics context) {
        // This is only approximative.
        return getStringBounds("M", context);
    }

    public double measureWidth(String text) {
    	if(text == null) {
    		return 0;
    	}
    	// Without a table, TrueType widths are per thousand em; for example, 1500 at size 10 gives
    	// 15.
    	if(glyphWidths == null) {
    		if(trueType != null) {
    			return (trueType.getWidth(text) / 1000d) * fontSize;
    		}
    		return awtMetrics.stringWidth(text);
    	}
    	if(monospaced) {
    		return text.length() * 0.6 * fontSize;
    	}
    	if(glyphWidths == null) {
    		return awtMetrics.stringWidth(text);
    	}

        double width = 0;
        final int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            // In table mode an em dash counts as a full em, and any other code above 255 counts as
            // 0.6 em.
            if(c == 8212) { // em dash
                width += 1.0;
            } else if(c > 255 || c < 0) {
                width += 0.6;
            } else {
                width += glyphWidths[c];
            }
        }
        return width * fontSize;
    }

    /**
     * Returns the longest prefix that fits in maxWidth, using the same width sources as
     * measureWidth except that monospaced is checked first. If a break between the overflowing
     * character and the one before it is not allowed, it cuts after the last whitespace seen
     * instead. If the first character alone overflows, or nothing overflows, the whole text is
     * returned.
     */
    public String breakText(String text, int maxWidth) {
        if(text == null) {
            return null;
        }
        final char[] chars = text.toCharArray();
        int guideIndex = -1;
        double width = 0;
        int index;
        for (index = 0; index < chars.length; index++) {
        	if(monospaced) {
        		width += 0.6 * fontSize;
        	} else if(glyphWidths == null) {
        		if(trueType != null) {
        			width += (trueType.getWidth("" + chars[index]) / 1000d) * fontSize;
        		} else {
        			width += awtMetrics.charWidth(chars[index]);
        		}
        	} else if(chars[index] > 255 || chars[index] < 0) {
                width += 0.6 * fontSize;
        	} else {
        		width += glyphWidths[chars[index]] * fontSize;
        	}
    		// The truncated running width plus one is tested. For example, monospaced at size 10
    		// with maxWidth 20 gives 7, 13 and 19 for three characters, then 25 for the fourth, so
    		// "abcd..." yields "abc".
    		if(((int) width) + 1 > maxWidth) {
    			if(index > 0) {
	    			if(!IdSelector.isBreakAllowed(chars[index - 1], chars[index])) {
	    				if(guideIndex >= 0) {
	    					// The cut keeps the whitespace itself at the end of the returned
	    					// prefix.
	    					return new String(chars, 0, guideIndex + 1);
	    				}
	    			}
	    			return new String(chars, 0, index);
    			}
    			return text;
    		}
    		// The position is recorded only after the overflow test, so whitespace at the overflow
    		// point is never used as a break.
    		if(Character.isWhitespace(chars[index])) {
    			guideIndex = index;
    		}
        }
        // no (further) break necessary
        return text;
    }

    /**
     * Unlike measureWidth, an em dash gets no special case here: with a table it is above 255 and
     * measures 0.6 em.
     */
    public double measureChar(char c) {
    	if(glyphWidths == null) {
    		if(trueType != null) {
    			return (trueType.getWidth("" + c) / 1000d) * fontSize;
    		}
    		return awtMetrics.stringWidth("" + c);
    	} else if(c > 255 || c < 0) {
    		return 0.6 * fontSize;
    	} else {
	    	if(monospaced) {
	    		return 0.6 * fontSize;
	    	}
	    	if(glyphWidths == null) {
	    		return awtMetrics.stringWidth("" + c);
	    	}
	    	return glyphWidths[c] * fontSize;
    	}
    }

	public String getFontName() {
		return fontName;
	}
	
	public float getFontSize() {
		return fontSize;
	}
	
	public int getStyle() {
		return style;
	}
	
	public TrueType getTrueType() {
		return trueType;
	}
	
	public CssFontMetrics getParent() {
		return parent;
	}
	
	public void setParent(final CssFontMetrics parent) {
		this.parent = parent;
	}

	public boolean canDisplay(final String text) {
		// Without TrueType the text is encoded as Windows-1252; a '?' byte where the text has no
		// '?' at that index counts as an unmappable character.
		if(trueType == null) {
			try {
				byte[] bs = text.getBytes("WINDOWS-1252");
				for(int i = 0; i < bs.length; i++) {
					if(bs[i] == '?') {
						if(text.charAt(i) != '?') {
							return false;
						}
					}
				}
				return true;
			} catch(UnsupportedEncodingException e) {
				return false;
			}
		} else {
			// With a TrueType object it defers to AWT display coverage of the chosen font.
			return getFont().canDisplayUpTo(text) < 0;
		}
	}
	
	public TrueType getEmbeddedFont() {
		return trueType;
	}

	public boolean isBold() {
		// Reports only synthetic bold, so a real bold face selected directly returns false;
		// isItalic behaves the same way.
		return isSyntheticBold();
	}

	public boolean isItalic() {
		return isSyntheticItalic();
	}

	public float getSize() {
		return getFontSize();
	}

	public boolean isSyntheticBold() {
		return syntheticBold;
	}

	public boolean isSyntheticItalic() {
		return syntheticItalic;
	}

	/**
	 * Returns null when no TrueType object was loaded.
	 */
	public String decode(final String encoded) {
		if(trueType != null) {
			return trueType.decodeUTF32(encoded);
		}
		return null;
	}
}
