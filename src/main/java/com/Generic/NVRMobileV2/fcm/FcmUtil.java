/*
 * Obtains a Firebase instance-ID token on a background thread and stores it in the application
 * object for other code to read. It deletes the instance ID again when the application's
 * getNotification() reports false. The static IsRegistered flag is shared by every FcmUtil
 * instance and gates both init() and unRegister(). As a result, a later init() after a successful
 * registration does nothing, and unRegister() acts only once a token was received.
 */
package com.Generic.NVRMobileV2.fcm;

import android.content.Context;
import android.util.Log;

import com.Generic.NVRMobileV2.RentavelApplication;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;

public class FcmUtil {
    private static final String TAG = "Rentavel_FCM";
    private static boolean IsRegistered = false;
    public Context context = null;

    public FcmUtil(){ }

    public void init(Context context_)
    {
        context = context_;
        if(IsRegistered) return;
        Thread registerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG,"Firebase APP註冊");
                    FirebaseInstanceId.getInstance().getInstanceId()
                            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                @Override
                                public void onComplete(Task<InstanceIdResult> task) {
                                    // On failure the token is cleared and the flag reset, so the
                                    // next init() tries again.
                                    if (!task.isSuccessful()) {
                                        Log.e(TAG, "getInstanceId failed", task.getException());
                                        RentavelApplication.getInstance().Token = null;
                                        IsRegistered  = false;
                                        return;
                                    }

                                    String token = task.getResult().getToken();
                                    RentavelApplication.getInstance().Token = token;
                                    Log.e(TAG, "Firebase Token received");
                                    IsRegistered  = true;
                                    // Registration always completes first, and the token stays in
                                    // the application object even after the instance ID is
                                    // deleted.
                                    if(!RentavelApplication.getInstance().getNotification())
                                    {
                                        // The listener runs on the main thread, where the blocking delete may not run.
                                        unRegister();
                                    }

                                }
                            });
                }catch (Exception e){}
            }
        });
        registerThread.start();
    }

    public void unRegister()
    {
        // Does nothing unless a token was received; the deletion blocks on network I/O, so it runs
        // on its own thread.
        if (IsRegistered) {
            Thread unregisterThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FirebaseInstanceId.getInstance().deleteInstanceId();
                        Log.d(TAG,"FirebaseAPP反註冊");
                        // The flag is reset only after a successful deletion; an IOException
                        // leaves it set.
                        IsRegistered = false;
                    } catch (IOException e) {
                    }
                }
            });
            unregisterThread.start();
        }
    }
}
