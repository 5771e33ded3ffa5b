// Stand-in for MaterialEditText's validators (com.rengwuxian.materialedittext.validation), whose library is not
// usable beside androidx here: only the members this app calls.
package com.rengwuxian.materialedittext.validation

abstract class METValidator(val errorMessage: String) {
    abstract fun isValid(text: CharSequence, isEmpty: Boolean): Boolean
}

class RegexpValidator(errorMessage: String, regex: String) : METValidator(errorMessage) {
    private val pattern = Regex(regex)

    override fun isValid(text: CharSequence, isEmpty: Boolean) = pattern.matches(text)
}
