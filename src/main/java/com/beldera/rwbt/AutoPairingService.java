/*
 * Keeps one AutoPairing helper for the service's lifetime: it is created and initialised with a
 * fixed code on create, and released on destroy. START_STICKY asks the system to recreate the
 * service after it is killed.
 */
package com.beldera.rwbt;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AutoPairingService extends Service 
{
	private static final Object lock = new Object();
    private static boolean isRunning = false;

    private AutoPairing pairing;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so clients only start and stop the service.
		return null;
	}
	
    @Override
    public void onCreate() {
        synchronized (lock) {
            isRunning = true;
        }
        pairing = new AutoPairing(this);
        // Created in onCreate so that onDestroy has an instance to uninitialise.
        pairing.init("0000");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (lock) {
            isRunning = false;
        }
        pairing.unInit();
    }
    
    public static boolean isRunning() {
        return isRunning;
    }
    

}
