package com.ixvivel;

import android.content.Context;

import java.lang.ref.WeakReference;

final class WeakContextRunnable implements Runnable {
    final TheConnect connect;

    private Context context;

    private WeakReference contextRef;

    private int state;

    public WeakContextRunnable(TheConnect connect, Context context) {
        this.connect = connect;
        this.context = context;
        this.contextRef = new WeakReference(context);
        this.state = 0;
    }

    @Override
    public final void run() {
        switch (this.state) {
            case 0:
                TheConnect.getInstance(this.context).trackEvent((Context) this.contextRef.get());
                break;
            default:
                break;
        }
    }
}
