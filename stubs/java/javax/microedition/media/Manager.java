/*
 * Stand-in for the phone's media Manager, ahead of MicroEmulator's (which
 * plays audio only): it plays video/3gpp from a stream through VideoPlayer.
 * It opens no locator, so it reports no protocol.
 */
package javax.microedition.media;

import java.io.InputStream;

public final class Manager
{
    public static String[] getSupportedContentTypes(String protocol)
    {
        return new String[] {"video/3gpp"};
    }

    public static String[] getSupportedProtocols(String contentType)
    {
        return new String[0];
    }

    public static Player createPlayer(InputStream stream, String type) throws MediaException
    {
        // A null type throws here, while JSR-135's Manager tries to detect it.
        if (!"video/3gpp".equals(type))
        {
            throw new MediaException("Can't play " + type);
        }
        return new VideoPlayer(stream, type);
    }
}
