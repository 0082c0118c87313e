/*
 * Wraps the Flurry analytics agent. The constructor initialises the agent with the key from
 * CSRConfig, and the other methods forward events, timed-event ends and user attributes. Event
 * parameters arrive as one delimited string, which FlurryStringToDictionary turns into a key/value
 * map before it goes to the agent.
 */
package com.nordemex.csrclassics;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.nordemex.csrclassics.csr_config.CSRConfig;

import java.util.HashMap;
import java.util.Map;

public class CSRFlurryIntegration {
    private ClassicsPlayerActivity _activity;
    public static final String	TAG = "ClassicsJava::";
    public static final String	TAGADS = "ClassicsJava::";
    
    // Activity lifecycle
    
    public CSRFlurryIntegration(ClassicsPlayerActivity uNativeActivity)
    {
        _activity = uNativeActivity;

        FlurryAgent.setLogEnabled(false);
        FlurryAgent.setLogLevel(Log.VERBOSE);
        
        FlurryAgent.init(_activity, CSRConfig.getConfigValue('F','L','R','Y'));
    }
    
    public void OnStop() {
    }
    
    public void OnDestroy() 
    	{
    }
   
    // SDK Prototype    
		    
    private Map FlurryStringToDictionary(String pstring)
   	{
		// Entries are split on "///" and only the first two are read. Each entry holds pairs split
		// on "|/|", and each pair is split on "||" into key and value; a key with no value maps to
		// "". For example, "a||1|/|b||2///c" gives {a=1, b=2, c=""}. A repeated key keeps the
		// later value, and null input yields an empty map.
		Map<String, String> params = new HashMap<String, String>();
		    	
		// Process passed in string and put into the dictionary (if not null)
		if (pstring != null)
		{
			String entries[] = pstring.split("///");
			int i;
			
			int acu_limit = entries.length;
			if (acu_limit > 2)
				acu_limit = 2;
			for (i=0; i<acu_limit; i++)
			{
				String params_vec[] = entries[i].split("\\|/\\|");
				int j;
				for (j=0; j<params_vec.length; j++)
				{
					String f[] = params_vec[j].split("\\|\\|");
					if (f.length > 0)
					{
						if (f.length > 1)
							if (f[1] == null)
								f[1] = "";
						if (f[0] == null)
							f[0] = "";
						
						if (f.length > 1)
							params.put(f[0], f[1]);
						else
							params.put(f[0], "");
					}   
				}
			}
		}
		
		return params;
    }
	
	public void FlurryEndTimedEvent( String peventName, String peventString)
	{
		// With no event name the string is parsed but nothing is sent to Flurry.
		if (peventName == null)
		{
			FlurryStringToDictionary(peventString);			
		}
		else
		{
			Map params = FlurryStringToDictionary(peventString);
	    	
			FlurryAgent.endTimedEvent(peventName, params);
		}
	}
	
	public void FlurryLogEvent( String peventName, boolean pstate)
	{
		if (peventName != null)
		{
			// pstate selects the agent's timed-event overload; that event is later closed by
			// FlurryEndTimedEvent.
			if (pstate) {
				FlurryAgent.logEvent(peventName, pstate);
			}
			else {
				FlurryAgent.logEvent(peventName);
			}
		}
	}
  		
	public void FlurryLogEventWithParameters( String peventName, String peventString, boolean pstate)
	{
		if (peventName == null)
		{
			FlurryStringToDictionary(peventString);			
		}
		else
		{
			if (pstate) {
				FlurryAgent.logEvent(peventName, FlurryStringToDictionary(peventString), pstate);
			}
			else {
				FlurryAgent.logEvent(peventName, FlurryStringToDictionary(peventString));
			}
		}
	}
	
	void FlurrySetAge(int age)
    {
        // Clamp the age to the range 1..109
        if(age<=0) age = 1;
        else if(age>109) age = 109;
        FlurryAgent.setAge(age);

    }

    void FlurrySetGender(String pgender)
    {
        byte gender = 0;
        // Only "m" and "f" set a gender, as 1 and 0; any other text returns without changing it.
        if(pgender.equals("m"))
        {
            gender = 1;
        }
        else if (pgender.equals("f"))
        {
            gender = 0;

        }
        else
        {
            return;
        }

        FlurryAgent.setGender(gender);
    }
    
    void FlurrySetUserId(String puserId)
    {
        if (puserId!=null) {
            FlurryAgent.setUserId(puserId);
        }
    }
	
    
}
