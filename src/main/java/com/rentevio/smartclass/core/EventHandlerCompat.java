package com.rentevio.smartclass.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.rentevio.net.msg.Msg;

import java.lang.ref.WeakReference;

/**
 * Handles some of the console's messages. Register it with
 * {@link IRemoteControl#registerEventHandler(EventHandlerCompat)}.
 * <p>
 * A handler may show one page (an Activity) with {@link #openPage} / {@link #closePage()}; the
 * page's coming up and going away are reported through {@link #onPageOpened()} and
 * {@link #onPageClosed()}, on the main thread.
 */
public abstract class EventHandlerCompat {
    /**
     * Intent extra naming the handler class that opened a page.
     */
    static final String EXTRA_PAGE_OWNER = "com.rentevio.smartclass.core.PAGE_OWNER";

    private RemoteControl remoteControl;
    private WeakReference<Activity> page;
    private boolean pageRequested;

    /**
     * Called on the connection's thread for each message until a handler returns true.
     *
     * @return true if the message was handled
     */
    public abstract boolean onHandleMessage(Context context, IRemoteControl rc, Msg msg);

    /**
     * The client joined a console (main thread).
     */
    public void online(Context context, IRemoteControl rc) {
    }

    /**
     * The client left the console (main thread).
     */
    public void offline(Context context, IRemoteControl rc) {
    }

    /**
     * The remote control is shutting down (main thread).
     */
    protected void onTeardown() {
    }

    /**
     * The page opened by {@link #openPage} has come up.
     */
    protected void onPageOpened() {
    }

    /**
     * The page opened by {@link #openPage} has gone away.
     */
    protected void onPageClosed() {
    }

    /**
     * Handlers with a higher priority see messages first.
     */
    protected int getPriority() {
        return 0;
    }

    /**
     * Starts this handler's page.
     *
     * @param data    intent data, may be null
     * @param options activity options, may be null
     * @param flags   intent flags
     * @param extras  intent extras, may be null
     */
    protected void openPage(Class<? extends Activity> cls, Uri data, Bundle options, int flags, Bundle extras) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, cls);
        intent.setData(data);
        intent.addFlags(flags);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_PAGE_OWNER, getClass().getName());
        pageRequested = true;
        context.startActivity(intent, options);
    }

    /**
     * Finishes this handler's page, if it is showing.
     */
    protected void closePage() {
        pageRequested = false;
        Activity activity = page != null ? page.get() : null;
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Runs the task on the main thread: now if called there, else posted.
     */
    protected void runOnUiThread(Runnable task) {
        RemoteControl.runOnMainThread(task);
    }

    /**
     * Queues a message to the console.
     *
     * @return false when offline
     */
    protected boolean sendMsg(Msg msg) {
        RemoteControl rc = remoteControl;
        return rc != null && rc.sendMsg(msg);
    }

    /**
     * Resolves a URL relative to the console's web server, e.g. "/images/a.jpg" becomes
     * "http://server-ip:port/images/a.jpg". URLs with a scheme are returned unchanged.
     *
     * @return the URL, or null for a null URL or a relative one while offline
     */
    protected String getRealUrl(String url) {
        RemoteControl rc = remoteControl;
        return rc != null ? rc.getRealUrl(url) : null;
    }

    /**
     * @return the application context, or null before registration
     */
    protected Context getContext() {
        RemoteControl rc = remoteControl;
        return rc != null ? rc.getContext() : null;
    }

    // ------------------------------------------------------------------
    // Called by RemoteControl
    // ------------------------------------------------------------------

    final void attach(RemoteControl rc) {
        remoteControl = rc;
    }

    /**
     * A page this handler opened was created.
     */
    final void attachPage(Activity activity) {
        if (!pageRequested) {
            // Closed before it came up, or restored after it was closed.
            activity.finish();
            return;
        }
        boolean opened = page == null || page.get() == null;
        page = new WeakReference<>(activity);
        if (opened) {
            onPageOpened();
        }
    }

    /**
     * A page this handler opened was destroyed.
     */
    final void detachPage(Activity activity) {
        if (page == null || page.get() != activity) {
            return;
        }
        if (activity.isChangingConfigurations()) {
            // It is recreated at once and attaches again.
            return;
        }
        page = null;
        onPageClosed();
    }
}
