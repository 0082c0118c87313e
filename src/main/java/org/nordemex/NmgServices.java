/*
 * Static front for the portal and metrics services. Initialise connects the portal and starts a
 * metrics session. Update polls both services and folds their statuses into one STATUS value,
 * applying portal switches to metrics when switches arrive or both services are ready. The focus
 * and terminate hooks take each service's returned task and either post it to the main thread or
 * run it.
 */
package org.nordemex;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class NmgServices 
{
		private static final String	METRICS_ID = "metrics";
	
		public static final int		STATUS_INVALID = 0;
		public static final int		STATUS_NO_NETWORK = 1;
		public static final int		STATUS_OK = 2;

		
		public static void AddSocialNetworkData(String name, String id)
		{
			NmgPortal.AddSocialNetworkData(name, id);
		}
		
		public static void ApplyPortalSwitches()
		{
			// Points metrics at the portal's service URL for "metrics", with the core id and
			// server timestamp, before the tuning switches are applied.
			NmgMetrics.SetConnectionParams(NmgPortal.GetServiceURL(METRICS_ID), NmgPortal.GetCoreID(), NmgPortal.GetServerTimestamp());
			
			String timeout = NmgPortal.GetSwitchValue("NMGMetricsBackgroundTimeout");
			String numStorageFiles = NmgPortal.GetSwitchValue("NMGMetricsNumStorageFiles");
			String storageFileSize = NmgPortal.GetSwitchValue("NMGMetricsStorageFileSize");
			String maxMemoryUsage = NmgPortal.GetSwitchValue("NMGMetricsMaxMemoryUsage");
			String initialStorageFileSize = NmgPortal.GetSwitchValue("NMGMetricsInitialStorageFileSize");
			
			// An empty value means the switch is unset and is skipped; non-numeric text makes
			// Integer.parseInt throw NumberFormatException out of this method.
			if (timeout.length() > 0)
				NmgMetrics.SetAppBackgroundTimeout(Integer.parseInt(timeout));
			
			// The four storage switches are applied together or not at all. They are passed in a
			// different order from the one they were read in: memory use, file size, file count,
			// then initial file size.
			if (numStorageFiles.length() > 0 && storageFileSize.length() > 0 && maxMemoryUsage.length() > 0 && initialStorageFileSize.length() > 0)
				NmgMetrics.SetSystemParams(Integer.parseInt(maxMemoryUsage), Integer.parseInt(storageFileSize), Integer.parseInt(numStorageFiles), Integer.parseInt(initialStorageFileSize));
		}
		
		public static boolean Deinitialise()
		{
			return true;
		}
		
		public static void FlushMetricsEvents(int numEvents)
		{
			NmgMetrics.FlushEvents(numEvents);
		}

		
		public static String GetCoreID()
		{
			return NmgPortal.GetCoreID();
		}
		
		public static String GetDeviceID()
		{
			return NmgPortal.GetDeviceID();
		}
		
		public static String GetSwitchValue(String name)
		{
			return NmgPortal.GetSwitchValue(name);
		}

		public static boolean Initialise(String gameEndPoint, String coreId, String deviceId, String deviceType)
		{
			boolean portalSuccess = NmgPortal.Connect(gameEndPoint, coreId, deviceId, deviceType);
			// The && short-circuits, so no metrics session is started when the portal connect
			// fails.
			return (portalSuccess && NmgMetrics.StartSession(coreId, deviceId));
		}
		
		public static void LogMetricsEvent(String eventName, Bundle events)
		{
			NmgMetrics.LogEvent(eventName, events);
		}
		
		public static void SetFlushMetricsEventsOnAppBackground(boolean flush)
		{
			NmgMetrics.SetFlushEventsOnAppBackground(flush);
		}
		
		public static void SetFlushMetricsEventsOnAppTerminate(boolean flush)
		{
			NmgMetrics.SetFlushEventsOnAppTerminate(flush);
		}
		
		public static void SetGameCenterId(String gameCenterId)
		{
			NmgPortal.SetGameCenterID(gameCenterId);
		}
		
		public static void SetPushNotificationData(String payload, boolean installedClassic, boolean installedCards, boolean registerForPush)
		{
			NmgPortal.SetPushNotificationData(payload, installedClassic, installedCards, registerForPush);
		}
		
		public static int Update()
		{
			int returnValue = NmgServices.STATUS_OK;
			
			// Both services are updated on every call, before the portal status is examined.
			int portalStatus = NmgPortal.Update();
			int metricsStatus = NmgMetrics.Update();
			
			switch(portalStatus)
			{
			
			case 0 : // portal invalid
			{
				returnValue = NmgServices.STATUS_INVALID;
				break;
			}
			
			// The switches are applied and the response is marked handled; the result stays
			// STATUS_OK.
			case 5 : // portal switches updated
			{
				ApplyPortalSwitches();
				NmgPortal.SetHandledUpdatedResponse(true);
				break;
			}
			
			case 4 : // portal ready
			{
				// For example, portal 4 with metrics 4 resets the metrics session and reconnects
				// the portal, yet still returns STATUS_OK.
				if (metricsStatus == 2) // metrics ready
				{
					ApplyPortalSwitches();
				}
				else if (metricsStatus == 4) // metrics session invalid
				{
					NmgMetrics.ResetSession();
					NmgPortal.Reconnect();
				}
				break;
			}
			
			default :
			{
				returnValue = NmgServices.STATUS_NO_NETWORK; //always wait for services to load
				break;
			}
			
			}	
			
			return returnValue;
		}
		
		public static void onAppGainFocus()
		{
			// The metrics task, if there is one, is posted to the main thread instead of being run
			// on the caller's thread.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable task = NmgMetrics.onAppGainFocus();
			if (task != null)
			{
				mainHandler.post(task);
			}
		}
		
		public static void onAppLostFocus()
		{
			Handler mainHandler = new Handler(Looper.getMainLooper());
			// The portal task is posted before the metrics task, so it runs first on the main
			// thread.
			Runnable task = NmgPortal.onAppLostFocus();
			if (task != null)
			{
				mainHandler.post(task);
			}
			task = NmgMetrics.onAppLostFocus();
			if (task != null)
			{
				mainHandler.post(task);
			}
		}
		
		public static void onAppTerminate()
		{
			// Unlike the focus hooks, the terminate tasks run at once on the calling thread,
			// portal then metrics, so both finish before this returns.
			Runnable task = NmgPortal.onAppTerminate();
			if (task != null)
			{
				task.run();
			}
			task = NmgMetrics.onAppTerminate();
			if (task != null)
			{
				task.run();
			}
		}
}
