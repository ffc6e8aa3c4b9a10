import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Splits marked-up text into lines and pages that fit a w by h box and draws one page at a time
 * with inline color changes.
 */
public final class TextPaginator {
	public StringBuffer s;
	private String line1;
	private char c;
	private int textLen;
	private int w;
	private int h;
	public int linesPerPage;
	private int maxWidth;
	private int lineLength;
	private int tokenLen, tokenValue;
	private int pos;
    
	private int pageNum;
	/**
	 * npi[p] is the first global line index of page p; nos holds a start and end character offset
	 * per line, so line L spans nos[2L]..nos[2L+1].
	 */
	private int[] npi, nos;
    
	private Font font;
    
	private int calcLines;
	public int totalLines;
	private int currPagePtr;
    
	private int dfc, cc;
	private String[] sub;
	private int[] clr;
	private int cCCnt;
	private int nCCnt;
	/**
	 * cs holds color values and ad the text offset where each takes effect; entry 0 is always the
	 * default color at offset 0.
	 */
	private int[] cs, ad;
    
	private int xx;
	private int spos;
	private int epos;
	private int len;
	private int ns;

	public TextPaginator() {
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        
		// Runs before any text is set, so only maxWidth and linesPerPage are computed here.
		setSize(24, 22);
		dfc = 0x00ffffff;

		// colors selectable with %c<n>% markers
		clr = new int[2];
		clr[0] = 0x00ff0000;
		clr[1] = 0x00ff0000;
		resetCC();
	}

	public void setText(String str) {
		s = new StringBuffer(str);
		// Markers must be stripped before textLen is read, because substitutions change the buffer
		// length.
		modCC();
		textLen = s.length();
		init();
	}

	/**
	 * Grows the table to pos+1 on demand, so indices may be set in any order; unset slots stay
	 * null and are skipped by modCC.
	 */
	public void setSubstitution(int pos, String dst) {
		if (sub == null) {
			sub = new String[pos + 1];
		} else {
			if (pos >= sub.length) {
				String[] tmp = new String[pos + 1];
				System.arraycopy(sub, 0, tmp, 0, sub.length);
				sub = tmp;
			}
		}
		sub[pos] = dst;
	}

	/**
	 * Resets cs and ad back to their single default-color entry.
	 */
	private void resetCC() {
		cCCnt = 1;
		cs = new int[5];
		ad = new int[5];
		for (int i = 4; i >= 0; --i) {
			if (i == 0) {
				cs[i] = dfc;
				ad[i] = 0;
			} else {
				cs[i] = -1;
				ad[i] = -1;
			}
		}
		nCCnt = 0;
	}

	// Replaces %k<n>% with substitution n and strips %c% / %c<n>% color markers,
	// remembering where each color starts.
	private void modCC() {
		resetCC();
		pos = 0;
		while (this.pos < this.s.length()) {
			if (this.s.charAt(this.pos) == '%') {
				// The length test keeps a bare "%k" near the end from being read as a marker.
				if (this.pos < this.s.length() - 3 && this.s.charAt(this.pos + 1) == 'k') {
					this.tokenLen = 2;
					this.anal();
					// Only a known index closed by '%' is replaced; otherwise the '%' stays as
					// text and scanning moves on by one.
					if (sub != null && this.tokenValue >= 0 && this.tokenValue < sub.length && this.pos + this.tokenLen < this.s.length() && this.s.charAt(this.pos + this.tokenLen) == '%') {
						this.s.delete(this.pos, this.pos + this.tokenLen + 1);
						// pos is not advanced, so substituted text is scanned again and may itself
						// hold markers.
						this.s.insert(this.pos, sub[this.tokenValue]);
					} else {
						this.pos++;
					}
				} else if (this.pos < this.s.length() - 2 && this.s.charAt(this.pos + 1) == 'c') {
					if (this.s.charAt(this.pos + 2) == '%') {
						// The color is recorded at pos before the marker is deleted, so its offset
						// is where the following text now begins.
						this.addCC(this.dfc, this.pos);
						this.s.delete(this.pos, this.pos + 3);
					} else {
						this.tokenLen = 2;
						this.anal();
						if (this.tokenValue >= 0 && this.tokenValue < this.clr.length && this.pos + this.tokenLen < this.s.length() && this.s.charAt(this.pos + this.tokenLen) == '%') {
							this.addCC(this.clr[this.tokenValue], this.pos);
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

	/**
	 * Repeated colors are dropped, and both arrays grow by five at a time with new slots set to
	 * -1.
	 */
	private void addCC(int nc, int idx) {
		if (cCCnt > 0 && cs[cCCnt - 1] == nc) {
			return;
		}            
		if (cCCnt == cs.length) {
			int[] os = cs;
			cs = new int[os.length + 5];
			for (int i = cs.length - 1; i >= 0; --i) {
				if (i >= os.length) {
					cs[i] = -1;                    
				} else {
					cs[i] = os[i];
				}   
			}
			int[] oad = ad;
			ad = new int[oad.length + 5];
			for (int i = ad.length - 1; i >= 0; --i) {
				if (i >= oad.length) {
					ad[i] = -1;                    
				} else {
					ad[i] = oad[i];
				}   
			}
		}
		cs[cCCnt] = nc;
		ad[cCCnt] = idx;                                          
		++cCCnt;
	}

	// Splits the text into lines and pages; %n% forces a line break, %p% a page break.
	private void init() {
		boolean handled = false;
		// nos gets two slots per character, enough even if every character ends a line, and two
		// more for the first start and the last end (empty text included).
		npi = new int[textLen + 1];
		nos = new int[(textLen + 1) << 1];

		pos = 0;
		tokenLen = 0;
		tokenValue = 0;
		lineLength = 0;
		calcLines = 0;
		totalLines = 0;
		currPagePtr = 0;
		this.ns = 0;
		npi[currPagePtr] = 0;
		nos[this.ns] = 0;
		pageNum = 0;
		while (pos < textLen) {
			c = s.charAt(pos);
			if (c == '%') {
				if (pos < textLen - 2 && s.charAt(pos + 1) == 'n') {
					// A marker that ends the text is not treated as a break and is laid out as
					// plain characters.
					if (s.charAt(pos + 2) == '%' && pos != textLen - 3) {
						endline(1);
						pos += 3;
						handled = true;
					}
				} else if (pos < textLen - 2 && s.charAt(pos + 1) == 'p' && s.charAt(pos + 2) == '%' && pos != textLen - 3) {
					calcLines++;
					lineLength = 0;
					// The page break closes the current line one character before the marker, at
					// pos - 1.
					nos[++this.ns] = pos - 1;
					pos += 3;
					nos[++this.ns] = pos;
					pageNum++;
					totalLines += calcLines;
					npi[++currPagePtr] = totalLines;
					calcLines = 0;
					handled = true;
				}
			}

			if (!handled) {
				if (c != ' ') {
					this.tokenLen = 1;
					tokenValue = font.charWidth(c);
					// A token runs up to the next space or '%', so markers are never measured as
					// part of a word.
					while (this.pos + this.tokenLen < textLen && s.charAt(this.pos + this.tokenLen) != ' ' && s.charAt(this.pos + this.tokenLen) != '%') {
						tokenValue += font.charWidth(s.charAt(this.pos + this.tokenLen));
						++this.tokenLen;
					}
					if (tokenValue > maxWidth) {
						// word wider than a line: break it character by character
						for (int k = 0; k < this.tokenLen; ++k) {
							c = s.charAt(pos);
							tokenValue = font.charWidth(c);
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
						// The line ends before the word: endline stores pos as the end, so pos is
						// stepped back one and then moved past the whole token.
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
				lineLength += font.charWidth(c);
				// A space that overflows is left off the line it ended; one that fits exactly
				// stays on it.
				if (lineLength >= maxWidth) {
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
		// Text after the last break forms one more line and a final page.
		if (calcLines != 0 || lineLength != 0) {
			pageNum++;
			totalLines += calcLines + 1;
			nos[++this.ns] = pos - 1;
			npi[++currPagePtr] = totalLines;
		}
	}

	/**
	 * Reads the decimal digits at pos+tokenLen into tokenValue and moves tokenLen past them;
	 * tokenValue is -1 when no digit follows.
	 */
	private void anal() {
		this.tokenValue = 0;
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
		if (this.w == w && this.h == h) {
			return;
		}
		this.w = w;
		this.h = h;
		// A 2-pixel margin on each side: a width of 24 leaves 20 pixels for text.
		maxWidth = this.w - 4;
		// Each line takes the font height plus 2 pixels of spacing; the extra 2 added to h allows
		// for the last line having no gap below it.
		linesPerPage = (this.h + 2) / (font.getHeight() + 2);
		if (s != null) {
			init();
		}
	}

	private void endline(int extraW) {
		this.calcLines++;
		this.lineLength = 0;
		this.nos[++this.ns] = pos - extraW;
		// For a forced break (extraW 1) the next line begins after the three-character %n% marker.
		this.nos[++this.ns] = pos + 1 + (extraW << 1);
		// A page is full when it holds linesPerPage lines.
		if (this.calcLines == linesPerPage) {
			this.pageNum++;
			this.totalLines += this.calcLines;
			this.npi[++this.currPagePtr] = this.totalLines;
			this.calcLines = 0;
		}
	}

	public int getPageCount() {
		// Reports at least one page, even for empty text.
		return Math.max(1, pageNum);
	}

	/**
	 * A negative page draws every line from the top using the first color; otherwise the page is
	 * centered vertically within h.
	 */
	public void drawPage(Graphics g, int x, int y, int anchor, int page) {
		if (s == null || textLen == 0 || page >= pageNum) {
			if (s == null) {
				return;
			}
			if (textLen == 0) {
				return;
			}
			System.out.println("TextBox page over flow:" + (page + 1) + "/" + pageNum);
			return;
		}
		int j;
		g.setFont(font);
		int line;
		if (page >= 0) {
			nCCnt = cCCnt - 1;
			// Finds the color in effect at the first character of the page.
			while (nCCnt >= 0 && ad[nCCnt] > nos[npi[page] << 1]) {
				--nCCnt;
			}
			line = npi[page + 1] - npi[page];
		} else {
			nCCnt = 0;
			line = totalLines;
		}
		cc = cs[nCCnt];
		g.setColor(cc);

		for (j = 0; j < line; j++) {
			xx = 0;
			if (page >= 0) {
				spos = nos[j + npi[page] << 1];
				epos = nos[(j + npi[page] << 1) + 1];
			} else {
				spos = nos[j << 1];
				epos = nos[(j << 1) + 1];
			}
			if ((nCCnt + 1 < cCCnt) && (ad[nCCnt + 1] - 1 < spos)) {
				++nCCnt;
			}
			// A color change inside the line splits it into pieces, each drawn right after the one
			// before it, so the color can switch between pieces.
			if (nCCnt + 1 < cCCnt && ad[nCCnt + 1] <= epos) {
				len = ad[nCCnt + 1] - spos;
			} else {
				len = epos - spos + 1;
			}
			while (true) {
				if (cc != cs[nCCnt]) {
					cc = cs[nCCnt];
					g.setColor(cc);
				}
                    
				line1 = this.s.toString().substring(spos, spos + len);
                    
				if (page >= 0) {
					MenuScreen.drawOutlinedText(g, line1, x + 2 + xx, y + ((h - (npi[page + 1] - npi[page]) * (font.getHeight() + 2)) >> 1) + j * (font.getHeight() + 2), anchor, 0x00ffffff, 0x007f7f7f);
				} else {
					MenuScreen.drawOutlinedText(g, line1, x + 2 + xx, y + j * (font.getHeight() + 2), anchor, 0x00ffffff, 0x007f7f7f);
				}
				if (epos - spos - len < 0) {
					break;
				}
                    
				xx += font.stringWidth(line1);
                    
				spos += len;
				if ((nCCnt + 1 < cCCnt) && (ad[nCCnt + 1] - 1 < spos)) {
					++nCCnt;
				}
				if (nCCnt + 1 < cCCnt && ad[nCCnt + 1] <= epos) {
					len = ad[nCCnt + 1] - spos;
				} else {
					len = epos - spos + 1;
				}
			}
		}
	}
}
