import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.ui.CommandUI;

import com.sun.net.httpserver.HttpServer;

/**
 * The jobs of J2MEHTTPVideo, run in MicroEmulator's headless host with a memory record store.
 */
public class J2MEHTTPVideoTest
{
    // launch, trial, activation, About and Exit

    @Test
    public void launchShowsTheOptions() throws Exception
    {
        start();
        List list = (List)await("OPTIONS");
        String[] names = {"demo1", "demo2", "demo3", "offlinedemo", "about"};

        // The size is checked first, so a missing or extra entry fails before the entries are
        // compared one by one.
        assertEquals(names.length, list.size());
        for (int i = 0; i < names.length; i++)
        {
            assertEquals(names[i], list.getString(i));
        }
    }

    @Test
    public void trialShowsActivationFromTheThirdStart() throws Exception
    {
        start();
        await("OPTIONS");
        // restart() re-runs the midlet inside the emulator that start() created, so each call
        // counts as one more launch; the third launch gives Activation instead of OPTIONS.
        restart();
        await("OPTIONS");
        restart();
        await("Activation");
    }

    @Test
    public void activationRefusesCodes() throws Exception
    {
        start();
        restart();
        restart();
        // The code field is taken as the form's first item, and the same object is reused for both
        // attempts.
        TextField code = (TextField)((Form)await("Activation")).get(0);

        code.setString("1234");
        press("Activate");
        // A 4-digit code fails the length check before any validity check; the 8-digit code below
        // gets past it and fails with a different message.
        assertEquals("Activation Code should be 8 digits", ((Alert)await("Activation Code")).getString());

        // This waits for the alert to give way to the form again; otherwise press("Activate")
        // could search the Alert's commands and fail.
        await("Activation");
        code.setString("12345678");
        press("Activate");
        assertEquals("Invalid activation code", ((Alert)await("Activation Code")).getString());
    }

    @Test
    public void aboutShowsVersionAndDeviceTypesAndOpensTheSite() throws Exception
    {
        start();
        select("about");
        Form about = (Form)await("About");

        assertEquals(" J2MEHTTPVideo v1.2 ", about.get(0).getLabel());
        // Item 6 shows each supported content type followed by ", ". The Manager stub lists only
        // video/3gpp, which gives "video/3gpp, ".
        assertEquals("video/3gpp, ", ((StringItem)about.get(6)).getText());
        press("Back");
        await("OPTIONS");

        // A one-element array lets the lambda store a value, since it can only capture effectively
        // final locals; the array keeps the text of the latest message.
        final String[] request = new String[1];
        Message.addListener((level, title, text, throwable) -> request[0] = text);
        select("about");
        Item site = ((Form)await("About")).get(3);
        // what the host does when its select key is pressed on the link
        Method selectItem = Item.class.getDeclaredMethod("select");
        // getDeclaredMethod finds the method even though it is not public, but invoke would throw
        // IllegalAccessException without setAccessible.
        selectItem.setAccessible(true);
        selectItem.invoke(site);
        await("Launcher");
        // The pause gives the host time to report the URL request before request[0] is read.
        Thread.sleep(500);
        assertEquals("MIDlet requests that the device handle the following URL: http://www.mediademo.example", request[0]);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        start();
        await("OPTIONS");
        press("Exit");
        await("Launcher");
    }

    @Test
    public void mimeTypeFollowsTheExtension() throws Exception
    {
        // The upper-case .3GP still maps to video/3gpp, so extensions are matched regardless of
        // case.
        assertEquals("video/3gpp", J2MEHTTPVideoMidlet.getMimeType("/demo1_001.3GP"));
        try
        {
            J2MEHTTPVideoMidlet.getMimeType("/clip.mov");
            fail();
        }
        catch (Exception e)
        {
            assertEquals("Can't support extention .mov", e.getMessage());
        }
    }

    @Test
    public void contentTypeMustBeListedByTheDevice() throws Exception
    {
        // video/3gpp returns normally because the Manager stub lists it; video/mp4 is not listed,
        // so it throws.
        J2MEHTTPVideoMidlet.checkContentType("video/3gpp");
        try
        {
            J2MEHTTPVideoMidlet.checkContentType("video/mp4");
            fail();
        }
        catch (Exception e)
        {
            assertEquals("Can't support type video/mp4", e.getMessage());
        }
    }

    // offline and online demos

    @Test
    public void offlineDemoPlaysAllSegmentsWithTwoPlayers() throws Exception
    {
        start();
        select("offlinedemo");
        // the segments last 1, 2, 1, 1 and 2 seconds
        await("2:D100% P100% 7 sec");
        // The pound key on the playback canvas brings up the INFO form with the play log.
        phone().keyPressed(Canvas.KEY_POUND);
        String log = ((StringItem)((Form)await("INFO")).get(0)).getText();

        for (int i = 1; i <= 5; i++)
        {
            String name = "/offlinedemo_00" + i + ".3gp";
            // The log is passed as the assertion message, so a failure shows all of it. Each
            // segment must appear with its byte size, for example "/offlinedemo_003.3gp: "
            // followed by that file's length. The "00" + i naming only holds for i up to 9.
            assertTrue(log, log.contains(name + ": " + new File("src/main/resources" + name).length()));
        }
        press("Ok");
        await("OPTIONS");
    }

    @Test
    public void offlineDemoPlaysThroughOnePlayer() throws Exception
    {
        start();
        // The flag is set after start() but before the demo is chosen. Being static, it stays set
        // for later tests in the same JVM unless something resets it.
        J2MEHTTPVideoMidlet.singlePlayer = true;
        select("offlinedemo");
        // The total is still 1+2+1+1+2 = 7 seconds. Only the leading digit differs from the
        // two-player test.
        await("1:D100% P100% 7 sec");
        press("Stop");
        await("OPTIONS");
    }

    @Test
    public void onlineDemoDownloadsAndPlaysItsSegments() throws Exception
    {
        HttpServer server = serve("stubs/www");

        try
        {
            start();
            select("demo1");
            // the segments last 1, 2 and 1 seconds
            await("2:D100% P100% 4 sec");
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void onlineDemoShowsTheHttpError() throws Exception
    {
        // a server that has demo1's first segment only
        File demo1 = new File(Files.createTempDirectory("www").toFile(), "j2mes/demo1");
        demo1.mkdirs();
        Files.copy(new File("stubs/www/j2mes/demo1/demo1_001.3gp").toPath(), new File(demo1, "demo1_001.3gp").toPath());
        // The temp folder two levels above demo1 becomes the root, so the first segment is found
        // and every later request gets 404.
        HttpServer server = serve(demo1.getParentFile().getParent());

        try
        {
            start();
            select("demo1");
            Form info = (Form)await("INFO");
            // the first segment's end does not take the error away
            Thread.sleep(1500);
            // The first segment lasts 1 second, so after 1.5 seconds its end has passed;
            // assertSame shows the same INFO form is still on screen.
            assertSame(info, phone().getCurrent());
            assertEquals("java.lang.Exception: HTTP Response Code = 404", ((StringItem)info.get(0)).getText());
            press("Ok");
            await("OPTIONS");
        }
        finally
        {
            // Stopping in finally frees port 80 for the next test even when this one fails.
            server.stop(0);
        }
    }

    private static void start()
    {
        Headless.main(new String[] {"--usesystemclassloader", "J2MEHTTPVideoMidlet"});
    }

    private static void restart()
    {
        ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    private static DisplayAccess phone()
    {
        // The access is looked up on every call, so after restart() it follows the newly started
        // midlet.
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static Displayable await(String title) throws InterruptedException
    {
        // 300 polls 100 ms apart give each screen about 30 seconds to appear.
        for (int i = 0; i < 300; i++)
        {
            Displayable current = phone().getCurrent();
            if (current != null && title.equals(current.getTitle()))
            {
                return current;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("expected " + title + ", shows " + phone().getCurrent().getTitle());
    }

    private static void press(String label)
    {
        DisplayAccess phone = phone();
        // The first command whose label matches is dispatched, as if the user had chosen it on the
        // current displayable. If none matches, the test fails.
        Vector commands = phone.getCurrentUI().getCommandsUI();

        for (int i = 0; i < commands.size(); i++)
        {
            Command command = ((CommandUI)commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label))
            {
                phone.commandAction(command, phone.getCurrent());
                return;
            }
        }
        fail("no command " + label);
    }

    private static void select(String name) throws InterruptedException
    {
        List list = (List)await("OPTIONS");

        // There is no break, so if a name appears twice the last entry is selected. An absent name
        // leaves the selection unchanged, and Select is still pressed.
        for (int i = 0; i < list.size(); i++)
        {
            if (list.getString(i).equals(name))
            {
                list.setSelectedIndex(i, true);
            }
        }
        press("Select");
    }

    private static HttpServer serve(final String root) throws IOException
    {
        // The address and port are fixed, so create throws IOException if port 80 is taken or
        // cannot be bound. A backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);

        server.createContext("/", exchange ->
        {
            // The request path is appended to the root as it stands.
            File file = new File(root + exchange.getRequestURI().getPath());
            if (file.isFile())
            {
                exchange.sendResponseHeaders(200, file.length());
                exchange.getResponseBody().write(Files.readAllBytes(file.toPath()));
            }
            else
            {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            // Closing ends the exchange for both the 200 and 404 cases.
            exchange.close();
        });
        server.start();
        return server;
    }
}
