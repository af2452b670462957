package com.lanlazo.misnap.misnapworkflow_UX2.ui.overlay;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.lanlazo.misnap.barcode.events.SetBarcodeSpeedEvent;
import com.lanlazo.misnap.events.OnTorchStateEvent;
import com.lanlazo.misnap.events.ScaledPreviewSizeStickyEvent;
import com.lanlazo.misnap.events.TextToSpeechEvent;
import com.lanlazo.misnap.events.TorchStateEvent;
import com.lanlazo.misnap.misnapworkflow_UX2.R;
import com.lanlazo.misnap.params.CameraParamMgr;
import com.lanlazo.misnap.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Draw All overlay components including text prompts and buttons
 */

public class BarcodeOverlayFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreateView; updateTorchButton uses it, so the torch state must not be refreshed
     * before the view is inflated.
     */
    private ImageButton torchButton;

    private Handler handler;

    boolean torchAvailable;
    /**
     * torchAvailable starts false, so the button stays hidden until an OnTorchStateEvent reports a
     * torch.
     */
    boolean torchOn = false;

    /**
     * Only flips the local flag and builds a SET event with it; the button image is not changed
     * here, only through updateTorchButton.
     */
    private void toggleTorch() {
        torchOn = !torchOn;
        EventBus.getDefault().post(new TorchStateEvent("SET", torchOn));
    }


    private void updateTorchButton() {
        if (torchAvailable) {
            torchButton.setVisibility(View.VISIBLE);
            if (torchOn) {
                torchButton.setImageResource(R.drawable.misnap_torch_on);
            } else {
                torchButton.setImageResource(R.drawable.misnap_torch_off);
            }

            torchButton.postInvalidate();
        } else {
            torchButton.setVisibility(View.GONE);
        }
    }

    /**
     * Runs 10000 ms after each onResume unless onPause removes it first. It switches to hint mode
     * and requests speed 3, the top of the 1 to 3 range that BarcodeParamMgr.getBarcodeSpeed
     * reads.
     */
    Runnable hintTask = new Runnable() {
        @Override
        public void run() {
            setOverlayVisibility(true);
            EventBus.getDefault().post(new TextToSpeechEvent(R.string.z,2000));
            EventBus.getDefault().post(new SetBarcodeSpeedEvent(3));
        }
    };

    private void applyPreviewSize(View container, ScaledPreviewSizeStickyEvent event) {
        // The cast needs the container to sit in a FrameLayout; the overlay is centred at the
        // preview's scaled width and height.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        params.gravity = Gravity.CENTER;
        params.width = event.getWidth();
        params.height = event.getHeight();
        container.setLayoutParams(params);
        container.requestLayout();
    }

    /**
     * Shift computed GUI elements to match orientation locks
     */
    private void applyConstraints(View root, boolean forLandscape) {

        ConstraintLayout overlayLayout = (ConstraintLayout) root.findViewById(R.id.Y);
        final ConstraintSet set = new ConstraintSet();
        set.clone(overlayLayout);

        // Both branches constrain the same four edges (R.id.r top and bottom, R.id.c0 bottom,
        // R.id.Z top), against the i/h pair or the l/k pair; keep the two lists matched.
        set.connect(R.id.a0, ConstraintSet.RIGHT, R.id.j, ConstraintSet.LEFT);
        set.connect(R.id.b0, ConstraintSet.LEFT, R.id.m, ConstraintSet.RIGHT);

        // If layout is landscape (aside: not important whether orientation is portrait or landscape,
        // only which side of the screen the flashlight button is on)
        if (forLandscape) {
            set.connect(R.id.r, ConstraintSet.TOP, R.id.i, ConstraintSet.BOTTOM);
            set.connect(R.id.r, ConstraintSet.BOTTOM, R.id.h, ConstraintSet.TOP);

            set.connect(R.id.c0, ConstraintSet.BOTTOM, R.id.i, ConstraintSet.BOTTOM);
            set.connect(R.id.Z, ConstraintSet.TOP, R.id.h, ConstraintSet.TOP);

        } else {
            set.connect(R.id.r, ConstraintSet.TOP, R.id.l, ConstraintSet.BOTTOM);
            set.connect(R.id.r, ConstraintSet.BOTTOM, R.id.k, ConstraintSet.TOP);

            set.connect(R.id.c0, ConstraintSet.BOTTOM, R.id.l, ConstraintSet.BOTTOM);
            set.connect(R.id.Z, ConstraintSet.TOP, R.id.k, ConstraintSet.TOP);

        }

        set.applyTo(overlayLayout);

    }

    private void applyIconRotation(View root, boolean shouldRotate) {
        // Rotate barcode icon to match orientations
        ImageView icon = (ImageView) root.findViewById(R.id.n);
        if (shouldRotate) {
            // Rotation is set both ways so a later configuration change can undo an earlier 90
            // degree turn.
            icon.setRotation(90f);
        } else {
            icon.setRotation(0f);
        }
    }

    /**
     * true is hint mode: R.id.Y hidden, R.id.n and R.id.s shown; false reverses all three.
     * getView() must be non-null.
     */
    private void setOverlayVisibility(boolean toggleFromNormalHintMode) {
        getView().findViewById(R.id.Y).setVisibility(toggleFromNormalHintMode ? View.GONE : View.VISIBLE);
        getView().findViewById(R.id.n).setVisibility(toggleFromNormalHintMode ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.s).setVisibility(toggleFromNormalHintMode ? View.VISIBLE : View.GONE);
    }

    private CameraParamMgr paramMgr;

    /**
     * Checks for layouts that lock the preview to landscape, then decides
     * whether or not to render the barcode as though it too was landscape
     *
     * @return Whether or not to apply landscape constraint changes
     */
    private boolean isLandscapeLayout() {
        // Orientations 1 and 4 here and 2 and 3 in shouldRotateIcon are disjoint, so at most one
        // of the two adjustments applies, and only while the device is in portrait.
        if ((paramMgr.getCameraOrientation() == 1
                || paramMgr.getCameraOrientation() == 4)
                && Utils.getDeviceOrientation(requireActivity()) == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks for layouts that lock the preview to portrait, then decides
     * whether or not to render the barcode icon as though in landscape
     *
     * @return Whether or not to apply icon rotation
     */
    private boolean shouldRotateIcon() {
        if ((paramMgr.getCameraOrientation() == 2 || paramMgr.getCameraOrientation() == 3)
                && Utils.getDeviceOrientation(requireActivity()) == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.e) {
            toggleTorch();
        }
    }

    /**
     * Android Lifecycle - onConfigurationChanged
     * Reassembles layout after the overall user interface has finished changing
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Both adjustments are recomputed because the device orientation they test may have
        // changed.
        View root = getView();

        applyConstraints(root, isLandscapeLayout());
        applyIconRotation(root, shouldRotateIcon());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read the job settings passed in the launching intent
        JSONObject jobSettings;
        try {
            // A missing extra or unparsable JSON ends in the catch, so CameraParamMgr always
            // receives a non-null object.
            String jobSettingsJsonStr = requireActivity().getIntent().getStringExtra("misnap.lanlazo.com.JobSettings");
            jobSettings = new JSONObject(jobSettingsJsonStr);
        } catch (Exception exception) {
            jobSettings = new JSONObject();
            exception.printStackTrace();
        }
        // paramMgr must exist before onCreateView, which already calls isLandscapeLayout and
        // shouldRotateIcon.
        paramMgr = new CameraParamMgr(jobSettings);

    }

    /**
     * Android Lifecycle - onCreateView
     * Prepare inflation and event listener, construct layout programmatically
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate and gather references to the expected views
        View overlayView = inflater.inflate(R.layout.misnap_barcode_overlay, container, false);

        // Fetch View references
        torchButton = (ImageButton) overlayView.findViewById(R.id.e);

        // Add event listeners
        torchButton.setOnClickListener(this);

        // Applied to the inflated view directly, because getView() is still null until this method
        // returns.
        applyConstraints(overlayView, isLandscapeLayout());
        applyIconRotation(overlayView, shouldRotateIcon());

        return overlayView;
    }

    /**
     * Receive accurate measurements from the Camera Preview once the view is complete
     */
    @Subscribe(sticky = true)
    public void onEstablishedPreviewSizeStickyEvent(ScaledPreviewSizeStickyEvent event) {
        // Sticky: the last posted size can arrive as soon as the fragment subscribes in onResume,
        // when getView() already exists.
        applyPreviewSize(getView(), event);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OnTorchStateEvent event) {
        // Any other torchState leaves both flags unchanged, but the button is still refreshed.
        switch (event.torchState) {
            case -1: // no torch exists
                torchOn = false;
                torchAvailable = false;
                break;

            case 1: // torch on
                torchOn = true;
                torchAvailable = true;
                break;

            case 0: // torch off
                torchOn = false;
                torchAvailable = true;
                break;
        }

        updateTorchButton();
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.i("TAG", "onPause");


        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Dropping every pending callback keeps hintTask from touching the view while paused; the
        // handler is recreated in onResume.
        handler.removeCallbacksAndMessages(null);
        handler = null;

        // Reset locally only; a following OnTorchStateEvent can set it again.
        torchOn = false;
        updateTorchButton();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i("TAG","onResume");

        // Each resume starts in normal mode; hint mode returns after another 10 s.
        setOverlayVisibility(false);

        handler = new Handler();
        handler.postDelayed(hintTask, 10000);


        EventBus.getDefault().register(this);

        // Unlike toggleTorch's SET, this GET event carries no state; the button stays hidden until
        // an OnTorchStateEvent arrives.
        EventBus.getDefault().post(new TorchStateEvent("GET"));
    }
}
