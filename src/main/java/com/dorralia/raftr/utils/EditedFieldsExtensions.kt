package com.dorralia.raftr.utils

/** The label of an edited field, in the getter form the edit comparisons use. */
fun EditedFields.getText(): String = text
