import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the sound entries of the resource packs (WAV files) on one player, and is the canvas's
 * per-frame listener: a sound asked for by play() starts at the next run(). Every player call
 * is caught, since a phone or an emulator may have no audio device.
 */
public final class SoundPlayer
{
    private Player player;
    private boolean soundOn = true;
    private boolean paused;
    private int pendingId = -1;
    private int pendingLoops;
    private int volume = 100;

    SoundPlayer(GameCanvas canvas, int channels)
    {
        canvas.listener = this;
    }

    /** True turns sound on; false turns it off and drops a sound not started yet. */
    public void setSoundOn(boolean on)
    {
        soundOn = on;
        if (!on)
            pendingId = -1;
    }

    /** One player serves every channel. */
    public void selectChannel(int channel)
    {
    }

    /** Loops: -1 plays for ever, 1 once. */
    public void play(int channel, int resId, int loops, int x)
    {
        if (soundOn)
        {
            pendingId = resId;
            pendingLoops = loops;
        }
    }

    public void run()
    {
        if (pendingId == -1)
            return;
        byte[] data = ResourceLoader.loadBytes(pendingId);
        pendingId = -1;
        stop();
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.realize();
            player.setLoopCount(pendingLoops);
            setVolume(volume);
            player.start();
        }
        catch (Throwable t)
        {
        }
    }

    public void stop()
    {
        try
        {
            player.close();
        }
        catch (Throwable t)
        {
        }
        player = null;
        paused = false;
    }

    public void pause()
    {
        try
        {
            if (player.getState() == Player.STARTED)
            {
                paused = true;
                player.stop();
            }
        }
        catch (Throwable t)
        {
        }
    }

    public void resume(int unused)
    {
        try
        {
            if (paused)
            {
                paused = false;
                player.start();
            }
        }
        catch (Throwable t)
        {
        }
    }

    public void setLoops(int loops)
    {
        try
        {
            player.setLoopCount(loops);
        }
        catch (Throwable t)
        {
        }
    }

    public void setVolume(int level)
    {
        volume = level;
        try
        {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
        }
        catch (Throwable t)
        {
        }
    }
}
