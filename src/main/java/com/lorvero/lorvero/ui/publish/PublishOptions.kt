/*
 * Builds the typed publish options from one JSON object: job and service groups, item types with
 * their children, brands, brand models and product categories. Each list is read from its own
 * array key independently, and the job and service lists share one group parser.
 */
package com.lorvero.lorvero.ui.publish

import com.lorvero.lorvero.core.str
import org.json.JSONArray
import org.json.JSONObject

/** 发布选项：多模式类型树 + 品牌 + 型号 + 商品分类 */
data class PublishOptions(
    val jobGroups: List<JobGroup>,
    val serviceGroups: List<JobGroup>,
    val itemTypes: List<ItemType>,
    val brands: List<Brand>,
    val models: List<Pair<Int, String>>,
    val productCategories: List<ProductCategory>,
) {
    companion object {
        /**
         * Shared by job_groups and service_groups; each entry's items array is reduced to its
         * strings.
         */
        private fun groups(a: JSONArray?) = a.objects().map { JobGroup(it.optString("slug"), it.optString("label"), it.optJSONArray("items").strings()) }

        fun parse(o: JSONObject): PublishOptions {
            val jobGroups = groups(o.optJSONArray("job_groups"))
            val serviceGroups = groups(o.optJSONArray("service_groups"))
            val itemTypes = o.optJSONArray("item_types").objects().map { t ->
                ItemType(t.optInt("id"), t.optString("slug"), t.optString("name_zh"),
                    t.optJSONArray("children").objects().map { c -> ItemTypeChild(c.optInt("id"), c.optString("slug"), c.optString("name_zh")) })
            }
            val brands = o.optJSONArray("brands").objects().map { b -> Brand(b.optInt("id"), b.optInt("item_type_id"), b.optString("name"), str(b, "name_zh")) }
            // Models are kept as (brand_id, name) pairs; a missing brand_id reads as 0 through
            // optInt.
            val models = o.optJSONArray("models").objects().map { m -> m.optInt("brand_id") to m.optString("name") }
            // isNull is true for an explicit JSON null and for an absent key, so {"parent_id":
            // null} and {} both give a null parent while {"parent_id": 5} gives 5; optInt alone
            // would turn both to 0.
            val productCategories = o.optJSONArray("product_categories").objects().map { c ->
                ProductCategory(c.optInt("id"), if (c.isNull("parent_id")) null else c.optInt("parent_id"), c.optString("name_zh"))
            }
            return PublishOptions(jobGroups, serviceGroups, itemTypes, brands, models, productCategories)
        }
    }
}
