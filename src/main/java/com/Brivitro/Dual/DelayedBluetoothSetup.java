/*
 * Waits the given number of seconds on its own thread, then calls setup on the discovery object
 * unless cancel was called during the wait.
 */
package com.Brivitro.Dual;

public class DelayedBluetoothSetup implements Runnable
{
	private volatile boolean _alive = true;
	private long	_delayTime;
	
	private BluetoothDiscoveryObject	_bdo;
	
	DelayedBluetoothSetup(long delayTime, BluetoothDiscoveryObject bdo)
	{
		_delayTime	= delayTime;
		_bdo		= bdo;
	}

	@Override
	public void run()
	{
		try
		{
			// Converts seconds to milliseconds, for example 3 to 3000. An interrupt ends the wait
			// early, and setup still runs if the task was not cancelled.
			Thread.sleep(_delayTime * 1000);
		}
		catch (Exception ex) {}
		
		if (_alive)
		{
	    	_bdo.setup();
		}
	}
	
	public void cancel()
	{
		_alive = false;
	}
}
