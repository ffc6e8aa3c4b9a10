/*
 * Lays text out in lines and pages for a box of given pixel size and draws one page at a time with
 * inline colour changes. setText copies the string, applyMarkers expands %k<n>% substitutions and
 * strips %c% and %c<n>% colour markers while recording where each colour starts, and init then
 * wraps words by font width, filling lineBounds with each line's inclusive character range and
 * pageFirstLine with each page's first line. setSize re-runs init on the already expanded text
 * whenever the box changes. drawPage reads only these tables, cuts each line at colour changes and
 * draws the pieces through MenuScreen.drawOutlinedText, centred vertically in the box.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPaginator {
	/**
	 * Text after marker expansion; %n% and %p% stay in it, and the line bounds step over them.
	 */
	public StringBuffer s;
	private String piece;
	private char c;
	private int textLen;
	private int w;
	private int h;
	public int linesPerPage;
	/**
	 * Line width in pixels, w minus 4; drawPage starts each line at x + 2.
	 */
	private int maxWidth;
	private int lineLength;
	/**
	 * Scratch shared by readNumber (token length from pos and the parsed number) and init (word
	 * length and word width in pixels).
	 */
	private int tokenLen, tokenValue;
	/**
	 * Scan cursor shared by applyMarkers, readNumber, init and endline.
	 */
	private int pos;
    
	private int pageCount;
	/**
	 * pageFirstLine[p] is the first global line index of page p; lineBounds holds a start and end character offset
	 * per line, so line L spans lineBounds[2L]..lineBounds[2L+1].
	 */
	private int[] pageFirstLine, lineBounds;
    
	private Font font;
    
	/**
	 * Lines on the page being built; totalLines counts lines of finished pages, and currPagePtr is
	 * the last pageFirstLine slot written.
	 */
	private int calcLines;
	public int totalLines;
	private int currPagePtr;
    
	private int defaultColor, currentColor;
	private String[] substitutions;
	private int[] markerColors;
	private int colorCount;
	/**
	 * Colour entry in effect while drawPage walks the lines.
	 */
	private int colorIndex;
	/**
	 * colors holds color values and colorOffsets the text offset where each takes effect; entry 0 is always the
	 * default color at offset 0.
	 */
	private int[] colors, colorOffsets;
    
	private int pieceX;
	private int spos;
	private int epos;
	private int pieceLen;
	private int boundIndex;

	public TextPaginator() {
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        
		// w and h start at 0, so this first call always lays out: maxWidth becomes 20 and
		// linesPerPage (22 + 2) / (font height + 2), e.g. 2 for a 10-pixel font.
		setSize(24, 22);
		defaultColor = 0x00ffffff;

		// colors selectable with %c<n>% markers
		markerColors = new int[2];
		markerColors[0] = 0x00ff0000;
		markerColors[1] = 0x00ff0000;
		resetColors();
	}

	public void setText(String str) {
		s = new StringBuffer(str);
		// Substitutions must be registered before this call, since markers are expanded only here;
		// colour offsets refer to the expanded text.
		applyMarkers();
		textLen = s.length();
		init();
	}

	/**
	 * Grows the table to pos+1 on demand, so indices may be set in any order; unset slots stay
	 * null and are skipped by applyMarkers.
	 */
	public void setSubstitution(int pos, String text) {
		if (substitutions == null) {
			substitutions = new String[pos + 1];
		} else {
			if (pos >= substitutions.length) {
				String[] tmp = new String[pos + 1];
				System.arraycopy(substitutions, 0, tmp, 0, substitutions.length);
				substitutions = tmp;
			}
		}
		substitutions[pos] = text;
	}

	/**
	 * Resets colors and colorOffsets back to their single default-color entry.
	 */
	private void resetColors() {
		colorCount = 1;
		colors = new int[5];
		colorOffsets = new int[5];
		for (int i = 4; i >= 0; --i) {
			if (i == 0) {
				colors[i] = defaultColor;
				colorOffsets[i] = 0;
			} else {
				colors[i] = -1;
				colorOffsets[i] = -1;
			}
		}
		colorIndex = 0;
	}

	// Replaces %k<n>% with substitution n and strips %c% / %c<n>% color markers,
	// remembering where each color starts.
	private void applyMarkers() {
		resetColors();
		pos = 0;
		while (this.pos < this.s.length()) {
			if (this.s.charAt(this.pos) == '%') {
				// Needs at least three characters after '%'. tokenLen starts at 2 to skip '%k' and
				// readNumber extends it over the digits, so 'a%k12%b' with entry 12 = 'X' deletes
				// '%k12%' and yields 'aXb'.
				if (this.pos < this.s.length() - 3 && this.s.charAt(this.pos + 1) == 'k') {
					this.tokenLen = 2;
					this.readNumber();
					if (substitutions != null && this.tokenValue >= 0 && this.tokenValue < substitutions.length && this.pos + this.tokenLen < this.s.length() && this.s.charAt(this.pos + this.tokenLen) == '%') {
						this.s.delete(this.pos, this.pos + this.tokenLen + 1);
						// pos is not advanced, so markers inside the inserted text are processed
						// as well.
						this.s.insert(this.pos, substitutions[this.tokenValue]);
					} else {
						this.pos++;
					}
				} else if (this.pos < this.s.length() - 2 && this.s.charAt(this.pos + 1) == 'c') {
					if (this.s.charAt(this.pos + 2) == '%') {
						// %c% returns to the default colour from the character after the marker,
						// which after the deletion sits at pos.
						this.addColorChange(this.defaultColor, this.pos);
						this.s.delete(this.pos, this.pos + 3);
					} else {
						this.tokenLen = 2;
						this.readNumber();
						if (this.tokenValue >= 0 && this.tokenValue < this.markerColors.length && this.pos + this.tokenLen < this.s.length() && this.s.charAt(this.pos + this.tokenLen) == '%') {
							// Edits only happen at or after pos, so offsets recorded earlier keep
							// pointing at the same text.
							this.addColorChange(this.markerColors[this.tokenValue], this.pos);
							this.s.delete(this.pos, this.pos + this.tokenLen + 1);
						} else {
							this.pos++;
						}   
					}
				} else {
					this.pos++;
				}
			} else {
				this.pos++;
			}   
		}
	}

	private void addColorChange(int color, int offset) {
		// Consecutive identical colours collapse into one entry; a change at the same offset as
		// the previous one is still added.
		if (colorCount > 0 && colors[colorCount - 1] == color) {
			return;
		}            
		// Both arrays grow together by five slots, new ones filled with -1, so colors and
		// colorOffsets keep the same length.
		if (colorCount == colors.length) {
			int[] oldColors = colors;
			colors = new int[oldColors.length + 5];
			for (int i = colors.length - 1; i >= 0; --i) {
				if (i >= oldColors.length) {
					colors[i] = -1;                    
				} else {
					colors[i] = oldColors[i];
				}   
			}
			int[] oldOffsets = colorOffsets;
			colorOffsets = new int[oldOffsets.length + 5];
			for (int i = colorOffsets.length - 1; i >= 0; --i) {
				if (i >= oldOffsets.length) {
					colorOffsets[i] = -1;                    
				} else {
					colorOffsets[i] = oldOffsets[i];
				}   
			}
		}
		colors[colorCount] = color;
		colorOffsets[colorCount] = offset;                                          
		++colorCount;
	}

	// Splits the text into lines and pages; %n% forces a line break, %p% a page break.
	private void init() {
		// Set when a %n% or %p% marker is consumed, so the word and space handling is skipped for
		// that step.
		boolean handled = false;
		// lineBounds gets two slots per character, enough even if every character ends a line, and two
		// more for the first start and the last end (empty text included).
		pageFirstLine = new int[textLen + 1];
		lineBounds = new int[(textLen + 1) << 1];

		pos = 0;
		tokenLen = 0;
		tokenValue = 0;
		lineLength = 0;
		calcLines = 0;
		totalLines = 0;
		currPagePtr = 0;
		this.boundIndex = 0;
		pageFirstLine[currPagePtr] = 0;
		lineBounds[this.boundIndex] = 0;
		pageCount = 0;
		while (pos < textLen) {
			c = s.charAt(pos);
			if (c == '%') {
				if (pos < textLen - 2 && s.charAt(pos + 1) == 'n') {
					// A marker in the last three characters is not a break and is laid out as
					// ordinary text.
					if (s.charAt(pos + 2) == '%' && pos != textLen - 3) {
						endline(1);
						pos += 3;
						handled = true;
					}
				} else if (pos < textLen - 2 && s.charAt(pos + 1) == 'p' && s.charAt(pos + 2) == '%' && pos != textLen - 3) {
					// %p% ends the current line on the character before the marker, starts the
					// next after it and closes the page even if it holds fewer than linesPerPage
					// lines; a marker at 10 gives end bound 9 and start bound 13.
					calcLines++;
					lineLength = 0;
					lineBounds[++this.boundIndex] = pos - 1;
					pos += 3;
					lineBounds[++this.boundIndex] = pos;
					pageCount++;
					totalLines += calcLines;
					pageFirstLine[++currPagePtr] = totalLines;
					calcLines = 0;
					handled = true;
				}
			}

			if (!handled) {
				if (c != ' ') {
					this.tokenLen = 1;
					tokenValue = font.charWidth(c);
					// A word runs up to the next space or '%', so a marker always starts a new
					// token.
					while (this.pos + this.tokenLen < textLen && s.charAt(this.pos + this.tokenLen) != ' ' && s.charAt(this.pos + this.tokenLen) != '%') {
						tokenValue += font.charWidth(s.charAt(this.pos + this.tokenLen));
						++this.tokenLen;
					}
					if (tokenValue > maxWidth) {
						// word wider than a line: break it character by character
						for (int k = 0; k < this.tokenLen; ++k) {
							c = s.charAt(pos);
							tokenValue = font.charWidth(c);
							// Characters are added while they fit; the one that would overflow
							// becomes the first of the next line.
							if (lineLength + tokenValue > maxWidth) {
								// The overflowing character starts the next line.
								--pos;
								endline(0);
								++pos;
								lineLength = tokenValue;
							} else {
								lineLength += tokenValue;
							}
							++pos;
						}
						continue;
					} else if (lineLength + tokenValue > maxWidth) {
						// The word does not fit on the current line, so the line is ended before
						// it and the word's width starts the new one.
						--pos;
						endline(0);
						pos += this.tokenLen;
						lineLength = tokenValue;
						continue;
					}
					pos += this.tokenLen;
					lineLength += tokenValue;
					continue;
				}
				// Spaces are measured one by one and may end a line themselves.
				lineLength += font.charWidth(c);
				if (lineLength >= maxWidth) {
					// If the space overflows, the line ends before it and pos lands back on the
					// space, so it is measured again as the first character of the next line; if
					// it fits exactly, the line ends on it.
					if (lineLength > maxWidth) {
						--pos;
					}
					endline(0);
				}
                    
				++pos;
				continue;
			}
			handled = false;
		}
		// Closes the last page if anything is pending; the + 1 counts the unfinished line, whose
		// end bound is the last character.
		if (calcLines != 0 || lineLength != 0) {
			pageCount++;
			totalLines += calcLines + 1;
			lineBounds[++this.boundIndex] = pos - 1;
			pageFirstLine[++currPagePtr] = totalLines;
		}
	}

	private void readNumber() {
		this.tokenValue = 0;
		// Parses the digits from pos + tokenLen on, leaving tokenLen just past the last digit;
		// with no digit there tokenValue is -1.
		if (this.pos + this.tokenLen < this.s.length() && Character.isDigit(this.s.charAt(this.pos + this.tokenLen))) {
			while (this.pos + this.tokenLen < this.s.length() && Character.isDigit(this.s.charAt(this.pos + this.tokenLen))) {
				this.tokenValue = (this.tokenValue * 10) + Character.digit(this.s.charAt(this.pos + this.tokenLen), 10);
				this.tokenLen++;
			}
		} else {
			this.tokenValue = -1;
		}
	}

	public void setSize(int w, int h) {
		// Unchanged sizes skip the re-layout.
		if (this.w == w && this.h == h) {
			return;
		}
		this.w = w;
		this.h = h;
		maxWidth = this.w - 4;
		// Each line takes the font height plus a 2-pixel gap; the + 2 on h lets the last line do
		// without its gap.
		linesPerPage = (this.h + 2) / (font.getHeight() + 2);
		if (s != null) {
			init();
		}
	}

	private void endline(int forcedBreak) {
		this.calcLines++;
		this.lineLength = 0;
		// For a wrap (0) the callers step pos back first, so the end bound is the last character
		// that fits and the next line starts right after it.
		this.lineBounds[++this.boundIndex] = pos - forcedBreak;
		// For a forced break (forcedBreak 1) the next line begins after the three-character %n% marker.
		this.lineBounds[++this.boundIndex] = pos + 1 + (forcedBreak << 1);
		// A box shorter than one line gives linesPerPage 0; the count never equals it, so pages
		// then close only at %p% or at the end of the text.
		if (this.calcLines == linesPerPage) {
			this.pageCount++;
			this.totalLines += this.calcLines;
			this.pageFirstLine[++this.currPagePtr] = this.totalLines;
			this.calcLines = 0;
		}
	}

	public int getPageCount() {
		// At least 1, even for empty text.
		return Math.max(1, pageCount);
	}

	public void drawPage(Graphics g, int x, int y, int anchor, int page) {
		// Pages at or past pageCount print a message and draw nothing; a negative page draws every
		// line from the top, uncentred, starting in the default colour.
		if (s == null || textLen == 0 || page >= pageCount) {
			if (s == null) {
				return;
			}
			if (textLen == 0) {
				return;
			}
			System.out.println("TextBox page over flow:" + (page + 1) + "/" + pageCount);
			return;
		}
		int j;
		g.setFont(font);
		int lineCount;
		if (page >= 0) {
			colorIndex = colorCount - 1;
			// Picks the last colour entry whose offset is not after the page's first character.
			while (colorIndex >= 0 && colorOffsets[colorIndex] > lineBounds[pageFirstLine[page] << 1]) {
				--colorIndex;
			}
			lineCount = pageFirstLine[page + 1] - pageFirstLine[page];
		} else {
			colorIndex = 0;
			lineCount = totalLines;
		}
		currentColor = colors[colorIndex];
		g.setColor(currentColor);

		for (j = 0; j < lineCount; j++) {
			pieceX = 0;
			if (page >= 0) {
				// + binds tighter than <<, so this reads (j + pageFirstLine[page]) * 2, the start
				// bound of that line.
				spos = lineBounds[j + pageFirstLine[page] << 1];
				epos = lineBounds[(j + pageFirstLine[page] << 1) + 1];
			} else {
				spos = lineBounds[j << 1];
				epos = lineBounds[(j << 1) + 1];
			}
			// At most one colour entry is entered per step: the next one applies once its offset
			// is at or before spos.
			if ((colorIndex + 1 < colorCount) && (colorOffsets[colorIndex + 1] - 1 < spos)) {
				++colorIndex;
			}
			// A piece stops just before the next colour change inside the line; otherwise it runs
			// to epos, which is inclusive.
			if (colorIndex + 1 < colorCount && colorOffsets[colorIndex + 1] <= epos) {
				pieceLen = colorOffsets[colorIndex + 1] - spos;
			} else {
				pieceLen = epos - spos + 1;
			}
			while (true) {
				if (currentColor != colors[colorIndex]) {
					currentColor = colors[colorIndex];
					g.setColor(currentColor);
				}
                    
				piece = this.s.toString().substring(spos, spos + pieceLen);
                    
				if (page >= 0) {
					// Lines are centred vertically: with h 22, two lines and a 10-pixel font the
					// block starts (22 - 24) >> 1 = -1 pixels below y.
					MenuScreen.drawOutlinedText(g, piece, x + 2 + pieceX, y + ((h - (pageFirstLine[page + 1] - pageFirstLine[page]) * (font.getHeight() + 2)) >> 1) + j * (font.getHeight() + 2), anchor, 0x00ffffff, 0x007f7f7f);
				} else {
					MenuScreen.drawOutlinedText(g, piece, x + 2 + pieceX, y + j * (font.getHeight() + 2), anchor, 0x00ffffff, 0x007f7f7f);
				}
				// The piece reached past epos, so the line is done; otherwise the next piece
				// starts where this one's width ends.
				if (epos - spos - pieceLen < 0) {
					break;
				}
                    
				pieceX += font.stringWidth(piece);
                    
				spos += pieceLen;
				if ((colorIndex + 1 < colorCount) && (colorOffsets[colorIndex + 1] - 1 < spos)) {
					++colorIndex;
				}
				if (colorIndex + 1 < colorCount && colorOffsets[colorIndex + 1] <= epos) {
					pieceLen = colorOffsets[colorIndex + 1] - spos;
				} else {
					pieceLen = epos - spos + 1;
				}
			}
		}
	}
}
