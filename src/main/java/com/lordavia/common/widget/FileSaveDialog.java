/*
 * A dialog that asks for an export file name, an audio type and a fade option, and hands them to a
 * FileSaveListener. The constructor fills in a default name made of the app name plus a timestamp,
 * and loads two type labels into a spinner with the second one preselected. Save rejects an empty
 * name with a toast and keeps the dialog open. Otherwise it reports the name with a dot and the
 * selected label appended, then closes. Cancel calls onCancel and closes.
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lordavia.common.MyApp;
import com.lordavia.core.util.LogUtils;
import com.lordavia.drum.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 导出文件时用的文件名对话框
 */

public class FileSaveDialog extends Dialog {
    private FileSaveListener listener;
    private int selectedType;
    private ArrayList<String> fileTypes;
    private Spinner typeSpinner;
    private EditText fileNameEdit;
    private CheckBox fadeCheckBox;

    /**
     * @param context   上下文境句柄
     * @param resources 资源句柄
     */
    public FileSaveDialog(Context context, Resources resources) {
        super(context, R.style.default_dialog);
        setContentView(R.layout.file_save);

        fadeCheckBox = (CheckBox) findViewById(R.id.rbFadeInOut);
        fadeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                LogUtils.log("checke:" + isChecked);
            }
        });

        // Locale.US keeps the timestamp digits in ASCII whatever the device language. The result
        // is the app name, an underscore, and year-month-day-hour-minute-second joined by hyphens.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        Context appContext = MyApp.getAppContext();
        String defaultFileName = appContext.getString(R.string.app_name_common) + "_" +
                sdf.format(new Date());
        fileNameEdit = (EditText) findViewById(R.id.filename);
        fileNameEdit.setText(defaultFileName);

        // 初始化audio文件类别列表

        fileTypes = new ArrayList<>();
        fileTypes.add(resources.getString(R.string.wav));
        fileTypes.add(resources.getString(R.string.mp3));
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context,
                R.layout.audio_type_spinner_item, fileTypes);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.audio_type_spinner_dropdown_item);
        typeSpinner = (Spinner) findViewById(R.id.ringtone_type);
        typeSpinner.setAdapter(spinnerArrayAdapter);
        // Index 1 is the second label added above, R.string.mp3. selectedType holds that starting
        // value, but save reads the spinner position directly.
        typeSpinner.setSelection(1);
        selectedType = 1;
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        Button saveButton = (Button) findViewById(R.id.save);
        saveButton.setOnClickListener(saveClickListener);
        Button cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(cancelClickListener);
    }

    public void setListener(FileSaveListener listener) {
        this.listener = listener;
    }

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String fileName = fileNameEdit.getText().toString();

            // An empty name shows a toast and returns before dismiss, so the user can correct it.
            if (TextUtils.isEmpty(fileName)) {
                Toast.makeText(getContext(), getContext().getText(R.string.file_not_empty), Toast.LENGTH_SHORT).show();
                return;
            } else if (listener != null) {
                // The extension is the spinner label itself, so the reported name depends on the
                // text of those string resources.
                listener.onSave(fileName + "." + fileTypes.get(typeSpinner
                        .getSelectedItemPosition()), fadeCheckBox.isChecked());
            }
            dismiss();
        } // onClick()
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Cancel notifies the listener before closing and does not read any input.
            if (listener != null)
                listener.onCancel();
            dismiss();
        } // onClick()
    };

    public interface FileSaveListener {
        void onSave(String fileName, boolean isFade);

        void onCancel();
    }
}
