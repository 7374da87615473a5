/*
 * A dialog fragment with the low-storage message and a single confirm button that reports back to
 * the hosting activity.
 */
package app.translation.core.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.photo.translation.R

/** Says that storage is low; its button tells the activity. */
class DiskAlertDialogFragment : DialogFragment() {

    interface DiskAlertListener {
        fun onDiskAlertDismissed()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The button tells the activity only if it implements DiskAlertListener; otherwise the
        // click just closes the dialog.
        return AlertDialog.Builder(requireContext())
            .setMessage(R.string.disk_alert)
            .setPositiveButton(R.string.confirm) { _, _ ->
                (activity as? DiskAlertListener)?.onDiskAlertDismissed()
            }
            .create()
    }
}
