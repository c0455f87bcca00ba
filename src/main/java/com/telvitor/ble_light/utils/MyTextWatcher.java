/*
 * Strips single quotes from an EditText as the user types and puts the cursor back where the typed
 * text ended.
 */
package com.telvitor.ble_light.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class MyTextWatcher implements TextWatcher {

  private EditText editText;

  public MyTextWatcher(EditText editText) {
    this.editText = editText;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    String str = editText.getText().toString();
    String strFilter = stringFilter(str);
    // For example, typing ' after "ab" gives str "ab'", start 2, count 1: the text becomes "ab"
    // and the cursor goes to the length of filtered "ab'", which is 2.
    if (!str.equals(strFilter)) {
      editText.setText(strFilter);
    }
    // The cursor stays after the typed text, less the quotes stripped before it.
    editText.setSelection(stringFilter(str.substring(0, start + count)).length());
  }

  @Override
  public void afterTextChanged(Editable s) {

  }

  private String stringFilter(String str) throws PatternSyntaxException {
    // 清除掉所有单引号
    String regEx = "'";
    Pattern p = Pattern.compile(regEx);
    Matcher m = p.matcher(str);
    return m.replaceAll("");
  }
}
