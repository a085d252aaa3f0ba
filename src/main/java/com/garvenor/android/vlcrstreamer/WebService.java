/*
 * Runs the local WebServer thread inside a started service. Each start command stops any live
 * server held in the static field and starts a fresh one, and onDestroy stops and clears it.
 * Binding is not supported, and START_NOT_STICKY keeps the system from recreating the service
 * after its process is killed.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class WebService extends Service {

/**
 * Static, so every instance of the service shares one server reference.
 */
private static WebServer server = null;

	@Override
	public void onCreate() {
Log.i("local_server", "dbg: ### WebService - onCreate ###");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
Log.i("local_server", "dbg: ### WebService - onDestroy ###");

if (server!=null)
{
	Log.i("local_server", "dbg: ### WebService - server exists... ###");
	if (server.isAlive())
	{
		Log.i("local_server", "dbg: ### WebService - server stopping... ###");
		server.stopThread();
		Log.i("local_server", "dbg: ### WebService - server stopped ! ###");
	}
	server = null;
}

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start and stop this service, not bind to it.
		return (null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
Log.i("local_server", "dbg: ### WebService - onStartCommand ###");

// A live server is stopped before a new one is created, so every start command, such as the one
// sent on each activity resume, begins with a fresh server.
if (server!=null)
{
	Log.i("local_server", "dbg: ### WebService - server already exists ###");
	
	if (server.isAlive())
	{
		Log.i("local_server", "dbg: ### WebService - server already running ###");
		server.stopThread();
		Log.i("local_server", "dbg: ### WebService - running server stopped ! ###");
	}
	server = null;
}


Log.i("local_server", "dbg: ### WebService - creating a new server... ###");
			server = new WebServer(WebService.this);
			server.startThread();

Log.i("local_server", "dbg: ### WebService - new server created ###");

		return(START_NOT_STICKY);
	}	

	@Override
	public boolean onUnbind(Intent intent) {
		return(super.onUnbind(intent));
	}
}
