/*
 * Adapts a list of ContactItemInterface rows and acts as a SectionIndexer for fast scrolling. The
 * constructor sorts the caller's list, then records each distinct section label with the first
 * position where it appears. A label is the upper-cased first letter of getItemForIndex, with
 * "GPS" kept whole and a null or empty index shown as "#". getView shows the label above the first
 * row of each run unless search mode is on. The section tables are built once, so later changes to
 * the list do not update them.
 */
package com.pridatra.ibus.temp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pridatra.ibus.R;
import com.pridatra.ibus.view.ContactItemComparator;
import com.pridatra.ibus.view.ContactItemInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 城市列表适配器：按拼音索引排序，每个首字母的第一行显示分组标题
 */
public class CityAdapter extends ArrayAdapter<ContactItemInterface> implements SectionIndexer {

	private int resource;
	private boolean inSearchMode = false;
	private List<String> sections = new ArrayList<String>();
	private List<Integer> sectionStarts = new ArrayList<Integer>();

	public CityAdapter(Context ctx, int resource, List<ContactItemInterface> items) {
		super(ctx, resource, items);
		this.resource = resource;
		// The caller's own list is sorted in place (only when out of order), so the positions it
		// reads on a click stay the rows shown. Pinyin is lower case, so the "GPS" row stays first.
		ContactItemComparator comparator = new ContactItemComparator();
		for (int i = 1; i < items.size(); i++) {
			if (comparator.compare(items.get(i - 1), items.get(i)) > 0) {
				Collections.sort(items, comparator);
				break;
			}
		}
		for (int i = 0; i < items.size(); i++) {
			String label = getSectionLabel(items.get(i));
			if (!sections.contains(label)) {
				sections.add(label);
				sectionStarts.add(i);
			}
		}
	}

	public void setInSearchMode(boolean inSearchMode) {
		this.inSearchMode = inSearchMode;
	}

	private String getSectionLabel(ContactItemInterface item) {
		String index = item.getItemForIndex();
		if (index == null || index.length() == 0)
			return "#";
		if (index.equals("GPS"))
			return index;
		return index.substring(0, 1).toUpperCase();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		ContactItemInterface item = getItem(position);
		String label = getSectionLabel(item);
		TextView sectionTv = (TextView) convertView.findViewById(R.id.sectionTextView);
		if (!inSearchMode && (position == 0 || !label.equals(getSectionLabel(getItem(position - 1))))) {
			sectionTv.setText(label);
			sectionTv.setVisibility(View.VISIBLE);
		} else {
			sectionTv.setVisibility(View.GONE);
		}
		((TextView) convertView.findViewById(R.id.cityName)).setText(item.getDisplayInfo());
		return convertView;
	}

	@Override
	public Object[] getSections() {
		return sections.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		if (sections.isEmpty())
			return 0;
		// Out-of-range section numbers are clamped: with sections GPS, A and B, asking for 5
		// returns the start of B, and -1 returns the start of GPS.
		return sectionStarts.get(Math.max(0, Math.min(section, sections.size() - 1)));
	}

	@Override
	public int getSectionForPosition(int position) {
		if (getCount() == 0)
			return 0;
		// A position past the end is clamped to the last row, and an unrecorded label, for which
		// indexOf gives -1, maps to section 0.
		return Math.max(0, sections.indexOf(getSectionLabel(getItem(Math.min(position, getCount() - 1)))));
	}
}
