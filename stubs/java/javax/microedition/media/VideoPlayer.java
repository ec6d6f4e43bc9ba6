/*
 * Stand-in for the phone's video player (JSR-135), which MicroEmulator 2.0.4
 * lacks. It is a device, not rebuilt here: it shows no pictures. It takes the
 * duration and the frame size from the 3GP file's own movie and track headers,
 * plays for that duration and then tells its listeners END_OF_MEDIA.
 */
package javax.microedition.media;

import java.io.InputStream;
import java.nio.channels.Channels;
import java.util.Iterator;
import java.util.Vector;

import javax.microedition.media.control.VideoControl;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;

final class VideoPlayer implements Player, VideoControl, Runnable
{
    private String contentType;
    private long duration;
    private int width;
    private int height;
    private int x;
    private int y;
    private boolean visible;
    private int state = UNREALIZED;
    private Thread playback;
    private Vector listeners = new Vector();

    VideoPlayer(InputStream stream, String type) throws MediaException
    {
        contentType = type;

        try
        {
            MovieBox movie = new IsoFile(Channels.newChannel(stream)).getMovieBox();
            MovieHeaderBox header = movie.getMovieHeaderBox();
            duration = header.getDuration() * 1000000L / header.getTimescale();
            Iterator tracks = movie.getBoxes(TrackBox.class).iterator();

            while (width == 0 && tracks.hasNext())
            {
                TrackHeaderBox track = ((TrackBox)tracks.next()).getTrackHeaderBox();
                width = (int)track.getWidth();
                height = (int)track.getHeight();
            }
        }
        catch (Exception e)
        {
            throw new MediaException("Can't read " + type + ": " + e);
        }
    }

    public synchronized void realize()
    {
        if (state == UNREALIZED)
        {
            state = REALIZED;
        }
    }

    public synchronized void prefetch()
    {
        realize();

        if (state == REALIZED)
        {
            state = PREFETCHED;
        }
    }

    public synchronized void start()
    {
        // On a closed player this stub's start() does nothing, whereas JSR-135 throws
        // IllegalStateException. It also never sends listeners STARTED or STOPPED events.
        prefetch();

        if (state == PREFETCHED)
        {
            state = STARTED;
            playback = new Thread(this);
            playback.start();
        }
    }

    public synchronized void stop()
    {
        if (state == STARTED)
        {
            state = PREFETCHED;
            playback = null;
            notifyAll();
        }
    }

    public synchronized void deallocate()
    {
        stop();

        if (state == PREFETCHED)
        {
            state = REALIZED;
        }
    }

    public synchronized void close()
    {
        stop();
        state = CLOSED;
    }

    /**
     * Plays for the media's duration, unless stop() or close() ends it first.
     */
    public void run()
    {
        Thread self = Thread.currentThread();

        synchronized (this)
        {
            long end = System.currentTimeMillis() + duration / 1000;
            long left;

            while (playback == self && (left = end - System.currentTimeMillis()) > 0)
            {
                try
                {
                    wait(left);
                }
                catch (InterruptedException e)
                {
                }
            }

            if (playback != self)
            {
                return;
            }
            stop();
        }

        Vector current = (Vector)listeners.clone();

        for (int i = 0; i < current.size(); i++)
        {
            ((PlayerListener)current.elementAt(i)).playerUpdate(this, PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
        }
    }

    public long setMediaTime(long now)
    {
        // The requested time is ignored and 0 returned, unlike JSR-135, which seeks and returns
        // the time actually set.
        return 0;
    }

    public long getMediaTime()
    {
        // Always 0 in this stub, where a JSR-135 player reports its playback position in
        // microseconds.
        return 0;
    }

    public synchronized int getState()
    {
        return state;
    }

    public long getDuration()
    {
        return duration;
    }

    public String getContentType()
    {
        return contentType;
    }

    /**
     * The count is ignored and the stub plays once, where JSR-135 repeats the media that many
     * times.
     */
    public void setLoopCount(int count)
    {
    }

    public void addPlayerListener(PlayerListener listener)
    {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener)
    {
        listeners.removeElement(listener);
    }

    public Control[] getControls()
    {
        return new Control[] {this};
    }

    public Control getControl(String type)
    {
        if (type.equals("VideoControl") || type.equals("javax.microedition.media.control.VideoControl"))
        {
            return this;
        }
        return null;
    }

    public Object initDisplayMode(int mode, Object arg)
    {
        return null;
    }

    public void setDisplayLocation(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public int getDisplayWidth()
    {
        return width;
    }

    public int getDisplayHeight()
    {
        return height;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }
}
