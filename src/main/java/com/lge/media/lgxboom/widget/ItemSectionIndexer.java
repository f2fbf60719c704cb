/*
 * Maps positions in a list of FolderItem entries to index sections and back, classing each item by
 * the upper-cased first character of its name with tables and helpers inherited from
 * SectionIndexerBase.
 */
package com.lge.media.lgxboom.widget;

import com.lge.media.lgxboom.folders.FolderItem;

import java.util.ArrayList;

public class ItemSectionIndexer extends SectionIndexerBase {
	private ArrayList<FolderItem> items;

	public ItemSectionIndexer(ArrayList<FolderItem> items) {
		this.items = items;
	}

	public void setItems(ArrayList<FolderItem> items) {
		this.items = items;
	}

	@Override
	public int getPositionForSection(int section) {
		// Returns the first position whose section is at or after the requested one, in a linear
		// scan; no match, or an empty list, gives 0.
		for (int i = 0; i < items.size(); ++i) {
			if (section <= getSectionForPosition(i)) {
				return i;
			}
		}

		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		final String name = items.get(position).getName().toUpperCase();

		if (startsWithDigit(name)) {
			return 0;
		} else if (startsWithHangul(name)) {
			for (int i = 0; i < CONSONANT_JAMO.length; ++i) {
				if (toConsonant(name.charAt(0)) == CONSONANT_JAMO[i]) {
					// Hangul sections come after every ALPHABET_LABELS entry.
					return ALPHABET_LABELS.length() + i;
				}
			}
		} else {
			return getSectionForChar(name.charAt(0));
		}

		return 0;
	}
}
