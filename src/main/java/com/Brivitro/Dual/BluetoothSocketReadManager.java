/*
 * Runs a background loop that checks the shared Bluetooth socket list by writing a 32-byte zero
 * buffer to each socket, then closes and removes those whose write failed. Every pass holds the
 * list lock for the whole check, so sockets cannot be added or taken in the middle of it. Dead
 * sockets are gathered in a separate list and removed only after the iteration, because removing
 * them while iterating would invalidate the iterator. The socket currently marked as connected is
 * never removed here.
 */
package com.Brivitro.Dual;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

public class BluetoothSocketReadManager extends Thread
{	
	/**
	 * Set to false from another thread to end the loop once the current pass finishes.
	 */
	public boolean _shouldRun = true;
	
	public void run() 
	{
		ArrayList<BluetoothSocket> toRemoveList = new ArrayList<BluetoothSocket>();
		ArrayList<BluetoothSocket> socketList = BluetoothSocketManager.getInstance().getSocketList();
		//while connection open
		while (_shouldRun)
		{
			synchronized (socketList)
			{
				try
				{
					Iterator<BluetoothSocket> iterator = socketList.iterator();
					while (iterator.hasNext() == true)
					{		
						BluetoothSocket socket = iterator.next();
						
						try
						{
							//probe the socket with a write; a failed write marks it as dead
							byte[] emptyByteArray = new byte[32];
							Log.d("SEBA", "ADDING TO REMOVE LIST!! 1" + socket);
							emptyByteArray[0] = 0;
							Log.d("SEBA", "ADDING TO REMOVE LIST!! 2" + socket);
							socket.getOutputStream().write(emptyByteArray);
							Log.d("SEBA", "ADDING TO REMOVE LIST!! 3" + socket);
							
						}
						catch (IOException e)
						{
							// getConnectedSocket takes the manager's lock while this thread holds
							// the list lock, which is the lock order the manager allows.
							if (socket == BluetoothSocketManager.getInstance().getConnectedSocket())
							{
								Log.d("SEBA", "POOP SICLES!!");
							}
							else
							{
								e.printStackTrace();
								Log.d("SEBA", "ADDING TO REMOVE LIST!!" + socket);
								toRemoveList.add(socket);
							}
						}					
					}
				}
				catch (ConcurrentModificationException ex)
				{
					ex.printStackTrace();
				}
				//if there are any sockets to remove, remove them
				Iterator<BluetoothSocket> iterator = toRemoveList.iterator();
				while (iterator.hasNext() == true)
				{
					BluetoothSocket socket = iterator.next();
					Log.d("SEBA", "CLEARING REMOVE LIST!!" + socket);
					// Re-enters the list lock this thread already holds, so the removal happens
					// within the same pass.
					BluetoothSocketManager.getInstance().closeAndRemoveSocket(socket);
				}
				toRemoveList.clear();
				
			}

			
			// There is no sleep, so passes repeat back to back; yielding between them gives other
			// threads a chance at the list lock.
			yield();	
		}
	}
}
