package com.veltatia.android.widgets;

/**
 * This interface is implemented by the activities that are going to be usablenettized.
 */
public interface IUsablenettableActivity extends IUsablenettable{

	/**
	 * Gets the identifier of the activity.
	 * 
	 * @return activity identifier.
	 */
	public String getId();
}
