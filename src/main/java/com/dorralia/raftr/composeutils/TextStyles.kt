package com.dorralia.raftr.composeutils

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/*
 * The text styles of the Compose screens, named by weight and size: tiny 12sp, small 14sp,
 * normal 16sp, big 18sp, all in the design's family.
 */

val textSemiBoldTinyStyle = TextStyle(fontFamily = interFamily, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)

val textRegularSmallStyle = TextStyle(fontFamily = interFamily, fontWeight = FontWeight.Normal, fontSize = 14.sp)

val textSemiBoldSmallStyle = TextStyle(fontFamily = interFamily, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)

val textRegularNormalStyle = TextStyle(fontFamily = interFamily, fontWeight = FontWeight.Normal, fontSize = 16.sp)

val textSemiBoldBigStyle = TextStyle(fontFamily = interFamily, fontWeight = FontWeight.SemiBold, fontSize = 18.sp)

val textBoldBigStyle = TextStyle(fontFamily = interFamily, fontWeight = FontWeight.Bold, fontSize = 18.sp)
