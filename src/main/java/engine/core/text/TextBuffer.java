package engine.core.text;

/**
 * Growable text used for every label and message. Copies (build, slice) are independent of the
 * buffer they came from.
 */
public final class TextBuffer {
    private final StringBuffer text;

    public TextBuffer() {
        text = new StringBuffer();
    }

    /** capacity is a size hint; the mode needs no handling of its own. */
    public TextBuffer(int capacity, int mode) {
        text = new StringBuffer(capacity);
    }

    public TextBuffer(char[] chars, int offset, int length) {
        text = new StringBuffer(length);
        text.append(chars, offset, length);
    }

    public TextBuffer(String s) {
        text = new StringBuffer(s);
    }

    public void append(String s) {
        text.append(s);
    }

    public void append(int value) {
        text.append(value);
    }

    public void append(TextBuffer other) {
        // Copying through a String lets a buffer be appended to itself, doubling its text.
        text.append(other.text.toString());
    }

    public int length() {
        return text.length();
    }

    public char charAt(int index) {
        return text.charAt(index);
    }

    /** Sets one character; an index past the end first extends the text with NULs. */
    public void setCharAt(int index, char c) {
        if (index >= text.length()) {
            text.setLength(index + 1);
        }
        text.setCharAt(index, c);
    }

    public void setLength(int length) {
        text.setLength(length);
    }

    /** An independent copy of the current text. */
    public TextBuffer build() {
        return new TextBuffer(text.toString());
    }

    /** An independent copy of characters start (inclusive) to end (exclusive). */
    public TextBuffer slice(int start, int end) {
        // A range outside the text throws StringIndexOutOfBoundsException.
        return new TextBuffer(text.toString().substring(start, end));
    }

    public String toString() {
        return text.toString();
    }
}
