/*
 * Sends each change of the search input to the dialog's presenter and toggles the clear button and
 * the result list. Null or empty text hides both and searches for an empty string. Any other text
 * shows them and searches for that text. The before and after callbacks do nothing.
 */
package ru.obterel.android.view.dialog

import android.text.Editable
import android.text.TextWatcher
import ru.obterel.android.databinding.FragmentSearchDishBinding
import extensions.hide
import extensions.show

class SearchTextWatcher(
    private val binding: FragmentSearchDishBinding,
    private val dialog: SearchDishDialog
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s.isNullOrEmpty()) {
            binding.removeText.hide()
            binding.searchRv.hide()
            dialog.presenter.search("")
        } else {
            binding.removeText.show()
            binding.searchRv.show()
            dialog.presenter.search(s.toString())
        }
    }

    override fun afterTextChanged(s: Editable?) {}
}
