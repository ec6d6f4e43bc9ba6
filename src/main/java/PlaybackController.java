/*
 * Plays one demo as a chain of numbered segments, loading each from the JAR or over HTTP while the
 * previous one plays. The constructor picks the segment count and source, then run checks the
 * media type on its own thread and starts a PlaybackTask, which loads the next segment into data.
 * prefetchPlayer turns data into a ready Player, and showVideo hands it to a new VideoScreen. The
 * screen's end-of-media callback reaches onPlaybackFinished, which calls playNext to show the next
 * player and start the next load. With two players, one is shown while the other is prefetched; in
 * single-player mode player 0 is rebuilt after each segment ends.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class PlaybackController implements Runnable, CommandListener
{
    private Displayable previous;
    private Form infoForm;
    private VideoScreen videoScreen = null;
    /**
     * Number of segments in the chosen demo: the upper bound for segment and the divisor of both
     * progress percentages.
     */
    int total = 0;
    /**
     * One-based number of the next segment to load; PlaybackTask increments it after each
     * successful load.
     */
    int segment = 1;
    private int playedCount = 0;
    /**
     * Used only as the prefix of the status text: 2 normally, 1 in single-player mode.
     */
    private int playerCount = 2;
    private int durationSec = 0;
    /**
     * Index of the player being shown in two-player mode; the other slot holds the prefetched next
     * segment.
     */
    int current = 0;
    private Player[] players;
    private String name;
    /**
     * Bytes of the most recently loaded segment; each load replaces them, and prefetchPlayer
     * builds a player from them.
     */
    private byte[] data;
    private String mimeType = "video/3gpp";
    private String baseUrl;
    String url;
    String extension = ".3gp";
    String downloadProgress = "D0%";
    private String playProgress = "P0%";
    private String durationText = "0 sec";
    boolean singlePlayer;
    /**
     * Set by stopPlayback and once every segment has been loaded; while it is true,
     * onPlaybackFinished neither advances nor replays.
     */
    boolean stopped = false;
    /**
     * False while a segment is loading, so a segment that ends before the next download completes
     * is shown again.
     */
    boolean finished = false;
    boolean started = false;

    private StringBuffer logBuffer = new StringBuffer();

    private Command okCommand = new Command("Ok", Command.OK, 3);

    /**
     * Creates a new Playback controller
     */
    public PlaybackController(Displayable previous, String name)
    {
        this.previous = previous;
        this.name = name;
        infoForm = new Form("INFO");
        infoForm.addCommand(okCommand);
        infoForm.setCommandListener(this);

        singlePlayer = J2MEHTTPVideoMidlet.singlePlayer;

        if (singlePlayer == true)
        {
            playerCount = 1;
        }
        // Two slots are allocated even in single-player mode, where only slot 0 is used.
        players = new Player[2];

        if (this.name.equals("demo1"))
        {
            local = false;
            total = 3;
            baseUrl = "http://www.mediademo.example/j2mes/demo1/demo1_";
        }
        else if (this.name.equals("demo2"))
        {
            local = false;
            total = 7;
            baseUrl = "http://www.mediademo.example/j2mes/demo2/demo2_";
        }
        else if (this.name.equals("demo3"))
        {
            local = false;
            total = 9;
            baseUrl = "http://www.mediademo.example/j2mes/demo3/demo3_";
        }
        else if (this.name.equals("offlinedemo"))
        {
            // The offline demo reads segments from the JAR by name and needs no baseUrl; url is
            // then used only for its extension.
            local = true;
            total = 5;
        }

        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Executes this playback and downloading task.
     */
    public final void run()
    {
        try
        {
            url = buildUrl(segment, extension);
            mimeType = J2MEHTTPVideoMidlet.getMimeType(url);
            J2MEHTTPVideoMidlet.checkContentType(mimeType);
            startTask();
        }
        catch (Exception e)
        {
            showError(e);
        }
    }

    private void updateStatus()
    {
        try
        {
            String str = playerCount + ":" + downloadProgress + " " + playProgress + " " +
                durationText;
            log(str);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Pads the segment number to three digits: 7 gives 007, 42 gives 042 and 123 stays 123.
     */
    String buildUrl(int seg, String ext)
    {
        String u;

        if (seg < 10)
        {
            u = baseUrl + "00" + seg + ext;
        }
        else if (seg < 100)
        {
            u = baseUrl + "0" + seg + ext;
        }
        else
        {
            u = baseUrl + seg + ext;
        }

        return u;
    }

    public final void commandAction(Command cmd, Displayable disp)
    {
        if (cmd == okCommand)
        {
            stopPlayback();
            J2MEHTTPVideoMidlet.display.setCurrent(previous);
        }
    }

    public final void stopPlayback()
    {
        // The flag is set first so that an end-of-media event during cleanup does not start
        // another segment.
        stopped = true;

        try
        {
            // Each player is stopped in its own try, so a null or failing slot does not keep the
            // other from stopping.
            players[0].stop();
        }
        catch (Exception e)
        {
        }

        try
        {
            players[1].stop();
        }
        catch (Exception e)
        {
        }

        try
        {
            if (players[0] != null)
            {
                players[0].close();
                players[0] = null;
            }

            if (players[1] != null)
            {
                players[1].close();
                players[1] = null;
            }
        }
        catch (Exception e)
        {
        }

        data = null;
 
        System.gc();
        Runtime.getRuntime().gc();
    }

    private void startTask()
    {
        Thread t = new Thread(new PlaybackTask(this));
        t.start();
    }

    /**
     * Called when the shown segment reaches its end. If the next segment has finished loading,
     * two-player mode flips current to the prefetched player before playNext. Otherwise the same
     * player is shown again, replaying its segment until the load completes.
     */
    public final void onPlaybackFinished()
    {
        log("finish playing: " + playedCount);

        if (stopped == false)
        {
            if (finished == true)
            {
                if (singlePlayer == false)
                {
                    current = (current + 1) % 2;
                }
                playNext();
            }
            else
            {
                try
                {
                    showVideo(current);
                }
                catch (Exception e)
                {
                    showError(e);
                }
            }
        }

        log("Free Memory: " + Runtime.getRuntime().freeMemory());
 
        System.gc();
        Runtime.getRuntime().gc();
        log("Free Memory: " + Runtime.getRuntime().freeMemory());
    }

    void playNext()
    {
        try
        {
            if (singlePlayer == false)
            {
                playedCount++;
                durationText = durationSec + " sec";
                // Integer percentage of segments shown: with total 7, the third segment gives 300
                // / 7 = 42.
                int percent = playedCount * 100 / total;
                playProgress = "P" + percent + "%";
                updateStatus();
                showVideo(current);
                log("player: " + current + " is playing ..." + playedCount);
                // Starts loading the following segment while this one plays; that task then
                // prefetches the other player.
                startTask();
            }
            else
            {
                // Single-player mode builds player 0 from data only now that the previous segment
                // has ended; prefetchPlayer closes the old player first.
                prefetchPlayer(0);
                playedCount++;
                durationText = durationSec + " sec";

                int percent = playedCount * 100 / total;
                playProgress = "P" + percent + "%";
                updateStatus();
                showVideo(0);

                log("player: 0 is playing ..." + playedCount);
                startTask();
            }
        }
        catch (Exception e)
        {
            showError(e);
        }
        catch (OutOfMemoryError oome)
        {
            showError(new Exception("OutOfMemoryError"));
        }
    }

    boolean local = true;

    private void log(String s)
    {
        logBuffer.append(s + "\n");
    }

    /**
     * Replaces the player in slot p with one built from the current data, realizes and prefetches
     * it, and adds its length to durationSec. Each failing step is rethrown with a short message
     * naming that step.
     */
    void prefetchPlayer(int p) throws Exception
    {
        log("preFetch: " + p);

        try
        {
            // The stream keeps the array it was given, so later loads that replace data do not
            // affect this player.
            InputStream is = new ByteArrayInputStream(data);

            if (players[p] != null)
            {
                players[p].close();
                players[p] = null;
            }
            log(mimeType);
            players[p] = Manager.createPlayer(is, mimeType);
        }
        catch (Exception e)
        {
            throw (new Exception("Can't createPlayer."));
        }

        try
        {
            players[p].realize();
        }
        catch (Exception e)
        {
            throw (new Exception("Can't realize."));
        }

        try
        {
            players[p].prefetch();
        }
        catch (Exception e)
        {
            throw (new Exception("Can't prefetch."));
        }

        try
        {
            // getDuration is in microseconds; an unknown duration of -1 divides to 0 seconds.
            int sec = (int)(players[p].getDuration() / 1000000L);
            durationSec += sec;
        }
        catch (Exception e)
        {
            // A failure here is reported through showError, which also stops playback, instead of
            // being thrown.
            showError(new Exception("Can't getDuration!"));
        }
    }

    public final void showInfo(String txt)
    {
        infoForm.deleteAll();
        infoForm.append(logBuffer.toString() + "\n" + txt);
        J2MEHTTPVideoMidlet.display.setCurrent(infoForm);
    }

    private void showVideo(int p)
    {
        String str = playerCount + ":" + downloadProgress + " " + playProgress +
            " " + durationText;
        // A new screen is made for each segment and registers itself as listener on the player;
        // its title carries the current status text.
        videoScreen = new VideoScreen(previous, players[p], this, str);
        J2MEHTTPVideoMidlet.display.setCurrent(videoScreen);

        videoScreen.startPlayback();
    }

    void showError(Exception e)
    {
        stopPlayback();
        String txt = e.toString();
        infoForm.deleteAll();
        infoForm.append(txt);
        log(txt);
        J2MEHTTPVideoMidlet.display.setCurrent(infoForm);
    }

    /**
     * Reads the whole segment resource into data. The name is built as name_00N plus the
     * extension, which gives a three-digit number for segments 1 to 9, for example
     * /offlinedemo_003.3gp.
     */
    static void loadLocal(PlaybackController controller) throws Exception
    {
        String filename = "/" + controller.name + "_00" + controller.segment + controller.extension;
        InputStream is = controller.getClass().getResourceAsStream(filename);
        DataInputStream dis = new DataInputStream(is);
        controller.data = readBody(dis, -1);
        controller.log(filename + ": " + controller.data.length);

        // Integer download percentage: segment 3 of 9 gives 33.
        int percent = controller.segment * 100 / controller.total;
        controller.downloadProgress = "D" + percent + "%";
        controller.updateStatus();

        dis.close();
    }

    /**
     * With a negative length, reads until the end of the stream; otherwise reads exactly length
     * bytes and throws EOFException if the stream ends first. A 4096-byte buffer is used, so a
     * length of 10000 takes reads of 4096, 4096 and 1808. A length of 0 returns an empty array
     * without reading.
     */
    private static byte[] readBody(InputStream in, int length) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int remaining = length;

        while (length < 0 || remaining > 0)
        {
            int max = (length < 0 || remaining > buffer.length) ? buffer.length : remaining;
            int n = in.read(buffer, 0, max);
            if (n == -1)
            {
                break;
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }

        if (length >= 0 && remaining > 0)
        {
            throw new EOFException();
        }

        return out.toByteArray();
    }

    static void loadRemote(PlaybackController controller) throws Exception
    {
        System.gc();
        controller.log(controller.url);
        HttpConnection httpConnection = (HttpConnection)Connector.open(controller.url);
        httpConnection.setRequestMethod("GET");
        httpConnection.setRequestProperty("Connection", "Keep-Alive");
        httpConnection.setRequestProperty("Accept", "video/3gpp");
        httpConnection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");

        int HTTPResponseCode = httpConnection.getResponseCode();
        // getLength returns -1 when the server sends no length, which makes readBody read until
        // the stream ends.
        int contentLength = (int)httpConnection.getLength();

        // Any status other than 200 closes the connection and aborts this load, with the code in
        // the message.
        if (HTTPResponseCode != HttpConnection.HTTP_OK)
        {
            httpConnection.close();
            throw (new Exception("HTTP Response Code = " + HTTPResponseCode));
        }

        DataInputStream dis = httpConnection.openDataInputStream();
        try
        {
            controller.data = readBody(dis, contentLength);
        }
        finally
        {
            dis.close();
            httpConnection.close();
        }
        controller.log(controller.url + ": " + controller.data.length);
        int percent = controller.segment * 100 / controller.total;
        controller.downloadProgress = "D" + percent + "%";
        controller.updateStatus();
    }
}
