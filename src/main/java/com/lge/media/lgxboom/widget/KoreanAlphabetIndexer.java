/*
 * An AlphabetIndexer over one cursor column whose sections are '#', A to Z and then 19 Hangul
 * leading consonants. getSectionForPosition reads the row's upper-cased value and puts the cursor
 * back. It then returns 0 for a leading digit, 27 plus the consonant's index for Hangul, the
 * letter's index for A to Z, and the superclass's answer otherwise. compare looks only at the
 * first character, through an en-US Collator.
 */
package com.lge.media.lgxboom.widget;

import android.database.Cursor;
import android.widget.AlphabetIndexer;

import java.text.Collator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class KoreanAlphabetIndexer extends AlphabetIndexer {
	private static final char[] CONSONANT_JAMO = {
			'\u3131', '\u3132', '\u3134', '\u3137', '\u3138', '\u3139', '\u3141', '\u3142', '\u3143',
			'\u3145', '\u3146', '\u3147', '\u3148', '\u3149', '\u314a', '\u314b', '\u314c', '\u314d',
			'\u314e'
	};
	private static final CharSequence ALPHABET_LABELS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * A section's number is its index in this string: 0 is '#', 1 to 26 are the letters, and 27
	 * onward are the consonants.
	 */
	private static final CharSequence ALL_SECTIONS = ALPHABET_LABELS +
			new String(CONSONANT_JAMO);
	private static final Set<Character.UnicodeBlock> HANGUL_BLOCKS = new HashSet<Character.UnicodeBlock>() {
		{
			add(Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO);
			add(Character.UnicodeBlock.HANGUL_JAMO);
			add(Character.UnicodeBlock.HANGUL_SYLLABLES);
		}
	};
	private final Collator collator = Collator.getInstance(new Locale("en", "US"));


	public KoreanAlphabetIndexer(Cursor cursor, int sortedColumnIndex) {
		super(cursor, sortedColumnIndex, ALL_SECTIONS);
	}

	private static char toConsonant(char jamo) {
		boolean isSyllable = Character.UnicodeBlock.of(jamo).equals(Character.UnicodeBlock.HANGUL_SYLLABLES);
		// Unicode lays out precomposed syllables from 0xAC00 in runs of 21*28 = 588 per leading
		// consonant, so the quotient indexes CONSONANT_JAMO; e.g. 0xAC00 + 600 gives 1, U+3132.
		// Other characters are returned unchanged.
		return isSyllable ? CONSONANT_JAMO[(jamo - 0xAC00) / (21 * 28)] : jamo;
	}

	private static boolean startsWithDigit(String name) {
		return !name.isEmpty() && Character.isDigit(name.charAt(0));
	}

	private static boolean startsWithHangul(String name) {
		return !name.isEmpty() && HANGUL_BLOCKS.contains(Character.UnicodeBlock.of(name.charAt(0)));
	}

	private static boolean startsWithAlphabetLetter(String name) {
		if (!name.isEmpty()) {
			// Starts at 1 so '#' never counts as a letter.
			for (int i = 1; i < ALPHABET_LABELS.length(); ++i) {
				if (ALPHABET_LABELS.charAt(i) == name.charAt(0)) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	protected int compare(String word, String letter) {
		// An empty value compares as a single space instead of failing in substring.
		final String firstLetter = (word.length() == 0) ? " " : word.substring(0, 1);
		return collator.compare(firstLetter, letter);
	}

	@Override
	public int getSectionForPosition(int position) {
		// The cursor is moved back so callers iterating the same cursor keep their place.
		final int oldPosition = mDataCursor.getPosition();
		mDataCursor.moveToPosition(position);

		final String name = mDataCursor.getString(mColumnIndex).toUpperCase();
		mDataCursor.moveToPosition(oldPosition);

		if (startsWithDigit(name)) {
			return 0;
		}

		if (startsWithHangul(name)) {
			for (int i = 0; i < CONSONANT_JAMO.length; ++i) {
				if (toConsonant(name.charAt(0)) == CONSONANT_JAMO[i]) {
					return ALPHABET_LABELS.length() + i;
				}
			}

			// A Hangul character that reduces to none of the listed consonants falls into section
			// 0.
			return 0;
		}

		if (startsWithAlphabetLetter(name)) {
			for (int i = 1; i < ALPHABET_LABELS.length(); ++i) {
				if (ALPHABET_LABELS.charAt(i) == name.charAt(0)) {
					return i;
				}
			}

			return 0;
		}

		return super.getSectionForPosition(position);
	}
}
