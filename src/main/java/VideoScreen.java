/*
 * Full-screen canvas that shows one Player's video and reports when it ends. PlaybackController
 * creates a new one for each segment and calls startPlayback. playerUpdate forwards END_OF_MEDIA
 * to onPlaybackFinished, which drives the next segment, while Stop and the # key call back into
 * the controller.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class VideoScreen extends Canvas implements CommandListener, PlayerListener
{
    private Player player;
    private Displayable previous;
    private PlaybackController controller;
    private VideoControl videoControl;
    private StringBuffer keyBuffer = new StringBuffer();

    private Command stopCommand = new Command("Stop", Command.BACK, 1);
    private Command startCommand = new Command("Start", Command.BACK, 1);

    public VideoScreen(Displayable previous, Player player, PlaybackController controller, String title)
    { 
        this.previous = previous;
        this.player = player;
        this.controller = controller;
        this.setTitle(title);
        player.addPlayerListener(this);
        
        addCommand(stopCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable s)
    {
        if (command == stopCommand)
        {
            // Stops both players through the controller and returns to the menu.
            controller.stopPlayback();
            J2MEHTTPVideoMidlet.display.setCurrent(previous);
        }
        else if (command == startCommand)
        {
            repaint();
            startPlayback();
        }
    }

    protected final void paint(Graphics g)
    {
        g.setColor(0, 0, 0); // black background
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
    * Starts playback.
    */
    public final void startPlayback()
    {
        try
        {
            // When the player offers no VideoControl, it is started without a video area.
            videoControl = (VideoControl)player.getControl("VideoControl");

            if (videoControl != null)
            {
                // show the video centred on this canvas
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                // Centres the video: a 176x208 canvas with a 176x144 video places it at (0, 32).
                videoControl.setDisplayLocation((getWidth() - videoControl.getDisplayWidth()) / 2, (getHeight() - videoControl.getDisplayHeight()) / 2);
                videoControl.setVisible(true);
            }

            player.start();

            repaint();
        }
        catch (Exception e)
        {
            Alert alert = new Alert("Error", e.getMessage(), null, AlertType.ERROR);
            J2MEHTTPVideoMidlet.display.setCurrent(alert);
            e.printStackTrace();
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData)
    {
        // Only the end of media is handled; the controller then shows the next segment or replays
        // this one.
        if (event == PlayerListener.END_OF_MEDIA)
        {
            controller.onPlaybackFinished();
        }
    }

    protected final void keyPressed(int keyCode)
    {
        // The # key shows the controller's log on the info form.
        if (keyCode == KEY_POUND)
        {
            controller.showInfo(keyBuffer.toString());
        }
    }
}
