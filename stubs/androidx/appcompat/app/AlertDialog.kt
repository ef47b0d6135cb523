/*
 * Stand-in for androidx.appcompat's AlertDialog and its Builder (not served as a jar here): the
 * platform android.app.AlertDialog, with the builder calls that the app makes.
 */
package androidx.appcompat.app

import android.content.Context
import android.content.DialogInterface
import android.view.View

class AlertDialog(context: Context) : android.app.AlertDialog(context) {
    companion object {
        const val BUTTON_POSITIVE = DialogInterface.BUTTON_POSITIVE
    }

    class Builder(private val context: Context) {
        private var title = 0
        private var view: View? = null
        private var cancelable = true
        private val buttons = mutableListOf<Triple<Int, CharSequence, DialogInterface.OnClickListener?>>()

        /**
         * The id is kept and looked up only in create, and a zero id leaves the dialog untitled;
         * androidx's builder looks the text up as soon as setTitle is called.
         */
        fun setTitle(titleId: Int) = apply { title = titleId }
        fun setView(view: View) = apply { this.view = view }
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun setNegativeButton(text: CharSequence, listener: DialogInterface.OnClickListener?) =
            apply { buttons += Triple(DialogInterface.BUTTON_NEGATIVE, text, listener) }
        fun setPositiveButton(text: CharSequence, listener: DialogInterface.OnClickListener?) =
            apply { buttons += Triple(DialogInterface.BUTTON_POSITIVE, text, listener) }

        fun create(): AlertDialog = AlertDialog(context).also { d ->
            if (title != 0) d.setTitle(title)
            view?.let { d.setView(it) }
            d.setCancelable(cancelable)
            buttons.forEach { (which, text, listener) -> d.setButton(which, text, listener) }
        }
    }
}
