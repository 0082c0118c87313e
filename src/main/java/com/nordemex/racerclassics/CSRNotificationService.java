/*
 * Requests arrive one at a time on the IntentService worker thread; each carries a command ordinal
 * in "w", parameters in the bundle "b" and, for most commands, a ResultReceiver in "p" that gets a
 * count as its result code or a string in a bundle. The LocalNotificationScheduler is built lazily
 * on the first intent and reused afterwards. Branches that edit scheduled entries directly call
 * saveAndReschedule only when something changed. Any exception is logged and swallowed, so a
 * caller waiting on "p" then gets no reply.
 */
package com.nordemex.racerclassics;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.Iterator;

/**
 * An [intent] service which handles the notification requests
 * sent to it and forwards them to the notification store.
 */
public class CSRNotificationService extends IntentService 
{
	/**
	 * Filled lazily in onHandleIntent; context is only looked up when store is still null.
	 */
	public		Context					context;
	public		LocalNotificationScheduler store;
	public		CSRNotificationMessage[]	messageTypes;
	
	public CSRNotificationService() 
	{
        super("CSRNotificationService");
        
        // messageTypes is filled only by this constructor, so onHandleIntent relies on instances
        // built through it.
        messageTypes = CSRNotificationMessage.values();
    }

    public CSRNotificationService(String name)
    {
        super(name);
    }

    @Override
    public final void onHandleIntent(Intent intent)
    {
    	try
    	{
	    	if (this.store == null)
	    	{
	    		if (this.context == null)
		    	{
	    			this.context = this.getApplicationContext();
		    	}
	    		this.store = new LocalNotificationScheduler(this.context);
	    	}

	    	// A missing "w" reads as 0, which is UPDATE. An ordinal outside the array throws into
	    	// the catch below, so the default branch is reached only for NONE.
	    	switch(messageTypes[intent.getIntExtra("w", 0)])
	    	{
	    		case UPDATE:
	    		{
	    	       	Bundle b = intent.getBundleExtra("b");
	    	       	
	    	       	int secondsAfterNow = b.getInt("secondsAfterNow");
	    	       	String id = b.getString("id");
	    			String bodyText = b.getString("bodyText");
	    			String buttonText = b.getString("buttonText");
	    			int groupId = b.getInt("groupId");
	    	        
					// We cancel any matching elements first.
					
	    	       	int removals;
	    	       	
		        	if (id.equals("")) 
		        	{
		        		// cancel by body text
		            	removals = this.store.cancelMatching(bodyText, false);
			        } 
		        	else 
		        	{
			        	// cancel by identifier
		            	removals = this.store.cancelMatching(id, true);
			        }

					// Scheduling runs after the cancel so the new entry is not removed by its own
					// match. The caller receives the number of removals, not the value schedule
					// returns.
					this.store.schedule(secondsAfterNow, id, bodyText, buttonText, groupId);
					// Without a "p" extra, send throws after the schedule has already been stored;
					// the outer catch logs it.
					ResultReceiver r = intent.getParcelableExtra("p");
					r.send(removals, null);
					break;
	    		}
	    		case REMOVE:
	    		{
	    			Bundle b = intent.getBundleExtra("b");
	    	       	
	    			String match = b.getString("match");
	    			boolean byId = b.getBoolean("isKey");
	    			
	    			// byId true matches identifiers and false matches body text, the same split
	    			// UPDATE uses.
	    			int removals = this.store.cancelMatching(match, byId);
					
					ResultReceiver r = intent.getParcelableExtra("p");
					r.send(removals, null);
	    			break;
	    		}
	    		case ADD:
	    		{
		        	// called by application when running to add a new scheduled item
		        	
    	       		Bundle b = intent.getBundleExtra("b");
    	       	
    	       		int secondsAfterNow = b.getInt("secondsAfterNow");
    	       		String id = b.getString("id");
	    			String bodyText = b.getString("bodyText");
	    			String buttonText = b.getString("buttonText");
	    			int groupId = b.getInt("groupId");
	    			
	    	        // Unlike UPDATE, nothing is cancelled first; the caller receives whatever
	    	        // schedule returns.
	    	        int number = this.store.schedule(secondsAfterNow, id, bodyText, buttonText, groupId);
					
					ResultReceiver r = intent.getParcelableExtra("p");
					r.send(number, null);
					break;
	    		}
	    		case REMOVE_NUMBER:
	    		{
	        		// Removes every notification with the given number and returns the remove count to the caller
	    			
	    			Bundle b = intent.getBundleExtra("b");
	    	       	
	    			int ourNumber = b.getInt("which");
	    			int removals = 0;
	    			// Removal goes through the iterator so matching entries can be deleted while
	    			// the loop walks the collection.
	    			Iterator<ScheduledNotification> i = this.store.notifications.iterator();
	    			while (i.hasNext()) 
	    			{
	    				ScheduledNotification whisper = i.next();
	    				if (whisper.number == ourNumber) 
		            	{
	    					// Each match is taken out of its group as well as out of
	    					// notifications.
	    					this.store.removeFromGroup(whisper);
		            		
		            		i.remove();
		            		removals++;
		            	}
	    			}

	    			// Saving and cancelling happen only after a change. With two entries numbered
	    			// 5 and "which" set to 5, both go, the store is saved once and the caller gets
	    			// 2.
	    			if (removals > 0) 
	    			{
	                	this.store.saveAndReschedule();
	                	
	    				this.store.cancelNotification();
	    			}

					ResultReceiver r = intent.getParcelableExtra("p");
					r.send(removals, null);
	    			break;	    			
	    		}
	    		case CLEAR_ALL:
	    		{
		        	//  cancel all pending notifications

					int numRemoved = this.store.cancelAll();
					
					ResultReceiver r = intent.getParcelableExtra("p");
					r.send(numRemoved, null);
	    			break;
	    		}
	    		case REPLACE:
	    		{
		        	// We replace a string (original) with another string (replaceText) in all of our message strings.
		        
    	       		Bundle b = intent.getBundleExtra("b");
    	       		
	    			String original = b.getString("original");
	    			String replaceText = b.getString("replaceText");
    	       	
    	       		int replacements = 0;
	    			for(ScheduledNotification whisper: this.store.notifications) 
	    			{
	        			// String.replace swaps every occurrence, but the count is per
	        			// notification: a body holding the original text twice still adds one.
	        			String updated = whisper.bodyText.replace(original, replaceText);
	    				if (updated.equals(whisper.bodyText) == false) 
	    				{
	            			replacements++;
	    					whisper.bodyText = updated;
	            		}
	    			}
	    			// Entries were edited in place, so they reach storage only through this save.
	    			if (replacements > 0) 
	    			{
	    				this.store.saveAndReschedule();
	    			}    	        
					ResultReceiver r = intent.getParcelableExtra("p");
					r.send(replacements, null);
	    			break;
	    		}
	    		// NOTIFY, PRUNE and PRUNE_GROUP send no reply and never read "p".
	    		case NOTIFY:
	    			this.store.showNotification();
	    			break;
	    		case PRUNE:
	        		// prune already-fired notifications
	    			this.store.removeFired();
	    			break;
	    		// This branch runs the same removeFired call as PRUNE; the groupId in the bundle
	    		// is not read.
	    		case PRUNE_GROUP:
	        		// prune already-fired notifications
	    			this.store.removeFired();
	    			break;
	    		case LOG:
	    			String logReturn = this.store.describeAll();
	    			// b and r are declared in the switch's shared scope, which is why the JSON
	    			// branch has to use b2 and r2.
	    			Bundle b = new Bundle();
					// LOG and JSON put their text under "stringResult" with result code 0.
					b.putString("stringResult", logReturn);
					ResultReceiver r = intent.getParcelableExtra("p");
					r.send(0, b);
	    			break;
	    		case JSON:
	    			String jsonReturn = this.store.getScheduledJson();
	    			Bundle b2 = new Bundle();
					b2.putString("stringResult", jsonReturn);
					ResultReceiver r2 = intent.getParcelableExtra("p");
					r2.send(0, b2);
	    			break;
					
	    		default:
	    		{
	    			Log.e("ClassicsJava::CSRNotificationService::", "CSRNotificationService:onHandleIntent - unknown intent type " + Integer.toString(intent.getIntExtra("w", CSRNotificationMessage.NONE.ordinal())));
	    		} break;
	    	}
	    } 
	    catch(Exception e)
    	{
	    	// Logging here is the only trace of a failure; no result is sent to "p".
	    	Log.e("ClassicsJava::CSRNotificationService::", "Caught unexpected exception " + e.getMessage());
			e.printStackTrace();
    	}
    }
}
