/*
 * Plays looping MIDI tracks from the application's resources through one MIDP Player at a time.
 * playTrack either resumes the loaded player when the same track or no track is asked for, or
 * closes it and builds, realizes and prefetches a new one. play, pause and close act on whichever
 * player is current. The static volume and volumeControl are shared by every instance.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer 
{
    private GameCanvas game;   
    
    private Player player = null;
    
    static VolumeControl volumeControl;
    
    /**
     * setLevel receives volume * 25, so volume 4 gives level 100, the top of VolumeControl's 0 to
     * 100 range.
     */
    static int volume;
    
    /**
     * -1 means no track has been chosen yet.
     */
    private int track = -1;

    public MusicPlayer(GameCanvas gcanvas) 
    {
        game = gcanvas;
	}
    
    /**
     * Starts the player again
     */
    public void play()
    {
        if (player != null) 
        {
            try 
            {
                player.start();
            }
            catch (MediaException e) 
            {
            }
        }
    }

    
    /**
     * Closes the player.
     * Use it when you play a new sound.
     */
    public void close()
    {
        if (player != null)
        {
            try 
            {
                player.stop();
                player.close();
                // Clearing the reference makes later play and pause calls do nothing until
                // playTrack builds a new player.
                player = null;
            }
            catch (MediaException e) 
            {
            }
        }
    }
    
    /**
     * Pauses the player.
     */
    public void pause()
    {
        if (player != null)
        {
            try 
            {
                player.stop();
            }
            catch (MediaException e) 
            {
            }
        }
    }
   
    /**
     * Plays the current loaded or given track.
     * 
     * @param track
     *            the track number, or -1 for the current one.
     */
    public void playTrack(int track)
    {
    	// Music plays only while GameScreen.musicEnabled is true, and no track is started while the
    	// game is paused.
    	if(!GameScreen.musicEnabled)
    		return;
    	
    	if(GameCanvas.paused)return;
        InputStream instream = null;
        try 
        {
            // Reuse the current player when a track is loaded and the request is -1 or that same
            // track. With track 2 loaded, playTrack(2) or playTrack(-1) restarts it, while
            // playTrack(1) closes it and loads again.
            if (this.track != -1 && (track == -1 || track == this.track) && player != null) 
            {
            	volumeControl.setLevel(volume * 25); 
                player.start();
                
                // The pause flag is checked again after start, so a pause that arrives during the
                // start still leaves the player stopped.
                if(GameCanvas.paused)
                {
                	player.stop();
                }
                return;
            }
            else 
            {
                close();
            }

            // An explicit track number is remembered; -1 replays the remembered track, or track 1
            // if none was chosen.
            if (track != -1) 
            {
                this.track = track;
            }
            else if ((track = this.track) == -1) 
            {
                track = this.track = 1;
            }

            String trackPath = "";
            // Tracks 0 and 1 share one file; any other number leaves trackPath empty.
            switch (track) 
            {
            case 0:

            	trackPath = "/01.mid";
            	break;
            	
            case 1:

            	trackPath = "/01.mid";
            	break;

            case 2:

            	trackPath = "/02.mid";
            	break;

            default:
                break;
            }
            
            instream = game.midlet.getClass().getResourceAsStream(trackPath);
           
            player = Manager.createPlayer(instream, "audio/midi");
            
            if (player != null) 
            {
                // A loop count of -1 repeats the track until it is stopped.
                player.setLoopCount(-1);
                player.realize();
                player.prefetch();
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
            }
                
            instream.close();
            volumeControl.setLevel(volume * 25); 
            player.start();
            
            if(GameCanvas.paused)
            {
            	player.stop();
            }
        }
        catch (Exception e) 
        {
            // On any failure only the input stream is closed; a player created before the failure
            // stays assigned.
            try 
            {
                if (instream != null)
                    instream.close();
            }
            catch (Exception ce) 
            {
            }
        }
    } 

}
