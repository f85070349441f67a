package com.lorvero.lorvero.ui.merchant

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.ui.circle.LocationResult

private val MerchAccent = Color(0xFFE05A25)

// ─── Helpers ─────────────────────────────────────────────────────────────────

@Composable
private fun LabelText(text: String, required: Boolean = false) {
    Row(verticalAlignment = Alignment.Top) {
        Text(text, fontSize = 14.sp)
        if (required) Text(" *", color = MerchAccent, fontSize = 14.sp)
    }
}

@Composable
private fun FieldRow(label: String, required: Boolean = false, field: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.width(100.dp)) { LabelText(label, required) }
        // The field takes whatever width remains after the fixed 100dp label column, so labels
        // line up across rows.
        Box(Modifier.weight(1f)) { field() }
    }
}

// Fields the location result leaves out keep the stored profile's values.
private fun onLocationResult(p: MutableState<ShopProfile?>, r: LocationResult) {
    // A null profile stays null, so a location picked before the profile loads is dropped.
    // Latitude and longitude are always replaced, even where the text fields fall back.
    p.value = p.value?.let {
        it.copy(
            address   = r.text.ifEmpty { it.address ?: "" },
            state     = r.estado  ?: it.state  ?: "",
            city      = r.cidade  ?: it.city   ?: "",
            bairro    = r.bairro  ?: it.bairro ?: "",
            cep       = r.cep     ?: it.cep    ?: "",
            latitude  = r.latitude,
            longitude = r.longitude
        )
    }
}

/**
 * Like the location handler, this does nothing while the profile is null.
 */
private fun onBusinessHoursPicked(p: MutableState<ShopProfile?>, h: BusinessHours) {
    p.value = p.value?.copy(businessHours = h)
}
