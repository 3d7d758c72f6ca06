package net.jalnedor.appdriver.sdk.compress;

import android.content.Intent;

/**
 * Starts the browser intent from the tracker's context, posted to its handler.
 */
final class n implements Runnable
{
    final k a;
    private final Intent b;

    n(k thread, Intent intent)
    {
        a = thread;
        b = intent;
    }

    @Override
    public final void run()
    {
        a.a_6.startActivity(b);
    }
}
