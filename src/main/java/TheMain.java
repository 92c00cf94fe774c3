/*
 * Starts the game as a MIDlet: the constructor builds the main canvas, makes it current and starts
 * the loop thread. That thread ticks the canvas's engine and flushes the canvas's repaint once per
 * frame. startApp resumes the engine and pauseApp pauses it; commands are ignored.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Runs the frame loop on its own thread, started from the constructor, until requestStop or
 * destroyApp clears running.
 */
public class TheMain extends MIDlet implements CommandListener, Runnable
{
	private MainCanvas gameCanvas;
	public boolean running;
	private Thread loopThread;
	public long frameTime;
	public long threshold;

	public TheMain()
	{
		this.running = true;
		this.threshold = 0L;
		this.gameCanvas = new MainCanvas(this);

		Display.getDisplay(this).setCurrent(this.gameCanvas);

		this.loopThread = new Thread(this);
		this.loopThread.start();
	}

	public final void startApp()
	{
		this.getAppProperty("MIDlet-Version");
		FontRenderer fontEngine = this.gameCanvas.engine;
		fontEngine.resumeGame();
	}

	public final void pauseApp()
	{
		FontRenderer fontEngine = this.gameCanvas.engine;
		fontEngine.pauseGame();
	}

	public final void destroyApp(boolean unconditional)
	{
		this.running = false;
		this.loopThread = null;
		Display.getDisplay(this).setCurrent(null);
	}

	public final void commandAction(Command cmd, Displayable disp)
	{
	}

	public final void requestStop()
	{
		this.running = false;
	}

	public final void run()
	{
		FontRenderer fontEngine = this.gameCanvas.engine;
		long startTime = System.currentTimeMillis();

		while (this.running)
		{
			startTime = System.currentTimeMillis();
			fontEngine.tick();
			this.gameCanvas.flushRepaint();

			this.frameTime = System.currentTimeMillis() - startTime;

			// keep each frame at least 100 ms long
			if (this.frameTime < 100L)
			{
				// wait needs this object's monitor; a 30 ms frame waits the remaining 70 ms.
				synchronized (this)
				{
					try
					{
						this.wait(100L - this.frameTime);
					}
					catch (Exception exception)
					{
					}
				}

				// After waiting, frameTime reads exactly 100 whatever the actual wait was.
				this.frameTime = 100L;
			}
			else
			{
				// Frames that ran 100 ms or longer only yield before the next tick.
				try
				{
					Thread.yield();
				}
				catch (Exception exception)
				{
				}
			}

			if (this.threshold <= this.frameTime)
			{
			}
		}

		// After requestStop the thread closes the MIDlet itself; after destroyApp the platform
		// already has.
		if (this.loopThread != null)
		{
			this.loopThread = null;

			this.notifyDestroyed();
		}
	}
}
