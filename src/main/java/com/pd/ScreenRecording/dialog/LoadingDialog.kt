/*
 * Shows a modal message dialog: the text given at construction is placed in the msgText view of
 * dialog_loading when the dialog is created, over a transparent window background.
 */
package com.pd.ScreenRecording.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.TextView
import com.pd.ScreenRecording.R

class LoadingDialog(context: Context, msg: String) : Dialog(context) {
    var msg: String
    var callback: DialogCallBack? = null

    init {
        this.msg = msg
        this.callback = callback
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 设置背景
        getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_loading)
        // Touching outside does not dismiss it; cancelling with the back key is left at the Dialog
        // default.
        setCanceledOnTouchOutside(false)
        findViewById<TextView>(R.id.msgText)!!.setText(msg)
    }

    interface DialogCallBack {
        fun onOk()
    }
}
