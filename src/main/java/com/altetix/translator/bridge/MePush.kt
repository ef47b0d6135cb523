package com.altetix.translator.bridge

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/** me 的接口结果推送；结果在推送时从引用中读取。 */
internal class MePush(
    private val bridge: FanyiNativeBridge,
    private val requestId: String,
    private val result: Ref.ObjectRef<AccountApi.Result>,
) : (JSONObject) -> Unit {
    /**
     * Reads element at push time, so a result assigned after construction is what gets sent.
     */
    override fun invoke(json: JSONObject) = bridge.putApiOutcome(json, requestId, result.element)
}
