/*
 * Detects when the phone is turned face down or face up, using the accelerometer's z axis plus
 * smoothed gyroscope readings to confirm a flip. It then drives the screen through an
 * IPowerCallback. Going face down dims, locks or shows an alert; going face up wakes the screen
 * and dismisses the keyguard on a background task. One shared instance keeps all flip state in
 * fields. startTracking must run before any sensor event arrives, because it sets the sensor and
 * keyguard managers that onSensorChanged uses.
 */
package com.welrevo.sdk.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;

import java.util.LinkedList;

public class RotationAlgorithm implements SensorEventListener {

	/**
	 * Shared instance created by the first getInstance call and reused by every later call.
	 */
	private static RotationAlgorithm sInstance;

	private Context mContext;

	private SensorManager mSensorManager;
    private KeyguardManager mKeyguardManager;

    /**
     * Optional observer; both callbacks are skipped while it is null.
     */
    private OnPhoneRotatedListener mListener = null;

    private final int mThreshold = 50;
    /**
     * Window size for both history lists: the newest 20 sensor events, whichever sensor produced
     * them.
     */
    private final int mSize = 20;

    /**
     * mFaceUp is the committed orientation; mLastFaceUp holds its value from the previous event,
     * so a difference marks a transition.
     */
    private boolean mFaceUp = true;
    private boolean mLastFaceUp = true;
    /**
     * mFlipPending means a flip was seen but not yet confirmed by rotation; mFlipConfirmed means
     * the gyroscope confirmed it.
     */
    private boolean mFlipPending = false;
    private boolean mFlipConfirmed = false;
    private boolean mFirstEvent = false;
    private boolean mPendingFaceUp = true;
    /**
     * When true, z readings are read inverted when committing orientation, and mPendingFaceUp is
     * applied once rotation around z is detected.
     */
    private boolean mFlipped = false;
    private boolean mEnabled = true;
    private boolean mDimmed = false;
    private boolean mPlatinumEnabled = false;
    private boolean mSuppressAlert = false;
    private boolean mWaitingForUnlock = false;
    private boolean mLockWhenFlat = false;
    private boolean mLongTimeout = false;
    /**
     * Set by startTracking; the face-up listening timeout counts from here.
     */
    private long mStartTime;
    /**
     * Time the device last turned face down, which starts the 4 second face-down window.
     */
    private long mLastUnlockTime;

    private IPowerCallback mCallback;

    /**
     * A new object is made for each reading, so samples already stored in the history lists are
     * never changed afterwards.
     */
    private SensorAttributes mAccel = new SensorAttributes();
	private SensorAttributes mMagnet = new SensorAttributes();

	private LinkedList<SensorAttributes> mAccelHistory = new LinkedList<SensorAttributes>();
	private LinkedList<SensorAttributes> mMagnetHistory = new LinkedList<SensorAttributes>();

	public interface OnPhoneRotatedListener {
		public void onFaceUp();
		public void onFaceDown();
	}

    private RotationAlgorithm(Context context) {
    	mContext = context;

        mCallback = MyPowerUtils.getInstance(context);
    }

    /**
     * For an existing instance, this resets the enabled, dimmed and alert options and swaps the
     * context, but does not restart tracking.
     */
    public static RotationAlgorithm getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new RotationAlgorithm(context);
		} else {
            sInstance.mEnabled = true;
            sInstance.mDimmed = false;
            sInstance.mSuppressAlert = false;
            sInstance.setContext(context);
        }
		return sInstance;
	}

    /**
     * The cast holds because the constructor always assigns a MyPowerUtils to mCallback.
     */
    public void setContext(Context context) {
        if (mContext != context) {
            mContext = context;
            ((MyPowerUtils)mCallback).setContext(context);
        }
    }

    /**
     * Example: flags 0x14 leaves bit 0x2 clear, so tracking stays enabled; it also sets dimmed and
     * lock-when-flat, while alert suppression and the long timeout stay off.
     */
    public void setFlags(int flags) {
        // Bit 0x2 disables, bits 0x4, 0x8, 0x10 and 0x20 enable the matching option
        mEnabled = ((flags & 2) != 2);
        mDimmed = ((flags & 4) == 4);
        mSuppressAlert = ((flags & 8) == 8);
        mLockWhenFlat = ((flags & 0x10) == 0x10);
        mLongTimeout = ((flags & 0x20) == 0x20);
        startTracking();
    }

	/**
	 * Clears all flip state and both histories, then registers for sensor events again.
	 * mPlatinumEnabled keeps its previous value until the check's callback runs.
	 */
	public void startTracking() {
        mLastUnlockTime = 0;

        mFirstEvent = true;
        mFaceUp = true;
        mLastFaceUp = true;
        mFlipPending = false;
        mFlipConfirmed = false;
        mPendingFaceUp = true;
        mFlipped = false;
        mAccelHistory = new LinkedList<SensorAttributes>();
        mMagnetHistory = new LinkedList<SensorAttributes>();

        mStartTime = System.currentTimeMillis();

        PlatinumUtils.checkPlatinum(mContext, new IPlatinumCallback() {
            @Override
            public void onPlatinumChecked(boolean platinumEnabled) {
                mPlatinumEnabled = platinumEnabled;
            }
        });

        // Both sensors share this listener, so onSensorChanged tells them apart by sensor type.
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        // Sampling period in microseconds
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 50000);
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), 50000);

        mKeyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;

        if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mAccel = new SensorAttributes();
            mAccel.x = event.values[0];
            mAccel.y = event.values[1];
            mAccel.z = event.values[2];
        } else if (sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            mMagnet = new SensorAttributes();
            mMagnet.x = event.values[0];
            mMagnet.y = event.values[1];
            mMagnet.z = event.values[2];
        }

        // In landscape, the x and y axes are swapped, so the averages use the same axis meaning in
        // either orientation.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float tmpAccelX = mAccel.x;
                mAccel.x = mAccel.y;
                mAccel.y = tmpAccelX;
            } else if (sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                float tmpMagnetX = mMagnet.x;
                mMagnet.x = mMagnet.y;
                mMagnet.y = tmpMagnetX;
            }
        }

        // Each event appends the latest reading of both sensors, so the lists are never empty when
        // averaged below; once they pass 20 entries, the oldest is dropped.
        mAccelHistory.add(mAccel);
        if (mAccelHistory.size() > mSize) {
            mAccelHistory.poll();
        }
        mMagnetHistory.add(mMagnet);
        if (mMagnetHistory.size() > mSize) {
            mMagnetHistory.poll();
        }

        float avgAccelY = 0f;
        for (SensorAttributes historyAttributes : mAccelHistory) {
            avgAccelY += historyAttributes.y;
        }
        avgAccelY = avgAccelY / mAccelHistory.size();

        float avgAccelX = 0f;
        for (SensorAttributes historyAttributes : mAccelHistory) {
            avgAccelX += historyAttributes.x;
        }
        avgAccelX = avgAccelX / mAccelHistory.size();

        float avgMagnetX = 0f;
        for (SensorAttributes historyAttributes : mMagnetHistory) {
            avgMagnetX += historyAttributes.x;
        }
        avgMagnetX = avgMagnetX / mMagnetHistory.size();

        float avgMagnetY = 0f;
        for (SensorAttributes historyAttributes : mMagnetHistory) {
            avgMagnetY += historyAttributes.y;
        }
        avgMagnetY = avgMagnetY / mMagnetHistory.size();

        float avgMagnetZ = 0f;
        for (SensorAttributes historyAttributes : mMagnetHistory) {
            avgMagnetZ += historyAttributes.z;
        }
        avgMagnetZ = avgMagnetZ / mMagnetHistory.size();

        // If the first reading already shows the disabled-state orientation, it is treated as a
        // pending flip. The forced averages, |1| ≤ 3 and |2| > 1, make the next check take the
        // "pending" branch rather than "confirmed".
        if (mFirstEvent) {
            if (mAccel.z < -3 && mEnabled) {
                mFlipped = true;
                mPendingFaceUp = true;
                mFaceUp = true;
                mFlipPending = true;
                avgMagnetY = 1;
                avgMagnetX = 2;
            }
            if (mAccel.z > 3 && !mEnabled) {
                mFlipped = true;
                mPendingFaceUp = true;
                mFaceUp = false;
                mFlipPending = true;
                avgMagnetY = 1;
                avgMagnetX = 2;
            }
            mFirstEvent = false;
        }

        // Runs only when z contradicts the current orientation. A strong average rotation about y
        // (over 3) confirms the flip; otherwise rotation about x over 1 marks it pending. With
        // neither, the state is left as is.
        if ((mAccel.z < -3 && mFaceUp) || (mAccel.z > 3 && !mFaceUp)) {
            if (Math.abs(avgMagnetY) > 3) {
                mFlipConfirmed = true;
                mFlipPending = false;
            } else if (Math.abs(avgMagnetX) > 1){
                mFlipConfirmed = false;
                mFlipPending = true;
            }
        }

        // While a flip is pending, record which way z now points and whether that differs from the
        // committed orientation.
        if (mAccel.z > 3 && mFlipPending) {
            mPendingFaceUp = true;

            if (mPendingFaceUp != mFaceUp) {
                mFlipped = true;
            } else {
                mFlipped = false;
            }
        }
        if (mAccel.z < -3 && mFlipPending) {
            mPendingFaceUp = false;

            if (mPendingFaceUp != mFaceUp) {
                mFlipped = true;
            } else {
                mFlipped = false;
            }
        }

        // Orientation is committed only when the flip is confirmed or nothing is pending. With
        // mFlipped set, z = 9 commits face down instead of face up.
        if (mAccel.z > 3) {
            if (mFlipConfirmed || (!mFlipPending && !mFlipConfirmed)) {
                if (mFlipped) {
                    mFaceUp = false;
                    mPendingFaceUp = false;
                } else {
                    mFaceUp = true;
                    mPendingFaceUp = true;
                }
                mFlipPending = false;
                mFlipConfirmed = false;
            }
        }
        if (mAccel.z < -3) {
            if (mFlipConfirmed || (!mFlipPending && !mFlipConfirmed)) {
                if (mFlipped) {
                    mFaceUp = true;
                    mPendingFaceUp = true;
                } else {
                    mFaceUp = false;
                    mPendingFaceUp = false;
                }
                mFlipPending = false;
                mFlipConfirmed = false;
            }
        }

        // Sustained rotation about z (average over 3) applies the pending orientation even without
        // a confirmed flip.
        if (Math.abs(avgMagnetZ) > 3 && mFlipped) {
            mFaceUp = mPendingFaceUp;
            mFlipPending = false;
            mFlipConfirmed = false;
        }

        // Listening stops after 4 s face up, or after 60 s with the long-timeout flag.
        if (mFaceUp) {
            if (System.currentTimeMillis() > mStartTime + (mLongTimeout ? 60000 : 4000)) {
                mSensorManager.unregisterListener(this);
            }

            // On the transition to face up: stop listening, wake the screen if it was dimmed or
            // platinum is on, release the wake lock, then start the keyguard dismissal and notify
            // the observer.
            if (mLastFaceUp != mFaceUp) {
                mSensorManager.unregisterListener(this);
                if (mDimmed || mPlatinumEnabled) {
                    mCallback.wakeUpScreen();
                }
                mCallback.releaseWakeLock();
                new UnlockScreen().execute(1);
                if (mListener != null) {
                    mListener.onFaceUp();
                }
            }
        }
        else {
            // On the transition to face down, start the 4 s window. Dimming and platinum locking
            // happen only when tracking is enabled, but the alert does not depend on that.
            if (mLastFaceUp != mFaceUp) {
                mLastUnlockTime = System.currentTimeMillis();
                if (mEnabled) {
                    mCallback.dimScreen();
                    if (mPlatinumEnabled) {
                        mCallback.lockScreen();
                        mWaitingForUnlock = true;
                    }
                }
                mWaitingForUnlock = true;
                if (!mSuppressAlert) {
                    mCallback.showAlert();
                }
            }

            // Once face down for 4 s, or at once with lock-when-flat while enabled, stop
            // listening. Without platinum, lock if the keyguard is active, otherwise just release
            // the wake lock.
            if (System.currentTimeMillis() > mLastUnlockTime + 4000 || (mLockWhenFlat && mEnabled)) {
                mSensorManager.unregisterListener(this);
                if (!mPlatinumEnabled) {
                    if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
                        mCallback.lockScreen();
                        mWaitingForUnlock = false;
                    } else {
                        mCallback.releaseWakeLock();
                    }
                }
            }
            // Unlike the face-up callback, this fires on every face-down event, not only on the
            // transition.
            if (mListener != null) {
                mListener.onFaceDown();
            }
        }

        // Saved for the transition check on the next event.
        mLastFaceUp = mFaceUp;
	}

	/**
	 * One three-axis sample.
	 */
	private class SensorAttributes {
		public float x, y, z;
	}

    /**
     * Dismisses the keyguard on a background thread, so the sensor callback is not blocked by the
     * retry loop.
     */
    private class UnlockScreen extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... values) {
            mCallback.dismissKeyguard();
            // Retry for at most about two seconds
            int remainingMs = 2000;
            // Retries every 50 ms while the keyguard is not in restricted input mode and an unlock
            // is still wanted. The budget drops to -50 after 41 passes, which ends the loop.
            while (!mKeyguardManager.inKeyguardRestrictedInputMode() && (mWaitingForUnlock || mDimmed )) {
                try {
                    mCallback.dismissKeyguard();
                    Thread.sleep(50);
                    remainingMs -= 50;
                    if (remainingMs < 0) {
                        break;
                    }
                } catch (InterruptedException e) {
                    // An interrupted sleep skips that pass's countdown, and the loop continues.
                    e.printStackTrace();
                }
            }
            mCallback.dismissKeyguard();
            // Clears the flag also set by the face-down branch, whether or not the loop ran.
            mWaitingForUnlock = false;
            return 1;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(Integer result) {

        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Forwards each IPowerCallback action to PowerUtils, using the most recent context handed in
     * through setContext.
     */
    private final static class MyPowerUtils implements IPowerCallback {

        private static MyPowerUtils sMyPowerUtils;
        private Context mContext;

        /**
         * Only the first call's context is used at creation; later contexts arrive through
         * setContext.
         */
        public static MyPowerUtils getInstance(Context context) {
            if (sMyPowerUtils == null) {
                sMyPowerUtils = new MyPowerUtils(context);
            }
            return sMyPowerUtils;
        }

        public void setContext(Context context) {
            mContext = context;
        }

        private MyPowerUtils(Context context) {
            mContext = context;
        }

        @Override
        public void lockScreen() {
            PowerUtils.lockScreen(mContext);
        }

        @Override
        public void wakeUpScreen() {
            PowerUtils.wakeUpScreen(mContext);
        }

        @Override
        public void dimScreen() {
            PowerUtils.dimScreen(mContext);
        }

        @Override
        public void dismissKeyguard() {
            PowerUtils.dismissKeyguard(mContext);
        }

        @Override
        public void releaseWakeLock() {
            PowerUtils.releaseWakeLock(mContext);
        }

        @Override
        public void showAlert() {
            PowerUtils.showAlert(mContext);
        }
    }

}
