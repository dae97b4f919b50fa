/*
 * Shows long, bottom-centred toasts by posting message codes to one shared handler, which later
 * sets text from either a string resource id or the last string stored by showToastString. The
 * handler, the toast, the context and the custom text are all static and shared across calls.
 */
package dk.teltatix.kalklandet;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

public class ToastHandler extends Handler {

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * first calls showToast or showToastString.
	 */
	private static ToastHandler instance;
	/**
	 * Made once and reused, so each new message replaces the text of the same toast.
	 */
	private static Toast toast;
	private static Context context;
	private static String customMessage;
	// Message code meaning "show customMessage" instead of a string resource
	private static final int CUSTOM_MESSAGE = -1;

	/**
	 * msg must be a string resource id; it becomes the message code.
	 */
	public static void showToast(Context context, int msg) {
		if (instance == null) {
			instance = new ToastHandler();
		}
		instance.sendEmptyMessage(msg);
		ToastHandler.context = context;
	}
	
	public static void showToastString(Context context, String msg) {
		if (instance == null) {
			instance = new ToastHandler();
		}
		customMessage = msg;
		instance.sendEmptyMessage(CUSTOM_MESSAGE);
		ToastHandler.context = context;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if (toast == null) {
			toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
		}
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		if (msg.what == CUSTOM_MESSAGE) {
			toast.setText(customMessage);
		} else {
			// Any code other than CUSTOM_MESSAGE is looked up as a string resource id.
			toast.setText(context.getResources().getString(msg.what));
		}
		toast.show();
	}
}
