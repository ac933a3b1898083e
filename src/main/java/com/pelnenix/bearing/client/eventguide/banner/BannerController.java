/*
 * Connects a banner image view to the bound BannerService. On connection it registers itself as
 * the service's delegate and asks for a banner at once. Each later bannerTimerFired call swaps in
 * the service's next banner or hides the view. start binds, and stop detaches the delegate and
 * unbinds; resume and pause reach the rotation only while the service is connected. shown holds
 * the banner currently on screen, so a tap can open its nx URL.
 */
package com.pelnenix.bearing.client.eventguide.banner;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Banner;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.view.LoadableImageView;

/**
 * Shows the banner that the bound {@link BannerService} rotates in an image view (hidden while there
 * is none); a tap opens the banner's nx URL. Call start/resume/pause/stop from the screen's lifecycle.
 */
public class BannerController implements ServiceConnection, IBannerServiceDelegate {

    private final AViewController activity;
    private final LoadableImageView bannerView;
    private BannerService service;
    private Banner shown;
    /**
     * Whether bindService succeeded; stop unbinds only then, since unbinding a connection that was
     * never bound throws.
     */
    private boolean bound;

    public BannerController(AViewController activity, LoadableImageView bannerView) {
        this.activity = activity;
        this.bannerView = bannerView;
        // Hidden until a banner with an image arrives.
        bannerView.setVisibility(View.GONE);
        bannerView.setBitmapHandler(new BitmapHandlerFactory(activity).getBitmapHandler());
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // shown is read at tap time, so the tap follows whichever banner is displayed; a
                // banner without an nx URL ignores taps.
                if (shown != null && !TextUtils.isEmpty(shown.getNxUrl())) {
                    BannerController.this.activity.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(BannerController.this.activity, shown.getNxUrl()));
                }
            }
        });
    }

    public void start() {
        bound = activity.bindService(new Intent(activity, BannerService.class), this, Context.BIND_AUTO_CREATE);
    }

    public void resume() {
        // Before the service connects, resume and pause do nothing; the connection itself shows
        // the first banner.
        if (service != null) {
            service.resumeBannerRotation();
        }
    }

    public void pause() {
        if (service != null) {
            service.pauseBannerRotation();
        }
    }

    public void stop() {
        if (service != null) {
            // The delegate is cleared first so the service stops calling back into a stopped
            // screen.
            service.setDelegate(null);
            service = null;
        }
        if (bound) {
            activity.unbindService(this);
            bound = false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Any other binder is ignored, leaving service null.
        if (binder instanceof BannerService.BannerServiceBinder) {
            service = ((BannerService.BannerServiceBinder) binder).getService();
            service.setDelegate(this);
            // Shows a banner right away instead of waiting for the first rotation.
            bannerTimerFired();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    @Override
    public void bannerTimerFired() {
        // shown is reset on every call, so a rotation without a banner also clears the tap target.
        shown = service == null ? null : service.getNextBanner();
        if (shown == null || TextUtils.isEmpty(shown.getImageUrl())) {
            bannerView.setVisibility(View.GONE);
            return;
        }
        bannerView.setVisibility(View.VISIBLE);
        bannerView.setContentDescription(activity.getString(com.pelnenix.bearing.R.string.event_guide_banner));
        // The image is requested at the screen's full pixel width and the height set in the view's
        // layout params.
        bannerView.setLoadable(new SizedLoadable(shown.getImageUrl(), activity.getResources().getDisplayMetrics().widthPixels,
                bannerView.getLayoutParams().height));
    }
}
