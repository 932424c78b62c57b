package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.gquan.gdhcr.mi.R;

/**
 * 带图标、标题、消息和确定/取消按钮的对话框，setter 可链式调用
 */
public class DialogBuilder {
    public Dialog dialog;
    public ImageView iconView;
    public TextView titleView;
    public TextView messageView;
    public DialogListener listener;

    public DialogBuilder(Context context) {
        dialog = new Dialog(context);
        // Must come before setContentView, or the window rejects the feature.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_builder);
        // The views exist only after setContentView, so these lookups must follow it.
        iconView = dialog.findViewById(R.id.dialog_icon);
        titleView = dialog.findViewById(R.id.dialog_title);
        messageView = dialog.findViewById(R.id.dialog_message);
        dialog.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so setListener works any time before a
                // click. The buttons never dismiss the dialog; the listener must call dismiss.
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, cancel does nothing and the dialog stays open.
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    public DialogBuilder setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    public DialogBuilder setIcon(int resId) {
        iconView.setImageResource(resId);
        return this;
    }

    public DialogBuilder setTitle(String title) {
        titleView.setText(title);
        return this;
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        // False also stops the back key and outside taps from closing it.
        dialog.setCancelable(cancelable);
        return this;
    }

    public DialogBuilder setListener(DialogListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public interface DialogListener {
        void onConfirm();

        void onCancel();
    }
}
