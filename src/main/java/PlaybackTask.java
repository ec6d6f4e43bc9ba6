/**
 * Loads one segment for a PlaybackController on its own thread, then starts or prepares playback.
 * It reads and writes the controller's segment, finished, started and stopped fields. finished is
 * false during the load and segment advances only after a successful one, while a segment past
 * total just sets stopped. The first load starts playing, with two-player mode prefetching player
 * 0 first. Later loads in two-player mode prefetch the player that is not current; in
 * single-player mode the bytes wait in data for playNext.
 */
final class PlaybackTask implements Runnable
{
    private final PlaybackController controller;

    PlaybackTask(PlaybackController controller)
    {
        this.controller = controller;
    }

    public final void run()
    {
        if (controller.segment <= controller.total)
        {
            controller.url = controller.buildUrl(controller.segment, controller.extension);

            try
            {
                controller.finished = false;

                if (controller.local == true)
                {
                    PlaybackController.loadLocal(controller);
                }
                else
                {
                    PlaybackController.loadRemote(controller);
                }

                controller.finished = true;
                controller.segment++;

                if (controller.started == false)
                {
                    controller.started = true;
                    if (controller.singlePlayer == true)
                    {
                        controller.playNext();
                    }
                    else
                    {
                        controller.prefetchPlayer(0);
                        controller.playNext();
                    }
                }
                else
                {
                    if (controller.singlePlayer == false)
                    {
                        int next = (controller.current + 1) % 2;
                        controller.prefetchPlayer(next);
                    }
                }
            }
            catch (Exception e)
            {
                controller.showError(e);
            }
            catch (OutOfMemoryError oome)
            {
                controller.showError(new Exception("OutOfMemoryError"));
            }
        }
        else
        {
            controller.stopped = true;
        }
    }
}
