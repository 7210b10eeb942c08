/*
 * A compound view that pairs a label with an editable field, both inflated from one layout into
 * this LinearLayout. The constructor reads the label, input type, initial value, enabled flag and
 * field width from XML attributes into fields. onFinishInflate then finds the two child views and
 * applies those stored values. Setters store the new value and push it to the field once it
 * exists.
 */
package view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.attrs.AttrIds;

import mps.mps_bike.R;

public class LabelEditText extends LinearLayout {
    private TextView labelView;
    private EditText inputView;
    private String labelText;
    private int inputType;
    private int defaultFieldWidth;
    private int fieldWidth;
    private boolean enabled;

    /**
     * Holds the field's initial contents: the string when the attribute is text, otherwise the
     * integer in data.
     */
    private TypedValue value;

    public LabelEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        value = new TypedValue();

        loadAttributes(context, attrs);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.labelEditTextAttrs);
        labelText = a.getString(0);
        inputType = a.getInt(1, InputType.TYPE_CLASS_NUMBER);
        // Copies attribute 4 whatever its type; if it is absent, value keeps string null and data
        // 0, so the field shows "0".
        a.getValue(4, value);
        enabled = a.getBoolean(3, false);

        // 100dp converted to pixels, e.g. density 2.0 gives 200px.
        defaultFieldWidth = (int) (context.getResources().getDisplayMetrics().density * 100.0F);
        fieldWidth = a.getDimensionPixelSize(2, defaultFieldWidth);

        a.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.label_edit_text, this);

    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        labelView = findViewById(R.id.label);
        inputView = findViewById(R.id.editText);

        labelView.setText(labelText);
        inputView.setInputType(inputType);
        inputView.setText(value.string != null ? value.string : String.valueOf(value.data));

        inputView.setEnabled(enabled);
        // Focusability follows the enabled flag so a disabled field cannot take focus.
        inputView.setFocusable(enabled);

        if (defaultFieldWidth != fieldWidth) {              // setting field's width if statically declared
            inputView.setWidth(fieldWidth);
            // The layout params width is set too, so the parent sizes the field to match.
            ViewGroup.LayoutParams layoutParams = inputView.getLayoutParams();
            layoutParams.width = fieldWidth;
            inputView.setLayoutParams(layoutParams);
        }
    }

    public void setEnable(boolean enable) {
        enabled = enable;
        if (inputView != null) {
            inputView.setEnabled(enable);
            inputView.setFocusable(enable);
        }
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
        if (inputView != null)
            inputView.setInputType(inputType);
    }

    /**
     * labelView is set in onFinishInflate, so this must not be called before inflation finishes.
     */
    public void setLabel(String label) {
        labelText = label;
        labelView.setText(label);
    }

    protected void setOnEditorActionListener(TextView.OnEditorActionListener editorActionListener) {
        inputView.setOnEditorActionListener(editorActionListener);
    }

    /**
     * Forwards to the inner field, so the listener sees focus changes of the field rather than of
     * this container.
     */
    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener l) {
        inputView.setOnFocusChangeListener(l);
    }

    public void setText(int text) {
        inputView.setText(text);
    }

    public void setText(CharSequence text) {
        inputView.setText(text);
    }

    public void setValue(String string) {
        value.string = string;
        if (inputView != null)
            inputView.setText(value.string != null ? value.string : String.valueOf(value.data));
    }

    public void setValue(int data) {
        value.data = data;
        value.string = null;
        if (inputView != null)
            inputView.setText(String.valueOf(data));
    }
}
