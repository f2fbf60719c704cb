/*
 * Collects optional styling for an appcompat SearchView and applies it in apply. apply finds the
 * widget's internal children by appcompat's ids: the plate and submit area, the voice and close
 * buttons, and the text field. Each setting is skipped while at its default: 0 for resource ids,
 * Integer.MIN_VALUE for inputType, and empty for hint text. Only hintText has a setter in this
 * class.
 */
package com.lge.media.lgxboom.widget;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.support.v7.widget.SearchView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.media.lgxboom.R;

import java.util.Locale;

public class SearchViewStyler {
	protected TextView.OnEditorActionListener editorActionListener;
	protected Resources resources;
	protected int plateBackgroundRes = 0;
	protected int reservedRes = 0;
	protected boolean reservedFlag = false;
	protected boolean reservedOption = false;
	protected int voiceIconRes = 0;
	protected int textColorRes = 0;
	protected int hintColorRes = 0;
	protected String hintText = "";
	protected int hintTextRes = 0;
	protected int inputType = Integer.MIN_VALUE;
	protected int closeIconRes = 0;

	/**
	 * Returns this for chaining; a non-zero hintTextRes replaces this text during apply.
	 */
	public SearchViewStyler setHintText(String hintText) {
		this.hintText = hintText;
		return this;
	}

	@SuppressLint("RestrictedApi")
	public void apply(SearchView searchView) {
		if (searchView == null) {
			return;
		}

		// Read again on each apply from the given view's context.
		resources = searchView.getContext().getResources();

		if (plateBackgroundRes != 0) {
			searchView.findViewById(R.id.search_plate).setBackgroundResource(plateBackgroundRes);
			searchView.findViewById(R.id.submit_area).setBackgroundResource(plateBackgroundRes);
		}

		if (voiceIconRes != 0) {
			((ImageView)searchView.findViewById(R.id.search_voice_btn)).setImageResource(voiceIconRes);
		}

		if (closeIconRes != 0) {
			((ImageView) searchView.findViewById(R.id.search_close_btn)).setImageResource(closeIconRes);
		}

		TextView searchText = (TextView) searchView.findViewById(R.id.search_src_text);

		if (textColorRes != 0) {
			searchText.setTextColor(resources.getColor(textColorRes));
		}

		if (hintColorRes != 0) {
			searchText.setHintTextColor(resources.getColor(hintColorRes));
		}

		// Integer.MIN_VALUE means unset, so any real input type, 0 included, is applied.
		if (inputType > Integer.MIN_VALUE) {
			searchText.setInputType(inputType);
		}

		if (hintTextRes != 0) {
			// The resolved string overwrites hintText, so it stays in the field for later applies.
			hintText = resources.getString(hintTextRes);
		}

		if (!hintText.isEmpty()) {
			final SpannableStringBuilder hint = new SpannableStringBuilder(hintText);

			// Under a Russian default locale, the whole hint is drawn at 70% size.
			if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
				hint.setSpan(new RelativeSizeSpan(0.7f), 0, hintText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			searchText.setHint(hint);
		}

		if (editorActionListener != null) {
			searchText.setOnEditorActionListener(editorActionListener);
		}
	}
}
