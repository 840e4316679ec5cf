/*
 * Builds one lazy-list item: a full-width row with a section label on the left and a tappable edit
 * label on the right. The row calls the onEditTaste callback given at construction. The content
 * lambda is created once per instance and captures that callback.
 */
package com.dalnero.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnero.mobile.ui.theme.accent
import com.dalnero.mobile.ui.theme.textTertiary

// Header row of the taste section with the "edit" action.
internal class HomeScreenEditTasteItem(private val onEditTaste: () -> Unit) {

    /**
     * As a LazyItemScope extension, this can be passed wherever a lazy list expects item content.
     * The padding differs by side: 20dp at the start, 14dp at the end, 14dp on top and none below.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 14.dp, end = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this label all the width the edit label does not use, which pushes
            // the edit label to the end edge.
            Text(
                text = t("home.taste"),
                modifier = Modifier.weight(1f),
                color = textTertiary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.4.sp
            )
            // Clipping comes before clickable so the press ripple stays inside the rounded shape.
            // Padding comes after clickable so the 10dp by 6dp padding is part of the tap area.
            Text(
                text = t("taste.edit"),
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .clickable(onClick = onEditTaste)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
