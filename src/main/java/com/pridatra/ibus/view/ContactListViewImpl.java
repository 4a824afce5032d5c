package com.pridatra.ibus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * City list with a fast-scroll index taken from the adapter's sections; the index is off while
 * the list shows search results.
 */
public class ContactListViewImpl extends ListView {

	// No initialisers: ListView's constructor already calls setFastScrollEnabled.
	private boolean fastScroll;
	private boolean inSearchMode;

	public ContactListViewImpl(Context context) {
		super(context);
	}

	public ContactListViewImpl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContactListViewImpl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setFastScrollEnabled(boolean enabled) {
		fastScroll = enabled;
		super.setFastScrollEnabled(enabled && !inSearchMode);
	}

	public void setInSearchMode(boolean inSearchMode) {
		this.inSearchMode = inSearchMode;
		super.setFastScrollEnabled(fastScroll && !inSearchMode);
	}
}
