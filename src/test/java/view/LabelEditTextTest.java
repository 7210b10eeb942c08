/*
 * Inflates the diagnostics layout in a bare activity and checks that LabelEditText's setters reach
 * its inner EditText after inflation. setValue takes both an int and a string and shows each as
 * text. setInputType is passed straight to the input. setEnable switches focusability together
 * with enabled, both on and off.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mps.mps_bike.R;

/** A labelled field of the diagnostics screen, changed after it was inflated. */
@RunWith(RobolectricTestRunner.class)
public class LabelEditTextTest {
    @Test
    public void settersReachTheInflatedInput() {
        Activity a = Robolectric.setupActivity(Activity.class);
        View root = LayoutInflater.from(a).inflate(R.layout.fragment_diagnostic, null);
        // gain60 is one labelled field of that layout, and its inner input has the id editText.
        LabelEditText field = root.findViewById(R.id.gain60);
        EditText input = field.findViewById(R.id.editText);
        field.setValue(42);
        assertEquals("42", input.getText().toString());
        field.setValue("4.2");
        assertEquals("4.2", input.getText().toString());
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        assertEquals(InputType.TYPE_CLASS_TEXT, input.getInputType());
        field.setEnable(true);
        assertTrue(input.isEnabled() && input.isFocusable());
        field.setEnable(false);
        assertFalse(input.isEnabled() || input.isFocusable());
    }
}
