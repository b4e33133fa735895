/*
 * Checkbox listener that switches an edit text between plain text and masked password input.
 */
package pl.allelin.p24lib;

import android.text.InputType;
import android.widget.CompoundButton;
import android.widget.EditText;

class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {

    final TransferActivity activity;

    final EditText editText;

    PasswordVisibilityListener(TransferActivity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked shows the characters; unchecked adds the password variation, which masks them.
        if (isChecked)
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        else
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Puts the cursor back at the end after the input type changes, for example at offset 8
        // for an 8-character password.
        editText.setSelection(editText.getText().length());
    }

}
