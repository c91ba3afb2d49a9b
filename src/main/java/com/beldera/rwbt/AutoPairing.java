/*
 * Answers Bluetooth pairing requests without user input. init registers a new AutoPairingReceiver
 * for ACTION_PAIRING_REQUEST that holds the given pin, and unInit unregisters that receiver.
 */
package com.beldera.rwbt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;

public class AutoPairing
{
    private final Context mContext;
    private AutoPairingReceiver receiver;

    public AutoPairing(Context context)
    {
        mContext = context;
    }

    //注册配对请求的接收者，以 pin 应答
    public void init(String pin)
    {
        receiver = new AutoPairingReceiver();
        receiver.pairingCode = pin;
        mContext.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
    }

    public void unInit()
    {
        if (receiver != null)
        {
            // Nulling the field turns a second unInit into a no-op.
            mContext.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
