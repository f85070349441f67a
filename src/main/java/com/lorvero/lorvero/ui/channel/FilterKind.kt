/*
 * Names the filter kinds that channel and per-tab filter lists are built from.
 */
package com.lorvero.lorvero.ui.channel

enum class FilterKind { Position, JobType, CompanyType, HousingCategory, ItemType, ServiceType, ProductCategory, Estado }
