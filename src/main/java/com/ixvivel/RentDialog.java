package com.ixvivel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

/**
 * 绑定推荐对话框
 */
public class RentDialog extends Dialog {

    public RentDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(context.getResources().getIdentifier("rent_dialog_bind", "layout", context.getPackageName()));
        findViewById(getId("dialog_exit_layout")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    private int getId(String name) {
        return getContext().getResources().getIdentifier(name, "id", getContext().getPackageName());
    }

    public RentDialog setOkClickListener(View.OnClickListener listener) {
        findViewById(getId("dialog_btn_ok")).setOnClickListener(listener);
        return this;
    }

    public boolean isChecked() {
        return ((CheckBox) findViewById(getId("checkBox"))).isChecked();
    }
}
