/*
 * Describes one publish-form field built from JSON and decides whether it appears for the current
 * form state. parse reads the field's flags and options; isVisible then applies each configured
 * restriction in turn.
 */
package com.lorvero.lorvero.ui.publish

import com.lorvero.lorvero.core.str
import org.json.JSONObject

data class FormField(
    val name: String,
    val label: String,
    val type: String,
    val placeholder: String?,
    val options: List<Pair<String, String>>,
    val showFor: List<String>,
    val showForCat: List<String>,
    val showForField: Pair<String, String>?,
    val showForVehicle: Boolean,
    val showForCar: Boolean,
    val hideForVehicle: Boolean,
    val vehicleLabel: String?
) {
    /**
     * Uses label when vehicleLabel is null, even for vehicles.
     */
    fun displayLabel(isVehicle: Boolean): String =
        if (isVehicle) (vehicleLabel ?: label) else label

    /**
     * Every configured condition must pass; an empty list or null pair means no restriction. For
     * example, a non-empty showFor with a null listingType returns false.
     */
    fun isVisible(
        listingType: String?,
        categorySlug: String?,
        values: Map<String, String>,
        isVehicle: Boolean,
        isCar: Boolean
    ): Boolean {
        if (showFor.isNotEmpty()) {
            if (listingType == null || listingType !in showFor) return false
        }
        if (showForCat.isNotEmpty()) {
            if (categorySlug == null || categorySlug !in showForCat) return false
        }
        // A key missing from values reads as null, so the field stays hidden.
        showForField?.let { (key, value) ->
            if (values[key] != value) return false
        }
        // If showForVehicle and hideForVehicle are both set, the field is hidden in every case.
        if (showForVehicle && !isVehicle) return false
        if (showForCar && !isCar) return false
        if (hideForVehicle && isVehicle) return false
        return true
    }

    companion object {
        fun parse(o: JSONObject): FormField {
            val optionsObj = o.optJSONObject("options")
            // Pairs are sorted by key, so option order doesn't depend on JSON key order.
            val options = optionsObj?.keys()?.asSequence()?.map { it to optionsObj.optString(it) }
                ?.sortedBy { it.first }?.toList().orEmpty()
            // Only the first key is used; an empty object yields null, meaning no condition.
            val showForField = o.optJSONObject("show_for_field")?.let { obj ->
                obj.keys().asSequence().firstOrNull()?.let { k -> k to obj.optString(k) }
            }
            return FormField(
                name = o.optString("name"),
                label = o.optString("label"),
                type = o.optString("type"),
                placeholder = o.str("placeholder"),
                options = options,
                showFor = o.optJSONArray("show_for").strings(),
                showForCat = o.optJSONArray("show_for_cat").strings(),
                showForField = showForField,
                showForVehicle = o.optBoolean("show_for_vehicle", false),
                showForCar = o.optBoolean("show_for_car", false),
                hideForVehicle = o.optBoolean("hide_for_vehicle", false),
                vehicleLabel = o.str("vehicle_label")
            )
        }
    }
}
