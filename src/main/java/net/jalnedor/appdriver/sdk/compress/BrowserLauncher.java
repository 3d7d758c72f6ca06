package net.jalnedor.appdriver.sdk.compress;

import android.content.Intent;

/**
 * Starts the browser intent from the tracker's context, posted to its handler.
 */
final class BrowserLauncher implements Runnable
{
    final k thread;
    private final Intent intent;

    BrowserLauncher(k thread, Intent intent)
    {
        this.thread = thread;
        this.intent = intent;
    }

    @Override
    public final void run()
    {
        // If no app handles the intent, ActivityNotFoundException is thrown and nothing here
        // catches it.
        thread.context.startActivity(intent);
    }
}
