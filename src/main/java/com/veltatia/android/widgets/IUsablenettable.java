/*
 * Contract for widgets that show or hide loading and name their kind.
 */
package com.veltatia.android.widgets;

public interface IUsablenettable {
	public boolean displayLoading(String text);
	public boolean hideLoading();
	public String getKind();
}
