package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    public SoundPlayer()
    {
    }

    /**
     * Muting both silences the volume control and stops playback; unmuting restores full level and
     * restarts.
     */
    public final void setMuted(boolean flag)
    {
        if(player == null)
        {
            return;
        }
        VolumeControl volumecontrol;
        if((volumecontrol = (VolumeControl)((Controllable)player).getControl("VolumeControl")) != null)
        {
            volumecontrol.setMute(flag);
        }
        if(flag)
        {
            setVolume(0);
            pause();
        } else
        {
            // 0xff is passed straight to setLevel, whose range the platform caps at 100.
            setVolume(0xff);
            resume();
        }
    }

    private static void setVolume(int i)
    {
        if(player == null)
        {
            return;
        }
        VolumeControl volumecontrol;
        if((volumecontrol = (VolumeControl)((Controllable)player).getControl("VolumeControl")) != null)
        {
            volumecontrol.setLevel(i);
        }
    }

    /**
     * Replaces any current track with a new player on resource s of content type s1, looping
     * forever.
     */
    public final void play(String s, String s1)
    {
        try
        {
            if(player != null)
            {
                player.close();
                player = null;
            }
            InputStream inputstream = getClass().getResourceAsStream(s);
            player = Manager.createPlayer(inputstream, s1);
            if(player != null)
            {
                player.realize();
                player.prefetch();
                // A loop count of -1 repeats the track without end until paused or replaced.
                player.setLoopCount(-1);
                player.start();
                // Unmuting here sets the volume and calls start again on the freshly started
                // player.
                setMuted(false);
            }
            return;
        }
        catch(IOException ioexception)
        {
            System.out.println((new StringBuffer()).append(logPrefix).append(ioexception.getMessage()).toString());
            return;
        }
        catch(MediaException mediaexception)
        {
            System.out.println((new StringBuffer()).append(logPrefix).append(mediaexception.getMessage()).toString());
        }
    }

    private void resume()
    {
        try
        {
            player.start();
            return;
        }
        catch(MediaException mediaexception)
        {
            System.out.println((new StringBuffer()).append(logPrefix).append(mediaexception.getMessage()).toString());
        }
    }

    private void pause()
    {
        if(player != null)
        {
            try
            {
                player.stop();
                return;
            }
            catch(MediaException mediaexception)
            {
                System.out.println((new StringBuffer()).append(logPrefix).append(mediaexception.getMessage()).toString());
            }
        }
    }

    private String logPrefix = "JB_GameEffects: ";
    /**
     * Static, so all SoundPlayer instances share one track.
     */
    private static Player player;
}
