/*
 * MIDlet entry point that builds a single GameCanvas and keeps the Display. startApp shows that
 * canvas, and pauseApp sets the shared GameCanvas.paused flag and pauses GameScreen.audio when
 * music is on. destroyApp asks the canvas to shut down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet 
{
	private static GameCanvas canvas;
	private Display display;
    public GameMidlet()
    {
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
    }
    
    protected void startApp()//starting 
    {
         display.setCurrent(canvas);                
    }
 
    protected void pauseApp()//pausing the game
    {
    	GameCanvas.paused = true;
        if(GameScreen.musicEnabled)
        	GameScreen.audio.pause(); 
    }
    
    protected void destroyApp(boolean parm1)//ending the game
    {
        try
        {
        	// Exceptions from shutdown are discarded so they do not reach the platform.
        	canvas.shutdown();
        }
        catch(Exception e)
        {
        	
        }                      
                
    }
}
