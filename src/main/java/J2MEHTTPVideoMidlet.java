/*
 * Starts the application, limits unactivated use to a few launches, and hosts the main menu.
 * startApp calls checkTrial, which keeps one record in the record store holding a timestamp, an
 * activation key and a launch count. saveRecord rewrites that record by deleting and recreating
 * the store. A demo chosen from the menu is handed to PlaybackController, and the activation form
 * stores a valid code so that later trial checks pass. The constructor probes the device once with
 * isSinglePlayer, and the result and the Display are kept in static fields that the playback
 * classes read; they also call getMimeType and checkContentType before playback.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class J2MEHTTPVideoMidlet extends MIDlet implements CommandListener, ItemCommandListener
{
    private Command selectCommand;
    private List optionList;
    /**
     * Shared with PlaybackController and VideoScreen, which switch screens through it; set in
     * startApp and cleared in destroyApp.
     */
    public static Display display;
    /**
     * True when the device could not prefetch a second player while one was playing; each
     * PlaybackController copies it when created.
     */
    public static boolean singlePlayer = false;

    private Form activationForm;
    private RecordStore recordStore = null;
    private String timestamp;
    private TextField activationCodeField;

    /**
     * Number of unactivated launches allowed; checkTrial refuses a launch once the stored count
     * has reached this value.
     */
    private int maxAttempts = 2;

    private Command activateCommand = new Command("Activate", Command.ITEM, 2);
    private Command exitCommand = new Command("Exit", Command.EXIT, 1);
    private Command backCommand = new Command("Back", Command.BACK, 2);
    private Command linkCommand = new Command("Link", Command.ITEM, 2);

    public J2MEHTTPVideoMidlet()
    {
        // An exception anywhere here, for example a missing icon, skips every later setup step,
        // including the single-player probe.
        try
        {
            Image cmdImage = Image.createImage("/icons/command.png");
            Image aboutImage = Image.createImage("/icons/about.png");

            selectCommand = new Command("Select", Command.ITEM, 1);
            optionList = new List("OPTIONS", List.IMPLICIT);

            optionList.append("demo1", cmdImage);
            optionList.append("demo2", cmdImage);
            optionList.append("demo3", cmdImage);
            optionList.append("offlinedemo", cmdImage);
            optionList.append("about", aboutImage);

            optionList.setSelectCommand(selectCommand);
            optionList.setCommandListener(this);

            optionList.addCommand(selectCommand);
            optionList.addCommand(exitCommand);

            // form
            activationForm = new Form("Activation");
            activationCodeField = new TextField("Activation Code: ", "", 10, TextField.EMAILADDR);
            activationForm.append(activationCodeField);
            activationForm.append("You can get the activation code at " +
                "http://www.mediademo.example/j2me.php " +
                "for this application.\n");

            activationForm.addCommand(activateCommand);
            activationForm.setCommandListener(this);

            singlePlayer = isSinglePlayer();
        }
        catch (Exception e)
        {
        }
    } 

    /**
     * Replaces all stored state with one record of the form timestamp::key--count. The store is
     * freshly created each time, so that record gets ID 1, which is the ID checkTrial reads.
     */
    private void saveRecord(String key, int count)
    {
        try
        {
            String storeName = "J2MEHTTPVideo";

            // The store is deleted whenever any record store exists; a failed delete, such as when
            // this store does not exist yet, is ignored so that creation still proceeds.
            if (RecordStore.listRecordStores() != null)
            {
                try
                {
                    RecordStore.deleteRecordStore(storeName);
                }
                catch (Exception e)
                {
                }
            }
            recordStore = RecordStore.openRecordStore(storeName, true);

            timestamp = Calendar.getInstance().getTime().toString();

            // For example, a second unactivated launch writes the timestamp followed by
            // ::########--2.
            String recStr = timestamp + "::" + key + "--" + count;
            byte[] bytes = recStr.getBytes();
            recordStore.addRecord(bytes, 0, bytes.length);
 
            System.out.println(recStr + " size: " + bytes.length);

            recordStore.closeRecordStore();
            System.out.println("SaveRMS ok");
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Returns whether the menu may be shown, counting unactivated launches in the stored record.
     * With maxAttempts 2, the first launch finds no record and writes count 1, and the second
     * reads 1, writes 2 and passes. The third reads 2 and returns false. An activated key passes
     * without touching the record. Any exception leaves the result true, including a record too
     * large for the 100-byte buffer.
     */
    private boolean checkTrial()
    {
        boolean result = true;

        try
        {
            byte[] bytes = new byte[100];
            int recordSize = -1;
            recordStore = RecordStore.openRecordStore("J2MEHTTPVideo", true);

            String msg = "ACTIVATION_TYPE has: " + recordStore.getNumRecords() + " record";
            System.out.println(msg);

            // Any count other than one, including the zero of a first launch, is reset to a fresh
            // unactivated record with count 1.
            if (recordStore.getNumRecords() != 1)
            {
                // "########" marks an install that is not activated
                String key = "########";
                int count = 1;
                // The store is closed before saveRecord, which deletes and reopens it.
                recordStore.closeRecordStore();
                saveRecord(key, count);
            }
            else
            {
                recordSize = recordStore.getRecord(1, bytes, 0);
                String recStr = new String(bytes, 0, recordSize);

                // Splits on the first :: and the first --. An activated record ending in ---1
                // still yields count -1, because the first -- comes right after the key.
                int p1 = recStr.indexOf("::");
                int q1 = recStr.indexOf("--");
                String part1 = recStr.substring(0, p1);
                String key = recStr.substring(p1 + 2, q1);
                String part3 = recStr.substring(q1 + 2);
                int count = Integer.parseInt(part3);

                String str = part1 + "^" + key + "^" + count;
                System.out.println(str);
                recordStore.closeRecordStore();

                // Any other key is a saved activation code, so result stays true and the record is
                // left unchanged.
                if (key.equals("########"))
                {
                    if (count >= maxAttempts)
                    {
                        result = false;
                    }
                    else
                    {
                        count++;
                        saveRecord(key, count);
                    }
                }
            }
        }
        catch (Exception e)
        {
        }

        return result;
    }

    public void startApp()
    {
        // startApp also runs when the MIDlet resumes from pause, so the Display is fetched only
        // once; each call still runs checkTrial and so counts as a launch.
        if (display == null)
        {
            display = Display.getDisplay(this);
        }

        if (checkTrial() == true)
        {
            display.setCurrent(optionList);
        }
        else
        {
            display.setCurrent(activationForm);
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean b)
    {
        display = null;
        System.gc();
    }

    public void commandAction(Command cmd, Item item)
    {
        // Opens the site through the platform, then exits the MIDlet whatever platformRequest
        // returned or threw.
        if (cmd == linkCommand)
        {
            try
            {
                platformRequest("http://www.mediademo.example");
            }
            catch (Exception e)
            {
            }

            destroyApp(true);
            notifyDestroyed();
        }
    }

    public void commandAction(Command cmd, Displayable disp)
    {
        if (cmd == selectCommand)
        {
            // The action is chosen by the text of the selected entry, so these names must match
            // the strings appended in the constructor.
            String name = optionList.getString(optionList.getSelectedIndex());

            if (name.equals("demo1") || name.equals("demo2") || name.equals("demo3") || name.equals("offlinedemo"))
            {
                // The controller starts its own threads and takes over the display; nothing here
                // keeps a reference to it.
                new PlaybackController(optionList, name);
            }
            else
            {
                if (name.equals("about"))
                {
                    Form about = new Form("About");

                    StringItem stringItem = new StringItem(" J2MEHTTPVideo v1.2 ", null);
                    stringItem.setLayout(Item.LAYOUT_CENTER);
                    about.append(stringItem);
                    about.append(new StringItem("Author: ", "Sample Author"));
                    about.append(new StringItem("Date: ", "May 12, 2008\n"));
                    StringItem siteItem = new StringItem(null, "http://www.mediademo.example\n",
                        Item.HYPERLINK);
                    siteItem.setItemCommandListener(this);
                    siteItem.setDefaultCommand(linkCommand);
                    about.append(siteItem);
                    about.append(new StringItem(null, "=================\n"));

                    // Passing null asks Manager for every content type and every protocol the
                    // device supports; both lists are shown for diagnosis.
                    String[] contentTypes = Manager.getSupportedContentTypes(null);
                    String[] protocols = Manager.getSupportedProtocols(null);
                    about.append(new StringItem("SupportedContentTypes\n", null));
                    for (int i = 0; i < contentTypes.length; i++)
                    {
                        about.append(new StringItem(null, contentTypes[i] + ", "));
                    }

                    about.append(new StringItem("SupportedProtocols\n", null));
                    for (int i = 0; i < protocols.length; i++)
                    {
                        about.append(new StringItem(null, protocols[i] + ", "));
                    }

                    about.addCommand(backCommand);
                    about.setCommandListener(this);
                    display.setCurrent(about);
                }
            }
        }
        else if (cmd == backCommand)
        {
            display.setCurrent(optionList);
        }
        else if (cmd == exitCommand)
        {
            destroyApp(false);
            notifyDestroyed();
        }
        else if (cmd == activateCommand)
        {
            Alert alert;
            int fieldLen = activationCodeField.size();

            if (fieldLen != 8)
            {
                alert = new Alert("Activation Code",
                    "Activation Code should be" + " 8 digits",
                    null, AlertType.ERROR);
                alert.setTimeout(3 * 1000);
                // An Alert shown this way returns to the activation form after its 3-second
                // timeout.
                display.setCurrent(alert);
            }
            else
            {
                String text1 = activationCodeField.getString();

                System.out.println(text1);
                // the code is checked by its characters at positions 1, 3, 5 and 7
                String c1 = text1.substring(1, 2);
                String c2 = text1.substring(3, 4);
                String c3 = text1.substring(5, 6);
                String c4 = text1.substring(7, 8);
                String cstr = c1 + c2 + c3 + c4;
                System.out.println(cstr);
                boolean valid = false;

                if (c1.equals("V")&&
                    c2.equals("P")&&
                    c3.equals("T")&&
                    c4.equals("H"))
                {
                    valid = true;
                }
                
                if (valid == true)
                {
                    // Storing the entered code with count -1 replaces the unactivated marker, so
                    // every later checkTrial passes.
                    saveRecord(activationCodeField.getString(), -1);
                    display.setCurrent(optionList);
                }
                else
                {
                    alert = new Alert("Activation Code",
                        "Invalid activation code",
                    null, AlertType.ERROR);
                    alert.setTimeout(3 * 1000);
                    display.setCurrent(alert);
                }
            }
        }
    }

    /**
     * Throws unless some supported content type contains the given string. Matching is by
     * substring, so video/3gpp also matches any longer entry that includes it.
     */
    public static void checkContentType(String contentType) throws Exception
    {
        String[] contentTypes = Manager.getSupportedContentTypes(null);
        boolean found = false;

        for (int i = 0; i < contentTypes.length; i++)
        {
            if (contentTypes[i].indexOf(contentType) != -1)
            {
                found = true;

                break;
            }
        }

        if (!found)
        {
            throw (new Exception("Can't support type " + contentType));
        }
    }

    /**
     * Maps the last four characters of the URL, lowercased, to a MIME type, so the extension must
     * be a dot plus three characters; a URL ending in _001.3GP yields .3gp and video/3gpp. Unknown
     * extensions throw, and a URL shorter than four characters makes substring throw.
     */
    public static String getMimeType(String url) throws Exception
    {
        String ext = null;

        String mimeType = null;
        ext = url.substring(url.length() - 4).toLowerCase();

        if ((ext.equals(".mpg")) || (ext.equals(".avi")))
        {
            mimeType = "video/mpeg";
        }
        else if ((ext.equals(".mid")) || (ext.equals(".kar")))
        {
            mimeType = "audio/midi";
        }
        else if (ext.equals(".jts"))
        {
            mimeType = "audio/x-tone-seq";
        }
        else if (ext.equals(".amr"))
        {
            mimeType = "audio/amr";
        }
        else if (ext.equals(".awb"))
        {
            mimeType = "audio/amr-wb";
        }
        else if (ext.equals(".gif"))
        {
            mimeType = "image/gif";
        }
        else if (ext.equals(".mp3"))
        {
            mimeType = "audio/mp3";
        }
        else if (ext.equals(".3gp"))
        {
            mimeType = "video/3gpp";
        }
        else if (ext.equals(".mp4"))
        {
            mimeType = "video/mp4";
        }
        else
        {
            throw (new Exception("Can't support extention " + ext));
        }

        return mimeType;
    }

    /**
     * Tests whether the device can prefetch a second player while a first one is playing, using
     * the bundled offline clip. Player 1 is started and kept running while player 2 is realized
     * and prefetched, and a failure in either attempt makes the result true.
     */
    private boolean isSinglePlayer()
    {
        boolean result = false;

            String mimeType = "video/3gpp";
            String url = "/offlinedemo_004.3gp";
            String msg;
            Player p1 = null;
            Player p2 = null;
        try
        {
            p1 = Manager.createPlayer(this.getClass().getResourceAsStream(url), mimeType);
            p1.realize();
            p1.prefetch();
            p1.start();
        }
        catch (Exception ex1)
        {
            result = true;
            msg = "In isSinglePlayer(): p1 - " + ex1.toString();
            System.out.println(msg);
        }

        try
        {
            p2 = Manager.createPlayer(this.getClass().getResourceAsStream(url), mimeType);
            p2.realize();
            p2.prefetch();
        }
        catch (Exception ex2)
        {
            result = true;
            msg = "In isSinglePlayer(): p2 - singlePlayer is true " + ex2.toString();
            System.out.println(msg);
        }

        msg = "In isSinglePlayer(): singlePlayer is " + result;
        System.out.println(msg);

        // Either player may be null if its creation failed, so each cleanup step swallows its own
        // exception; p1 is stopped before closing because it was started.
        try
        {
            p1.stop();
            p1.close();
        }
        catch (Exception ex1)
        {
        }

        try
        {
            p2.close();
        }
        catch (Exception ex2)
        {
        }

        return result;
    }
}
