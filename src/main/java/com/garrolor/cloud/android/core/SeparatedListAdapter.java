/*
 * Combines several adapters into one list, with a header row showing each section's title before
 * that section's rows. Every position-based method walks the sections in the order they were added
 * and subtracts each section's size (its rows plus one header) until the position falls inside a
 * section. Within a section, local position 0 is the header and local position n is row n-1 of
 * that section's adapter. headers and sections are parallel lists, and only addSection appends to
 * them, one entry to each.
 */
package com.garrolor.cloud.android.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A list made of titled sections. Each section is a header row followed by the rows of the
 * adapter given for it. Header rows are plain TextViews without a tag, so click handlers can tell
 * them from the section rows, whose views carry a tag set by the section adapter. Headers are also
 * disabled, so the list does not report clicks on them.
 *
 * Sections must be added before the adapter is set on a list: the list reads the view type count
 * once, when the adapter is set.
 */
public class SeparatedListAdapter extends BaseAdapter {

	/**
	 * View type of the header rows. The section adapters' own types follow it, each section's
	 * shifted past the types of the sections before it.
	 */
	private static final int TYPE_SECTION_HEADER = 0;

	/**
	 * Used only to create header TextViews.
	 */
	private final Context context;
	/**
	 * headers.get(i) is the title of sections.get(i); the two lists always have the same size.
	 */
	private final ArrayList<String> headers = new ArrayList<String>();
	/**
	 * The order of this list is the display order of the sections.
	 */
	private final ArrayList<Adapter> sections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Appends a section titled section with the rows of adapter. A section with no rows still
	 * shows its header.
	 */
	public void addSection(String section, Adapter adapter) {
		headers.add(section);
		sections.add(adapter);
		// Tells an attached list to read the count and rows again.
		notifyDataSetChanged();
	}

	/**
	 * A header row counts as one row, followed by every row of its section.
	 */
	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections) {
			// For example, sections with 2 rows and 0 rows give 3 + 1 = 4 rows in total.
			total += adapter.getCount() + 1;
		}
		return total;
	}

	/**
	 * Returns the section title for a header row and the section adapter's item for any other row.
	 */
	public Object getItem(int position) {
		for (int i = 0; i < sections.size(); i++) {
			Adapter adapter = sections.get(i);
			int size = adapter.getCount() + 1;

			// Once earlier sections have been subtracted, position is local to section i, and 0 is
			// its header.
			if (position == 0) {
				return headers.get(i);
			}
			if (position < size) {
				return adapter.getItem(position - 1);
			}

			// For example, with sections of 2 and 3 rows, position 4 is not below the first
			// section's size of 3, so it becomes 1, which is row 0 of the second section.
			position -= size;
		}
		// Reached only when the position is past the last row.
		return null;
	}

	public long getItemId(int position) {
		// The id is the position in the combined list, not the id the section adapter gives its
		// row.
		return position;
	}

	public int getViewTypeCount() {
		// One type for the headers, plus every type of every section.
		int total = 1;
		for (Adapter adapter : sections) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Types of the earlier sections are skipped, so no two sections share a type and a
		// recycled row is only handed back to the adapter that made it.
		int typeOffset = TYPE_SECTION_HEADER + 1;
		for (Adapter adapter : sections) {
			int size = adapter.getCount() + 1;

			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			if (position < size) {
				int type = adapter.getItemViewType(position - 1);
				// A row the section does not want recycled stays that way.
				if (type == IGNORE_ITEM_VIEW_TYPE) {
					return IGNORE_ITEM_VIEW_TYPE;
				}
				// For example, if the first section has 2 types, the second section's type 0
				// becomes 1 + 2 = 3.
				return typeOffset + type;
			}

			position -= size;
			typeOffset += adapter.getViewTypeCount();
		}
		// Reached only when the position is past the last row.
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False, because header rows are disabled; this makes the list call isEnabled for each
		// row.
		return false;
	}

	/**
	 * Headers are never enabled. A section row is enabled unless its own adapter says otherwise.
	 */
	@Override
	public boolean isEnabled(int position) {
		for (Adapter adapter : sections) {
			int size = adapter.getCount() + 1;

			if (position == 0) {
				return false;
			}
			if (position < size) {
				// Adapter does not declare isEnabled, so rows from adapters that are not
				// ListAdapters count as enabled.
				if (adapter instanceof ListAdapter) {
					return ((ListAdapter) adapter).isEnabled(position - 1);
				}
				return true;
			}

			position -= size;
		}
		return false;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < sections.size(); i++) {
			Adapter adapter = sections.get(i);
			int size = adapter.getCount() + 1;

			if (position == 0) {
				return getHeaderView(headers.get(i), convertView);
			}
			if (position < size) {
				// convertView goes through unchanged; the distinct view types ensure it was made
				// by this same adapter.
				return adapter.getView(position - 1, convertView, parent);
			}

			position -= size;
		}
		return null;
	}

	/**
	 * The header is a TextView in the platform's list separator style. Its tag is always cleared,
	 * because click handlers treat a row without a tag as a header.
	 */
	private View getHeaderView(String title, View convertView) {
		TextView header;
		// A recycled header view is reused, and anything else is replaced, including null.
		if (convertView instanceof TextView) {
			header = (TextView) convertView;
		} else {
			header = new TextView(context, null, android.R.attr.listSeparatorTextViewStyle);
		}
		header.setTag(null);
		header.setText(title);
		return header;
	}
}
