package welvaVex.ui;

import welvaVex.model.DMCell;
import welvaVex.model.DMNote;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;

/**
 * The board view. Subclasses paint the board and turn clicks, drags and keys into tuples; this
 * class keeps the drag rectangle, draws a cell's digit or notes, and offers the common mouse
 * listener: a click (or a release less than 10 pixels from the press) is a click on the board, a
 * longer drag is a highlighter selection.
 */
public abstract class UISelectionRect extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final Font GIVEN_FONT = new Font("SansSerif", Font.BOLD, 28);
	private static final Font ENTRY_FONT = new Font("SansSerif", Font.PLAIN, 28);
	private static final Font NOTE_FONT = new Font("SansSerif", Font.PLAIN, 12);

	/** The window that owns the board; the views cast it to UIPuzzlePlayerWindow. */
	protected UISelectionRectHolder controller = null;

	/** The drag as the mouse made it: press point and signed size. */
	protected Rectangle currentRect = null;
	/** currentRect made positive and kept inside the view. */
	protected Rectangle rectToDraw = null;
	/** Where the last click was. */
	protected Point mousePoint = null;
	/** Background of a selected cell. */
	protected Color filledCellColor = new Color(200, 220, 255);

	protected UISelectionRect(UISelectionRectHolder controller) {
		this.controller = controller;
		// The component is focusable so that the key listener receives keys. mouseClicked requests
		// focus before handling the click.
		setOpaque(true);
		setFocusable(true);
	}

	/**
	 * A click on the board at the given point, handled by the current tool.
	 */
	protected abstract void processMousePointClick(Point point);

	/**
	 * The end of a drag; boards with a highlighter send the selection here.
	 */
	protected void processHighlighter() {
	}

	/**
	 * Sets rectToDraw from currentRect: positive width and height, inside a view of the given
	 * size.
	 */
	protected void updateDrawableRect(int compWidth, int compHeight) {
		int x = currentRect.x;
		int y = currentRect.y;
		int width = currentRect.width;
		int height = currentRect.height;

		if (width < 0) {
			// A drag to the left gives a negative width. For example, a press at x=50 dragged to
			// x=30 gives width -20, which becomes x=30, width 20.
			x += width;
			width = -width;
		}
		if (height < 0) {
			y += height;
			height = -height;
		}
		if (x < 0) {
			// The part left of the view is cut off. For example, x=-5 and width 20 become x=0 and
			// width 15.
			width += x;
			x = 0;
		}
		if (y < 0) {
			height += y;
			y = 0;
		}
		// The width and height are clamped to the view. A drag that starts outside the view on the
		// right or bottom ends with zero size, never a negative one.
		width = Math.max(0, Math.min(width, compWidth - x));
		height = Math.max(0, Math.min(height, compHeight - y));

		// One Rectangle is reused for every drag, so holders of rectToDraw see it change.
		if (rectToDraw == null) {
			rectToDraw = new Rectangle(x, y, width, height);
		} else {
			rectToDraw.setBounds(x, y, width, height);
		}
	}

	/**
	 * Draws the cell's digit large in the middle of rect, or else its notes small, each digit in
	 * its own place of a 3x3 grid. Givens are black; entries and notes take their player's colour
	 * while the window is colouring.
	 */
	protected void drawWord(Graphics g, DMCell cell, Rectangle rect) {
		if (cell.getValue() > 0) {
			if (cell.isFixedCell()) {
				g.setFont(GIVEN_FONT);
				g.setColor(Color.black);
			} else {
				g.setFont(ENTRY_FONT);
				g.setColor(playerColor(cell.getColorCode(), Color.black));
			}
			drawCentered(g, String.valueOf(cell.getValue()), rect);
			return;
		}

		// Each note has a fixed place by value. For example, 5 goes to column (5-1)%3 = 1 and row
		// (5-1)/3 = 1, the centre.
		int width = rect.width / 3;
		int height = rect.height / 3;
		g.setFont(NOTE_FONT);
		for (DMNote note : cell.getGuessList()) {
			int value = note.getValue();
			// Values outside 1 to 9 have no place in the grid and are skipped.
			if (value < 1 || value > 9) {
				continue;
			}
			g.setColor(playerColor(note.getColorCode(), Color.darkGray));
			drawCentered(g, String.valueOf(value), new Rectangle(rect.x + ((value - 1) % 3) * width,
					rect.y + ((value - 1) / 3) * height, width, height));
		}
	}

	private Color playerColor(int colorCode, Color plain) {
		UIPuzzlePlayerWindow window = (UIPuzzlePlayerWindow) controller;
		// A colour code outside userColorList falls back to the plain colour instead of failing.
		if (window.isColoring() && colorCode >= 0 && colorCode < window.userColorList.length) {
			return window.userColorList[colorCode];
		}
		return plain;
	}

	private void drawCentered(Graphics g, String text, Rectangle area) {
		FontMetrics metrics = g.getFontMetrics();
		int x = area.x + (area.width - metrics.stringWidth(text)) / 2;
		// The text is centred vertically: the baseline is the top, plus half the free height, plus
		// the ascent.
		int y = area.y + (area.height - metrics.getHeight()) / 2 + metrics.getAscent();
		g.drawString(text, x, y);
	}

	protected class MyMouseListener extends MouseInputAdapter {

		@Override
		public void mousePressed(MouseEvent evt) {
			// Each press starts a new drag as a zero-size rectangle at the press point.
			currentRect = new Rectangle(evt.getX(), evt.getY(), 0, 0);
			updateDrawableRect(getWidth(), getHeight());
			repaint();
		}

		@Override
		public void mouseDragged(MouseEvent evt) {
			updateSize(evt);
		}

		protected void updateSize(MouseEvent evt) {
			if (currentRect == null) {
				return;
			}
			// The size is signed. Dragging left or up gives a negative width or height, which
			// updateDrawableRect turns positive.
			currentRect.setSize(evt.getX() - currentRect.x, evt.getY() - currentRect.y);
			updateDrawableRect(getWidth(), getHeight());
			repaint();
		}

		@Override
		public void mouseClicked(MouseEvent evt) {
			requestFocus();
			mousePoint = evt.getPoint();
			processMousePointClick(mousePoint);
		}

		@Override
		public void mouseReleased(MouseEvent evt) {
			// A release with no press seen on this component is ignored.
			if (rectToDraw == null) {
				return;
			}
			// This applies only when the mouse moved, but less than 10 pixels on each axis. A
			// release exactly at the press point goes to the else branch, and the click itself
			// comes through mouseClicked.
			if ((evt.getX() != currentRect.x || evt.getY() != currentRect.y)
					&& Math.abs(evt.getX() - currentRect.x) < 10
					&& Math.abs(evt.getY() - currentRect.y) < 10) {
				// the mouse slipped a little while clicking: no click event comes, so this is it
				rectToDraw.width = 0;
				rectToDraw.height = 0;
				processMousePointClick(new Point(evt.getX(), evt.getY()));
			} else {
				updateSize(evt);
				// rectToDraw is zeroed so the selection disappears on the repaint. currentRect
				// still holds the full drag.
				rectToDraw.width = 0;
				rectToDraw.height = 0;
				processHighlighter();
			}
			repaint();
		}
	}
}
