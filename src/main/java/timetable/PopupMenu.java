package timetable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Pop-up list drawn over a canvas. It stays hidden until show; while shown it takes every key and
 * pointer event, and the chosen row is handed out once by consumeResult.
 */
public final class PopupMenu
{
    public int x;
    public int y;
    public int width;
    public String[] items;
    public int[] values;

    private boolean visible = false;
    private int selected = 0;
    private int result = -1;
    private Canvas canvas;

    public int getHeight()
    {
        // One line per item, plus 2 for the one-pixel border above and below. For example, 3 items
        // with lineHeight 12 give 38.
        return items.length * TextRenderer.lineHeight + 2;
    }

    /**
     * Fits the width to the longest item; show keeps it within the screen.
     */
    public void updateWidth()
    {
        width = 0;
        // The extra 8 leaves the 4-pixel left indent and as much on the right.
        for (int i = 0; i < items.length; i++)
            width = jVlaky2009.max(width, TextRenderer.textWidth(items[i], false) + 8);
    }

    public void show(Canvas canvas)
    {
        this.canvas = canvas;
        // Only the width is cut, to end at the right screen edge. x stays where it is.
        if (x + width > canvas.getWidth())
            width = canvas.getWidth() - x;
        visible = true;
        // Each show starts on row 0 and drops any result that was not read.
        selected = 0;
        result = -1;
    }

    public void paint(Graphics g)
    {
        if (!visible) return;
        int h = TextRenderer.lineHeight;
        Common.drawGradientRect(x, y, width, getHeight(), 0, g);
        Common.drawGradientRect(x + 1, y + 1 + selected * h, width - 2, h, 2, g);
        for (int i = 0; i < items.length; i++)
            TextRenderer.drawText(g, items[i], x + 4, y + 1 + i * h, 0xFFFFFF, false, true, canvas);
        g.setColor(0x000000);
        g.drawRect(x, y, width - 1, getHeight());
    }

    /**
     * UP and DOWN move the highlight, FIRE and the left soft key choose the row, the right soft key
     * and clear close the menu. Returns false only while the menu is hidden.
     */
    public boolean handleKey(int keyCode, Canvas canvas)
    {
        if (!visible) return false;
        int action = canvas.getGameAction(keyCode);
        if (keyCode == -5 || keyCode == -6 || action == Canvas.FIRE)
        {
            result = selected;
            visible = false;
        }
        else if (keyCode == -7 || keyCode == -8 || keyCode == 8)
            visible = false;
        else if (action == Canvas.UP)
            selected = (selected + items.length - 1) % items.length;
        else if (action == Canvas.DOWN)
            selected = (selected + 1) % items.length;
        // The menu repaints and returns true even for keys it ignores, so while it is shown no key
        // reaches the canvas.
        canvas.repaint();
        return true;
    }

    private int rowAt(int px, int py)
    {
        // The top border line (py == y) hits no row. For example, with y = 100 and lineHeight 12,
        // py = 113 gives row 1.
        if (px < x || px >= x + width || py <= y) return -1;
        int row = (py - y - 1) / TextRenderer.lineHeight;
        return row < items.length ? row : -1;
    }

    public boolean handleDrag(int px, int py)
    {
        if (!visible) return false;
        int row = rowAt(px, py);
        // A drag outside the rows keeps the last highlight.
        if (row != -1) selected = row;
        return true;
    }

    public boolean handleRelease(int px, int py)
    {
        if (!visible) return false;
        int row = rowAt(px, py);
        // A release outside the rows leaves the menu open, but the event is still taken.
        if (row != -1)
        {
            result = row;
            visible = false;
        }
        return true;
    }

    public int consumeResult()
    {
        // The result is handed out once. Afterwards, or when nothing was chosen, this returns -1.
        int r = result;
        result = -1;
        return r;
    }
}
