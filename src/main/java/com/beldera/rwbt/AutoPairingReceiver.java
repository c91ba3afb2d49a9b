/*
 * Answers Bluetooth pairing-request broadcasts by giving the remote device a PIN. It does nothing
 * if autoPairing is off or the intent carries no device. The PIN is pairingCode's bytes in the
 * platform default charset, set through a reflective call.
 */
package com.beldera.rwbt;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;

public class AutoPairingReceiver extends BroadcastReceiver
{
    /**
     * Both fields are public and mutable, and onReceive reads them on every broadcast, so a change
     * takes effect from the next request.
     */
    public boolean autoPairing = true;
    public String pairingCode  = "0000";

    /**
     * Returns the Boolean that the hidden method returns, or false if looking it up or calling it
     * throws.
     */
    public boolean setPin(BluetoothDevice btDevice, byte[] pin)
    {
        boolean result;

        try
        {
            // setPin is a hidden API, so it is called via reflection
            Class btClass = btDevice.getClass();
            Method setPinRef = btClass.getDeclaredMethod("setPin", new Class[] { byte[].class });
            // The cast unboxes the result, so a null return throws here and is caught below as
            // false.
            result = (Boolean) setPinRef.invoke(btDevice, new Object[] { pin });
        }
        catch (SecurityException e)
        {
            result = false;
        }
        catch (IllegalArgumentException e)
        {
            result = false;
        }
        catch (Exception e) {
            result = false;
        }

        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action))
        {
            if(autoPairing == false)
            {
                return;
            }

            if(device == null)
            {
                return;
            }

            setPin(device, pairingCode.getBytes());
        }
    }
}
