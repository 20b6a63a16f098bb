/*
 * Stand-in for the Honeywell AIDC manager of the CT50 device SDK, which no registry serves. It
 * binds to no service: like the real binding, create reports the manager on the main thread
 * after it returns.
 */
package com.honeywell.aidc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AidcManager
{
    public interface CreatedCallback
    {
        void onCreated(AidcManager manager);
    }

    private boolean closed = false;

    private AidcManager()
    {
    }

    public static void create(Context context, final CreatedCallback callback)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onCreated(new AidcManager());
            }
        });
    }

    public BarcodeReader createBarcodeReader()
    {
        return new BarcodeReader();
    }

    public void close()
    {
        closed = true;
    }
}
