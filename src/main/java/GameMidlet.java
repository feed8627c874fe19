/*
 * MIDlet entry point: the constructor builds the game canvas and publishes itself in a static
 * field, startApp shows that canvas and starts rendering, and quit stops any playing sounds, saves
 * the campaign and then ends the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable{
	
	public static GameMidlet      instance;
	public static GameCanvas game;
	
    static {
        System.gc();
        System.out.println("M::begin mem=" + Runtime.getRuntime().freeMemory());
      }
	
	
	public GameMidlet()
	{
		  game = new GameCanvas(this);
		  instance = this;
	}
	
	public final void startApp()
	{
		setScreen(game);
		
		GameCanvas.startRenderThread();
		
	}
	
	public final void destroyApp(boolean unconditional){
		GameCanvas.stopRunning();
		notifyDestroyed();
	}
	
	public final void pauseApp()
	{
	}
	
	private void setScreen( Displayable d )
	{
		Display.getDisplay(this).setCurrent(d);
	}
	
	public final void quit()
	{
		if(GameCanvas.soundEnabled)
		{
			GameCanvas.stopSound(GameCanvas.backgroundSound);
			GameCanvas.stopSound(GameCanvas.effectSound);
		}
		CampaignEngine.saveGame();
		destroyApp( false );
	}
	
	/**
	 * Thread body that runs the update loop; any exception thrown out of it ends the thread
	 * silently.
	 */
	public final void run() {
		try{
			GameCanvas.updateLoop();
		}
		catch (Exception e) {
		}
	}
}
