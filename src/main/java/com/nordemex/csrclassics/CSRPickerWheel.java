/*
 * Controls a single native picker wheel driven by calls from the game side. Init resolves layout
 * and view ids by name. The item list is filled through a Begin, Set, End sequence, and each view
 * change is posted as a task to the activity's UI thread. Items, selection and visibility are
 * updated at once on the calling thread. Show, hide and button presses are reported back through
 * static CSFunction callbacks, each fired only when set. Init must run before other instance
 * methods, since MainActivity and RIDs are null until then.
 */
package com.nordemex.csrclassics;

import android.widget.FrameLayout;

import java.util.ArrayList;

import kankan.wheel.widget.WheelView;

public class CSRPickerWheel 
{
	public static CSFunction PickerWheelShow;
	public static CSFunction PickerWheelHide;
	public static CSFunction PickerWheelNext;
	public static CSFunction PickerWheelPrev;
	public static CSFunction PickerWheelSelection;
	
	/**
	 * Static and shared, and rebuilt on each Init call.
	 */
	public static PickerWheelResourceIds RIDs = null;
	
	private static CSRPickerWheel sInstance = null;
	private final static String DTAG = "ClassicsJava::";
	
	ClassicsPlayerActivity MainActivity = null;	
	
	FrameLayout MainLayout = null;
	WheelView View = null;
	ArrayList Items;
	int SelectedItem = 0;
	
	String NextStr = "Next";		
	String PrevStr = "Back";
	String DoneStr = "Done";
	
	private boolean bVisible = false;


	public static CSRPickerWheel Instance()
	{
		// Created on the first call and reused afterwards.
		if(sInstance == null) sInstance = new CSRPickerWheel();
		
		return sInstance;
	}
	
	protected CSRPickerWheel()
	{
	}
	
	public void Init (ClassicsPlayerActivity activity)
	{
			
		MainActivity = activity;	
		Items =  new ArrayList();
		
		RIDs = new PickerWheelResourceIds(CSRPickerWheel.this);
		RIDs.layoutCsrId = activity.getResources().getIdentifier("wheel_csr_layout", "layout", activity.getPackageName());
		RIDs.layoutWheelId = activity.getResources().getIdentifier("wheel_layout", "layout", activity.getPackageName());
		RIDs.wheelViewId = activity.getResources().getIdentifier("wheelview", "id", activity.getPackageName());
		RIDs.textId = activity.getResources().getIdentifier("text", "id", activity.getPackageName());
		
		RIDs.nextButtonId = activity.getResources().getIdentifier("next_button", "id", activity.getPackageName());
		RIDs.backButtonId = activity.getResources().getIdentifier("back_button", "id", activity.getPackageName());
		RIDs.doneButtonId = activity.getResources().getIdentifier("done_button", "id", activity.getPackageName());
		
		
		
		// The init task runs later on the UI thread; the methods below check View for null before
		// posting view updates.
		MainActivity.runOnUiThread(new PickerWheelInitTask(CSRPickerWheel.this));
		
	}
	
	public void BeginPopulatePickerWheel(int numItems)
	{
		// numItems only sets the starting capacity and the list is still empty.
		// ArrayList.add(index, ...) throws when index exceeds the current size, so items must be
		// added without gaps.
		Items =  new ArrayList(numItems);
		return;
	}
	
	public void SetPickerWheelItem(int fIndex, String fDisplay)
	{
		// Inserting at an index shifts later items up. Adding at 0, 1, 2 in turn keeps that order,
		// while adding at 2 first on an empty list throws.
		Items.add(fIndex, fDisplay);
		return;
	}
	
	public void EndPopulatePickerWheel()
	{
		Items.trimToSize();
		// If the wheel view does not exist yet, no refresh task is posted.
		if (View != null) MainActivity.runOnUiThread(new PickerWheelRefreshItemsTask(CSRPickerWheel.this));
		return;
	}
	
	public void ShowPickerWheel()
	{
		if (!bVisible)
		{
			MainActivity.runOnUiThread(new PickerWheelShowTask(CSRPickerWheel.this));
			// The show callback fires right after posting, before the UI task has run. bVisible
			// flips at once, so a repeat call is ignored.
			PickerWheelShowCallback();
			bVisible = true;
		}
	}
	
	public void HidePickerWheel()
	{
		if (bVisible)
		{
			MainActivity.runOnUiThread(new PickerWheelHideTask(CSRPickerWheel.this));
			PickerWheelHideCallback();
			bVisible = false;
		}
	}
	
	public void SetPickerWheelSelection(int fIndex)
	{		
		// An unchanged index posts nothing.
		if(SelectedItem != fIndex)
		{
			SelectedItem = fIndex;
			if(View != null) MainActivity.runOnUiThread(new PickerWheelSelectTask(CSRPickerWheel.this));
		}
	}
	
	public boolean IsVisible()
	{
		return bVisible;
	}
	
	public void SetPickerWheelLocalisedStrings(String fNextString, String fPrevString, String fDoneString)
	{
		// An empty argument keeps the current text, so passing "" leaves "Next", "Back" or "Done"
		// in place.
		if (!fNextString.isEmpty()) NextStr = fNextString;
		if (!fPrevString.isEmpty()) PrevStr = fPrevString;
		if (!fDoneString.isEmpty()) DoneStr = fDoneString;
		
		MainActivity.runOnUiThread(new PickerWheelLocaliseTask(CSRPickerWheel.this));
	}	
	
	public void OnButtonClicked(int buttonId)
	{
		// Ids are compared with those resolved in Init, and an unmatched id does nothing. Done
		// hides the wheel, which also fires the hide callback.
		if(buttonId == RIDs.backButtonId)
		{
			PickerWheelPrevCallback();
		}
		else if(buttonId == RIDs.nextButtonId)
		{
			PickerWheelNextCallback();
		}
		else if(buttonId == RIDs.doneButtonId)
		{
			HidePickerWheel();
		}
	}

	public static void PickerWheelShowCallback()
	{
		if(null != PickerWheelShow)
		{
			PickerWheelShow.Call();
		}
		
		return;
	}

	public static void PickerWheelHideCallback()
	{
		if(null != PickerWheelHide)
		{
			PickerWheelHide.Call();
		}
				
		return;
	}

	public static void PickerWheelNextCallback()
	{
		if(null != PickerWheelNext)
		{
			PickerWheelNext.Call();
		}
		
		return;
	}

	public static void PickerWheelPrevCallback()
	{
		if(null != PickerWheelPrev)
		{
			PickerWheelPrev.Call();
		}
		
		return;
	}
	
	public static void PickerWheelSelectionCallback(int fIndex)
	{	
		if(null != PickerWheelSelection)
		{
			// The index is passed as a decimal string, so 3 becomes "3".
			PickerWheelSelection.Call(Integer.toString(fIndex));
		}
		
		return;
	}
}
