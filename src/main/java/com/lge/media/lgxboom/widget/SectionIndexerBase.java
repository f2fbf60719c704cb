package com.lge.media.lgxboom.widget;

import android.widget.SectionIndexer;

import java.util.HashSet;
import java.util.Set;

/**
 * Section layout shared with KoreanAlphabetIndexer for lists that are not backed by a cursor:
 * '#' (digits and anything else), A–Z, then the 19 Hangul initial consonants.
 */
public abstract class SectionIndexerBase implements SectionIndexer {
	protected static final char[] CONSONANT_JAMO = {
			'\u3131', '\u3132', '\u3134', '\u3137', '\u3138', '\u3139', '\u3141', '\u3142', '\u3143',
			'\u3145', '\u3146', '\u3147', '\u3148', '\u3149', '\u314a', '\u314b', '\u314c', '\u314d',
			'\u314e'
	};
	protected static final CharSequence ALPHABET_LABELS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final CharSequence ALL_SECTIONS = ALPHABET_LABELS.toString() +
			new String(CONSONANT_JAMO);
	private static final Set<Character.UnicodeBlock> HANGUL_BLOCKS = new HashSet<Character.UnicodeBlock>() {
		{
			add(Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO);
			add(Character.UnicodeBlock.HANGUL_JAMO);
			add(Character.UnicodeBlock.HANGUL_SYLLABLES);
		}
	};

	private final String[] sections;

	public SectionIndexerBase() {
		sections = new String[ALL_SECTIONS.length()];
		for (int i = 0; i < sections.length; i++) {
			sections[i] = String.valueOf(ALL_SECTIONS.charAt(i));
		}
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	/**
	 * A syllable maps to its initial consonant; any other character is returned unchanged.
	 */
	protected static char toConsonant(char jamo) {
		boolean isSyllable = Character.UnicodeBlock.of(jamo).equals(Character.UnicodeBlock.HANGUL_SYLLABLES);
		return isSyllable ? CONSONANT_JAMO[(jamo - 0xAC00) / (21 * 28)] : jamo;
	}

	protected static boolean startsWithDigit(String name) {
		return !name.isEmpty() && Character.isDigit(name.charAt(0));
	}

	protected static boolean startsWithHangul(String name) {
		return !name.isEmpty() && HANGUL_BLOCKS.contains(Character.UnicodeBlock.of(name.charAt(0)));
	}

	/**
	 * The section of an upper-case letter A–Z; any other character falls into '#' (0).
	 */
	protected static int getSectionForChar(char c) {
		for (int i = 1; i < ALPHABET_LABELS.length(); ++i) {
			if (ALPHABET_LABELS.charAt(i) == c) {
				return i;
			}
		}
		return 0;
	}
}
