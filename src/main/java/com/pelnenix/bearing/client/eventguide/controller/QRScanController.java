package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Bundle;
import android.webkit.URLUtil;

import com.pelnenix.bearing.client.eventguide.dialog.PostScanDialogFragment;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.stubs.camera.QrCamera;

import java.util.ArrayList;
import java.util.List;

/** Scans a QR code with the camera and offers what can be done with it. */
public class QRScanController extends GuideActivity implements QrCamera.Listener {

    static final String ADD_AS_CONTACT = "Add as Contact";
    static final String FOLLOW_LINK = "Follow Link";
    static final String CANCEL = "Cancel";

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is started on each resume and stopped on pause, so it is not kept while the
        // screen is in the background.
        QrCamera.start(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        QrCamera.stop();
    }

    @Override
    public void onCodeScanned(String text) {
        // Scans that arrive while the activity is finishing are ignored, so no dialog opens on a
        // closing screen.
        if (isFinishing()) {
            return;
        }
        List<String> items = new ArrayList<>();
        if (text.startsWith("MECARD")) {
            items.add(ADD_AS_CONTACT);
        } else if (URLUtil.isHttpUrl(text) || URLUtil.isHttpsUrl(text) || text.startsWith("nx://")) {
            items.add(FOLLOW_LINK);
        }
        items.add(CANCEL);
        Bundle args = new Bundle();
        args.putString("scanResult", text);
        args.putStringArray("dialogItems", items.toArray(new String[0]));
        PostScanDialogFragment dialog = new PostScanDialogFragment();
        dialog.setArguments(args);
        // Each scan shows a new dialog under the same tag.
        dialog.show(getSupportFragmentManager(), PostScanDialogFragment.class.getSimpleName());
    }
}
