/*
 * Plays one looping background track at a time and mutes or unmutes it. The Player is static, so
 * every SoundPlayer shares one track and play replaces it; setMuted drives setVolume with pause or
 * resume.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    public SoundPlayer()
    {
    }

    public final void setMuted(boolean muted)
    {
        if(player == null)
        {
            return;
        }
        VolumeControl volumeControl;
        // A device without this control skips only the mute flag; the level and pause below still
        // run.
        if((volumeControl = (VolumeControl)player.getControl("VolumeControl")) != null)
        {
            volumeControl.setMute(muted);
        }
        if(muted)
        {
            setVolume(0);
            pause();
        } else
        {
            // 0xff is 255, above VolumeControl's 0 to 100 range, so the control clamps it to 100,
            // full volume.
            setVolume(0xff);
            resume();
        }
    }

    private static void setVolume(int level)
    {
        if(player == null)
        {
            return;
        }
        VolumeControl volumeControl;
        if((volumeControl = (VolumeControl)player.getControl("VolumeControl")) != null)
        {
            volumeControl.setLevel(level);
        }
    }

    /**
     * Replaces any current track with a new player on resource path of type contentType, looping
     * forever.
     */
    public final void play(String path, String contentType)
    {
        try
        {
            if(player != null)
            {
                // The old player is closed before a new one is created, releasing its resources.
                player.close();
                player = null;
            }
            InputStream stream = getClass().getResourceAsStream(path);
            player = Manager.createPlayer(stream, contentType);
            if(player != null)
            {
                player.realize();
                player.prefetch();
                // -1 loops indefinitely; it is set before start because a started Player rejects
                // setLoopCount.
                player.setLoopCount(-1);
                player.start();
                setMuted(false);
            }
            return;
        }
        catch(IOException e)
        {
            System.out.println(logPrefix + e.getMessage());
            return;
        }
        catch(MediaException e)
        {
            System.out.println(logPrefix + e.getMessage());
        }
    }

    private void resume()
    {
        try
        {
            // No null check here, since only setMuted calls this, after its own check.
            player.start();
            return;
        }
        catch(MediaException e)
        {
            System.out.println(logPrefix + e.getMessage());
        }
    }

    private void pause()
    {
        if(player != null)
        {
            try
            {
                // stop keeps the media time, so a later start continues from the same point.
                player.stop();
                return;
            }
            catch(MediaException e)
            {
                System.out.println(logPrefix + e.getMessage());
            }
        }
    }

    private String logPrefix = "JB_GameEffects: ";
    private static Player player;
}
