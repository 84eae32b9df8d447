package app.error.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Both the dialog's context and the Close target are the activity that shows it.
 */
class NoInternetDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return requireActivity().let { appActivity ->
            // Используем AlertDialog
            val builder = AlertDialog.Builder(appActivity)
            builder.setTitle("No Internet")
                .setMessage("Please check your Internet connection")
                .setPositiveButton("Close") { dialog, _ ->
                    dialog.cancel()
                    // Close ends the whole screen, not just the dialog.
                    appActivity.finish()
                }
            builder.create()
        }
    }
}
