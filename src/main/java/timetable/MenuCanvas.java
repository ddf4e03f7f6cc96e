/*
 * Shows a full-screen menu of six icons in a three-by-two grid of 40-pixel cells, centred on the
 * screen, with the selected item's label drawn beneath it. paint draws the grid and also records
 * each cell's rectangle in hitBounds, so pointer hit tests use the layout from the most recent
 * paint. Keys and taps move selected, and on activation they pass midlet.cmdMenuOk to the midlet's
 * commandAction. Holding '0' shows the clock overlay until the key is released.
 */
package timetable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas
{
	/**
	 * Index of the highlighted item; the key handlers wrap it so it stays in 0..5.
	 */
	public int selected = 0;

	private String labels[];
	private Image icons[];
	private jVlaky2009 midlet;

	public MenuCanvas(jVlaky2009 midlet)
	{
		this.midlet = midlet;
		labels = new String[]{
			"Vyhledat spojení",
			"Odjezdy ze stanice",
			"Vraky",
			"Nastavení",
			"O programu",
			"Konec" };
		// Slots 0-5 hold the plain icons and 6-11 the highlighted ones from the "s" files; a
		// failed load ends the loading and leaves the remaining slots null.
		icons = new Image[12];
		try
		{
			for (int i = 1; i <= 6; i++)
				icons[i - 1] = Image.createImage("/" + Integer.toString(i) + ".png");
			for (int i = 1; i <= 6; i++)
				icons[5 + i] = Image.createImage("/" + Integer.toString(i) + "s.png");
		}
		catch(Exception e)
		{
		}
		
		setFullScreenMode(true);
		
		// Four shorts per item, in the order left, top, right, bottom.
		hitBounds = new short[24];
	}

	protected final void paint(Graphics scr)
	{
		scr.setColor(0x444444);
		scr.fillRect(0, 0, getWidth(), getHeight());

		// The grid is 3 × 40 by 2 × 40 pixels; a 240×320 screen gives x = 60, y = 120.
		int x = (getWidth() - 120) / 2, y = (getHeight() - 80) / 2;
		int c = 0xffffff;

		int w;

		w = TextRenderer.textWidth(labels[selected], false);
		TextRenderer.drawText(scr, labels[selected], (getWidth() - w) / 2, y + 80 + 1, c, false, true, this);

		for (int i = 0; i < 6; i++)
		{
			int ic = i;
			if (i == selected) ic += 6;
			scr.drawImage(icons[ic], x + i % 3 * 40, y + i / 3 * 40, Graphics.TOP | Graphics.LEFT);
			hitBounds[i << 2] = (short)(x + i % 3 * 40);
			hitBounds[(i << 2) + 1] = (short)(y + i / 3 * 40);
			hitBounds[(i << 2) + 2] = (short)(hitBounds[i << 2] + 40);
			hitBounds[(i << 2) + 3] = (short)(hitBounds[(i << 2) + 1] + 40);
		}

		ClockOverlay.paintClock(scr);
	}
	
	private static short hitBounds[];
	
	/**
	 * Returns the first item whose rectangle holds the point, edges included, or -1; a point on an
	 * edge shared by two cells goes to the lower index.
	 */
	private static int hitTest(int x, int y)
	{
		int i;
		for (i = 0; i < 6; i++)
		{
			if (x < hitBounds[i << 2] || x > hitBounds[(i << 2) + 2]) continue;
			if (y < hitBounds[(i << 2) + 1] || y > hitBounds[(i << 2) + 3]) continue;
			break;
		}
		if (i < 6)
			return i;
		return -1;
	}
	
	private static int hitIndex;
	
	protected final void pointerPressed(int x, int y)
	{
		hitIndex = hitTest(x, y);		
		if (hitIndex != -1)
		{
			selected = hitIndex;
			repaint();
		}
	}

	protected final void pointerReleased(int x, int y)
	{
		// Activation needs the release to land on the item chosen at press, so sliding off the
		// item cancels it.
		if (selected == hitTest(x, y))
			midlet.commandAction(midlet.cmdMenuOk, this);
	}

	protected final void pointerDragged(int x, int y)
	{
	}

	protected final void keyRepeated(int key)
	{
		keyPressed(key);
	}

	protected final void keyPressed(int key)
	{
		if (key == -7
			|| key == -8
			|| key == 8)
		{
			midlet.exitMIDlet();
		}

		boolean fire = key == -5 || key == -6;

		int action = getGameAction(key);
		// -5 and -6 act as select only when they map to no game action; otherwise the switch below
		// handles them.
		if (fire && action == 0)
		{
			midlet.commandAction(midlet.cmdMenuOk, this);
			return;
		}

		if (key == '0')
		{
			ClockOverlay.start(this);
			return;
		}

		switch (action)
		{
			case FIRE:
			case GAME_A:
			case GAME_B:
			case GAME_C:
			case GAME_D:
				midlet.commandAction(midlet.cmdMenuOk, this);
				return;
				
			case LEFT:
				selected--;
				if (selected < 0) selected += 6;
				repaint();
				return;

			case RIGHT:
				selected = (selected + 1) % 6;
				repaint();
				return;

			case UP:
			case DOWN:
				// Up and down both toggle the row, e.g. 1 becomes 4 and 4 becomes 1.
				if (selected < 3) selected += 3;
				else selected -= 3;
				selected = selected % 6;
				repaint();
				return;
		}
	}

	protected final void keyReleased(int key)
	{
		if (key == '0')
		{
			ClockOverlay.stop();
		}
	}
}
