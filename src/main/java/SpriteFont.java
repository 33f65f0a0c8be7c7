import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image loading and text drawing. Texts are drawn by id, the line number in the text table. The
 * glyph sheets are not part of the game's resources, so the device font draws the texts: font 0
 * for menus and titles, font 1 for the race HUD numbers.
 */
public final class SpriteFont {
	/**
	 * Index 0 for menus and titles, 1 for the HUD; filled by loadFont.
	 */
	public static final Font[] fonts = new Font[2];
	/**
	 * Empty until loadText runs, so no text id is valid before then.
	 */
	public static String[] texts = new String[0];
	/**
	 * Light enough to read on the black boxes RallyGame draws behind highlighted texts.
	 */
	public static final int TEXT_COLOR = 0xFFF0C0;

	/**
	 * Returns null, after printing the trace, when the image can't be loaded.
	 */
	public static final Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final void loadFont(int font) {
		// Font 0 is medium and font 1 small, both bold.
		fonts[font] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, font == 0 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
	}

	/**
	 * Reads /text{table}.txt, UTF-8 with one text per line, into texts.
	 */
	public static final void loadText(int table) throws Exception {
		InputStream input = SpriteFont.class.getResourceAsStream("/text" + table + ".txt");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int read;

		// The whole file is read before decoding, so no multi-byte UTF-8 character is split.
		while ((read = input.read()) >= 0) {
			bytes.write(read);
		}

		input.close();
		String content = new String(bytes.toByteArray(), "UTF-8");
		Vector lines = new Vector();
		int start = 0;
		int end;

		// Only lines ending in '\n' are kept: text after the last newline is dropped, and a '\r'
		// before the newline stays part of the text.
		while ((end = content.indexOf('\n', start)) >= 0) {
			lines.addElement(content.substring(start, end));
			start = end + 1;
		}

		texts = new String[lines.size()];
		lines.copyInto(texts);
	}

	public static final int getFontHeight(int font) {
		return fonts[font].getHeight();
	}

	public static final int getTextWidth(int font, int textId) {
		return fonts[font].stringWidth(texts[textId]);
	}

	public static final void drawText(Graphics g, int font, int textId, int x, int y, int anchor, int[] clip) {
		drawTextPart(g, font, textId, 0, texts[textId].length(), x, y, anchor, clip);
	}

	/**
	 * Draws characters start .. start + count - 1 of the text. The anchor bits are MIDP's, VCENTER
	 * included, which drawString itself refuses, so the text is placed here and drawn from its top
	 * left corner.
	 */
	public static final void drawTextPart(Graphics g, int font, int textId, int start, int count, int x, int y, int anchor, int[] clip) {
		// start and count must lie inside the text, or substring throws.
		String text = texts[textId].substring(start, start + count);
		int width = fonts[font].stringWidth(text);
		int height = fonts[font].getHeight();
		// Example: with HCENTER, x 100 and a text 60 wide, drawing starts at x 70.
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		}

		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= height / 2;
		}

		// clip is {x, y, width, height}. It replaces the current clip and is not restored
		// afterwards.
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
		g.setFont(fonts[font]);
		g.setColor(TEXT_COLOR);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Breaks the text at spaces into lines no wider than width. Each line is {start, count}; a
	 * word wider than width stands alone on its line.
	 */
	public static final Vector wrapText(int textId, int width, int font) {
		String text = texts[textId];
		Vector lines = new Vector();
		int start = 0;

		while (start < text.length()) {
			// The first word always goes on the line, even when it is wider than width.
			int end = wordEnd(text, start);

			// Adds the following words while the line still fits.
			while (end < text.length() && fonts[font].substringWidth(text, start, wordEnd(text, end + 1) - start) <= width) {
				end = wordEnd(text, end + 1);
			}

			lines.addElement(new int[] { start, end - start });
			// Skips the space that ended the line. After the last word, start passes the length
			// and the loop ends, so an empty text gives no lines.
			start = end + 1;
		}

		return lines;
	}

	/**
	 * The index of the first space at or after from, or the length of the text.
	 */
	public static final int wordEnd(String text, int from) {
		int space = text.indexOf(' ', from);
		return space < 0 ? text.length() : space;
	}
}
