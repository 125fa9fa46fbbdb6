// Stand-in for the AugSns social SDK's listeners.
package com.augcloud.mobile.socialengine.controller.listeners;

public class SnsListeners {
    public interface SnsSsoListener {
        void onStart();

        void onProgress();

        void onFinish(Object result);

        void onError(Object error);
    }
}
