/*
 * Lets only one click handler run at a time, then blocks all clicks for 300 ms after it finishes,
 * using one static gate shared by view, dialog, list-item and long-press listeners. Each listener
 * takes the gate with tryAcquire, runs its callback, then calls startCooldown to release it.
 */
package com.dortelix.sdk.playback;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

public final class ClickThrottle
{
    /**
     * Set while a throttled callback runs, so a click that arrives during it is dropped.
     */
    private static boolean busy       = false;
    /**
     * Epoch milliseconds before which no click is accepted; 0 means no cooldown.
     */
    private static long    blockedUntil = 0;

    /**
     * Succeeds only when nothing is running and the cooldown has passed; the check is strict, so
     * after startCooldown at 1000 ms the first accepted click is at 1301 ms.
     */
    public static boolean tryAcquire()
    {
        if (!busy && System.currentTimeMillis() > blockedUntil)
        {
            busy = true;
            return true;
        }
        return false;
    }

    public static void startCooldown()
    {
        // The cooldown is set before busy is cleared, so the gate never opens between the two
        // steps.
        blockedUntil = System.currentTimeMillis() + 300;
        busy = false;
    }

    public static abstract class ThrottledClickListener
        implements
            View.OnClickListener
    {
        public abstract void onThrottledClick();

        @Override
        public final void onClick(final View v)
        {
            if (ClickThrottle.tryAcquire())
            {
                this.onThrottledClick();
                ClickThrottle.startCooldown();
            }
        }
    }

    public static abstract class ThrottledDialogClickListener
        implements
            DialogInterface.OnClickListener
    {
        public abstract void onThrottledDialogClick(
                DialogInterface diallogInterface);

        @Override
        public final void onClick(final DialogInterface dialog, final int id)
        {
            if (ClickThrottle.tryAcquire())
            {
                this.onThrottledDialogClick(dialog);
                ClickThrottle.startCooldown();
            }
        }
    }

    public static abstract class ThrottledItemClickListener
        implements
            AdapterView.OnItemClickListener
    {
        public abstract void onThrottledItemClick(int position);

        @Override
        public final void onItemClick(
            final AdapterView<?> parent,
            final View view,
            final int position,
            final long id)
        {
            if (ClickThrottle.tryAcquire())
            {
                this.onThrottledItemClick(position);
                ClickThrottle.startCooldown();
            }
        }
    }

    public static abstract class ThrottledLongClickListener
        implements
            View.OnLongClickListener
    {
        public abstract boolean onThrottledLongClick();

        @Override
        public final boolean onLongClick(final View v)
        {
            if (ClickThrottle.tryAcquire())
            {

                this.onThrottledLongClick();
                ClickThrottle.startCooldown();
                return true;
            }
            return false;
        }
    }
}
