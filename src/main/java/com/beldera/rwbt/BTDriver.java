/*
 * Sends bytes to a Bluetooth device over an RFCOMM socket opened on channel 1 by address,
 * returning 0 on success and negative codes on failure. connect must run before write. connect and
 * write share one static lock, so their calls are serialised across all instances; disconnect
 * closes the socket without taking it. connected is the flag that write checks before using the
 * socket.
 */
package com.beldera.rwbt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BTDriver 
{
	private final static UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothSocket mSocket;
	private final static Object lock = new Object();
	private boolean connected = false;
	
	public  int connect(String address)
	{
		synchronized(lock)
		{
			BluetoothDevice device;
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// -1008 is returned when the device has no default Bluetooth adapter.
			if (bluetoothAdapter == null)
				return -1008;

			device = bluetoothAdapter.getRemoteDevice(address);
			try 
			{
				@SuppressWarnings("rawtypes")
				Class clazz = device.getClass();
				@SuppressWarnings("unchecked")
				Method m = clazz.getMethod("createRfcommSocket",new Class[]{int.class});
				try 
				{
					mSocket = (BluetoothSocket) m.invoke(device, 1);
					// Discovery is cancelled before connecting because an active scan slows the
					// connection.
					bluetoothAdapter.cancelDiscovery();
					try 
					{
						mSocket.connect();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
						connected = false;
						try 
						{
							mSocket.close();
						} 
						catch (IOException e2) 
						{
							e2.printStackTrace();
						}
						// -1004 is the I/O failure code; disconnect and write use it too.
						return -1004;
					}
				} 
				catch (IllegalArgumentException e) 
				{
					e.printStackTrace();
				} 
				catch (IllegalAccessException e) 
				{
					e.printStackTrace();
				} 
				catch (InvocationTargetException e) 
				{
					e.printStackTrace();
				}
			} 
			catch (SecurityException e) 
			{
				e.printStackTrace();
			} 
			catch (NoSuchMethodException e) 
			{
				e.printStackTrace();
			}
			
			connected = true;
		}
		
		return 0;
	}

    public int disconnect() 
    {
        connected = false;
 
        if (this.mSocket == null) {
            return 0;
        }
 
        try {
            this.mSocket.close();
        } catch (IOException e) {
            return -1004;
        }
        return 0;
    }
 
	/**
	 * Writes num bytes starting at offset in one blocking call. Returns -1005 if not connected and
	 * -1004 if the stream write throws.
	 */
	public int write(byte[] buffer, int offset,int num, int timeout)
	{
		synchronized(lock)
		{
			if (isconnected() == false)
				return -1005;
	        
			try 
			{
				this.mSocket.getOutputStream().write(buffer,offset,num);
			}
			catch(Exception e)
			{
				return -1004;
			}
			
	        return 0;
		}
	}
	
	public int read(byte[] buffer, int offset, int num, int timeout)
	{
		synchronized(lock)
		{
			if (isconnected() == false)
				return -1005;
			return -1007;
		}
	}
	
	 public boolean isconnected() 
	   {
	        return this.connected;
	   }
	
}
