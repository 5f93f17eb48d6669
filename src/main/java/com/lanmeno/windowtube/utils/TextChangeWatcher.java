/*
 * Forwards every text change in one EditText to a listener, passing that field and its whole
 * current text, so one listener can serve several fields. The before-change and after-change
 * callbacks do nothing.
 */
package com.lanmeno.windowtube.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class TextChangeWatcher implements TextWatcher {
    private final EditText editText;
    private final TextChangeListener listener;
    public TextChangeWatcher(EditText editText, TextChangeListener listener){
        this.editText = editText;
        this.listener = listener;
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        listener.onTextEntered(editText,s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    interface TextChangeListener{
        void onTextEntered(EditText editText,String input);
    }
}
