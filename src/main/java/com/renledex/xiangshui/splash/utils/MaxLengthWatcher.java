/*
 * Stops an EditText from growing past maxLen characters: after every text change that makes it
 * longer, the text is cut to its first maxLen characters and the cursor goes back to where it was,
 * or to the new end if that spot is gone.
 */
package com.renledex.xiangshui.splash.utils;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 限制输入框的最大长度，超出部分被截掉
 */
public class MaxLengthWatcher implements TextWatcher {
	private int maxLen;
	private EditText editText;

	public MaxLengthWatcher(int maxLen, EditText editText) {
		this.maxLen = maxLen;
		this.editText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Editable editable = editText.getText();
		// For example, with maxLen 5, pasting to get "abcdefg" with the cursor at 7 leaves "abcde"
		// with the cursor at min(7, 5) = 5. setText fires onTextChanged again, but the length is
		// then exactly maxLen, so it goes no further.
		if (editable.length() > maxLen) {
			int selEndIndex = Selection.getSelectionEnd(editable);
			editText.setText(editable.toString().substring(0, maxLen));
			editable = editText.getText();
			Selection.setSelection(editable, Math.min(selEndIndex, editable.length()));
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
